/*
 * Paints a Substance tabbed pane's content border as plain one-pixel lines and sizes the border to
 * fit them. The bottom, left and right edges are each a single darkShadow line on the outermost
 * row or column of the area, while the top edge keeps the inherited Substance painting.
 * getContentBorderInsets reserves one pixel per side for those lines and adds three on the tab
 * side only for a double border kind.
 */
package com.elvovia.noah.client.rich.theme.substance;

import java.awt.Graphics;
import java.awt.Insets;

import org.jvnet.substance.SubstanceTabbedPaneUI;
import org.jvnet.substance.utils.SubstanceConstants;
import org.jvnet.substance.utils.SubstanceCoreUtilities;

public class MinimalSubstanceTabbedPaneUI extends SubstanceTabbedPaneUI {

  @Override
  protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex,
      int x, int y, int w, int h) {
    g.setColor(darkShadow);
    // y + h - 1 is the last row inside an area h pixels high; for y 0 and h 100 the line runs
    // along row 99.
    g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
  }

  @Override
  protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x,
      int y, int w, int h) {
    g.setColor(darkShadow);
    g.drawLine(x, y, x, y + h - 1);
  }

  @Override
  protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex,
      int x, int y, int w, int h) {
    g.setColor(darkShadow);
    g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
  }

  @Override
  protected Insets getContentBorderInsets(int tabPlacement) {
    Insets result = new Insets(1, 1, 1, 1);

    SubstanceConstants.TabContentPaneBorderKind contentPaneBorderKind = SubstanceCoreUtilities
        .getContentBorderKind(this.tabPane);
    boolean isContentBorderDouble = (contentPaneBorderKind == SubstanceConstants.TabContentPaneBorderKind.DOUBLE_FULL)
        || (contentPaneBorderKind == SubstanceConstants.TabContentPaneBorderKind.DOUBLE_PLACEMENT);
    int thickness = isContentBorderDouble ? 3 : 0;

    // Only the side facing the tabs grows: TOP placement with a double kind gives (4, 1, 1, 1),
    // and any other placement value keeps (1, 1, 1, 1).
    switch (tabPlacement) {
    case LEFT:
      result = new Insets(result.top, result.left + thickness, result.bottom, result.right);
      break;
    case RIGHT:
      result = new Insets(result.top, result.left, result.bottom, result.right + thickness);
      break;
    case BOTTOM:
      result = new Insets(result.top, result.left, result.bottom + thickness, result.right);
      break;
    case TOP:
      result = new Insets(result.top + thickness, result.left, result.bottom, result.right);
      break;
    default:
      break;
    }
    return result;
  }
}
