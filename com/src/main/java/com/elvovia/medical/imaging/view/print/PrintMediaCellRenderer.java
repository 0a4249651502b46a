package com.elvovia.medical.imaging.view.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for tables with text and icons.
 */
public class PrintMediaCellRenderer extends JLabel implements javax.swing.table.TableCellRenderer, java.io.Serializable {
  private static final long serialVersionUID = 4459476815681138745L;

  Border emptyBorder;
  
  public PrintMediaCellRenderer(JTable table) {
    super();
    setOpaque(true);
    // One shared one-pixel empty border is used for every cell.
    emptyBorder = new EmptyBorder(1, 1, 1, 1);
    setVerticalAlignment(SwingConstants.TOP);
  }
  
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setForeground(table.getForeground());
    setBackground(table.getBackground());
    setFont(table.getFont());
    setBorder(emptyBorder);
    setValue(value);
    return this;
  }
  
  /**
   * The parent is the cell renderer pane and its parent is the table. When the table is opaque and
   * has the same background, the cell reports non-opaque so that background is not painted twice.
   */
  public boolean isOpaque() {
    Color back = getBackground();
    Component p = getParent(); 
    if (p != null) {
      p = p.getParent();
    }
    boolean colorMatch = (back != null) && (p != null) && back.equals(p.getBackground()) && p.isOpaque();
    return !colorMatch && super.isOpaque(); 
  }
  
  // layout and repaint requests do nothing for this renderer
  public void invalidate() {}
  public void validate() {}
  public void revalidate() {}
  public void repaint(long tm, int x, int y, int width, int height) {}
  public void repaint(Rectangle r) { }
  public void repaint() {}
  
  protected void firePropertyChange(String prop, Object oldValue, Object newValue) {
    // Only text changes are passed on; every other property event is dropped.
    if (prop == "text") {
      super.firePropertyChange(prop, oldValue, newValue);
    } 
  }
  
  /**
   * Boolean property events are always dropped.
   */
  public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}
  
  /**
   * Clears the text and icon of the cell when the value is <code>null</code>;
   * other values leave the label unchanged.
   * @param value the <code>Object</code> value for the cell, expected to be
   *              a <code>PrintMedia</code>
   */
  protected void setValue(Object value) {
    // Any non-null value must be a PrintMedia or this cast throws.
    PrintMedia media = (PrintMedia) value;
    
    if (value == null) {
      setText((String) null);
      setIcon(null);
    }
  }
}
