/*
 * Supplies Swing components and per-level styles for a Substance-based look, building on the flat
 * theme it extends. Buttons, tabbed panes, scroll panes and separators are created here and tuned
 * either through Substance client properties or through named styles registered by
 * createMenuBarStyles, createSwitchBarStyles, createDefaultStyles and createInfoViewStyles.
 * Several factories read those styles back by name, such as the header-label background for button
 * borders and the scroll styles for scroll panes. The look and feel object lives in laf,
 * lafInitialized makes the install and listener registration in setLookAndFeel happen once, and
 * every skin or theme change reruns initialize.
 */
package com.elvovia.noah.client.rich.theme.substance;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.FlatSeparatorUI;
import com.elvovia.noah.client.rich.theme.flat.FlatUITheme;
import com.elvovia.noah.client.rich.theme.flat.FocusBorder;
import com.elvovia.noah.client.rich.theme.flat.JGradientPanel;
import com.elvovia.noah.client.rich.theme.flat.button.ButtonBorder;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.border.GlassBorderPainter;
import org.jvnet.substance.border.NullBorderPainter;
import org.jvnet.substance.painter.GlassGradientPainter;
import org.jvnet.substance.skin.SkinChangeListener;
import org.jvnet.substance.skin.SubstanceCremeCoffeeLookAndFeel;
import org.jvnet.substance.theme.ThemeChangeListener;
import org.jvnet.substance.utils.SubstanceConstants;

public class SubstanceUITheme extends FlatUITheme implements SkinChangeListener, ThemeChangeListener {

  /**
   * Look and feel installed by setLookAndFeel; initialize creates it only while null, so a value
   * already set here is kept and reinitialising reuses it.
   */
  SubstanceLookAndFeel laf;

  /**
   * Becomes true only after setLookAndFeel finishes without an exception; it guards both the
   * install and the listener registration.
   */
  boolean                         lafInitialized;

  public SubstanceUITheme(int levelCount) {
    super(levelCount);
  }

  @Override
  protected void initialize() {
    // The null check keeps the same instance across the repeated calls that skinChanged and
    // themeChanged make.
    if (null == laf) {
      laf = new SubstanceCremeCoffeeLookAndFeel();
    }
    super.initialize();
  }

  @Override
  public Border createButtonBorder(int colorLevel) {
    // TODO: What about inactive color?
    Color color = getStyle(colorLevel, "infoview.header.label").getBackground();
    // The border colour is the infoview.header.label background at the requested level, so
    // createInfoViewStyles must already have registered that style for the level.
    return new ButtonBorder(true, color);
  }

  @Override
  public void applyScrollBarStyle(JScrollBar scrollBar, int colorLevel, int size, boolean visible) {
    // A size of zero or less leaves the bar's preferred size untouched. Only thickness matters,
    // because JScrollPane's layout stretches each bar along its track, so the 1 on the other axis
    // does not limit length; size 12 gives a vertical bar a preferred 12 by 1.
    if (size > 0) {
      if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
        scrollBar.setPreferredSize(new Dimension(1, size));
      } else {
        scrollBar.setPreferredSize(new Dimension(size, 1));
      }
    }
  }

  @Override
  public void applyScrollPaneStyle(JScrollPane scrollPane, int colorLevel) {
    // Size 0 means both scroll bars keep their default thickness.
    applyScrollPaneStyle(scrollPane, colorLevel, 0, true);
  }

  @Override
  protected void applyScrollPaneStyle(JScrollPane scrollPane, int colorLevel, int size,
      boolean visible) {

    // Both style names are registered per level in createInfoViewStyles: the scroll style carries
    // the one-pixel line border and the viewport style the background.
    UIElementStyle scrollPaneStyle = getStyle(colorLevel, "infoview.panel.scroll");
    scrollPaneStyle.apply(scrollPane);

    JViewport viewport = scrollPane.getViewport();
    UIElementStyle viewportStyle = getStyle(colorLevel, "infoview.panel.scroll.viewport");
    viewportStyle.apply(viewport);

    applyScrollBarStyle(scrollPane.getHorizontalScrollBar(), colorLevel, size, visible);
    applyScrollBarStyle(scrollPane.getVerticalScrollBar(), colorLevel, size, visible);
  }

  @Override
  public void applyButtonStyle(AbstractButton button, boolean hasBorder, boolean isToggle,
      int colorLevel) {
    // A bordered button gets the glass border painter and is not flat; a borderless one gets the
    // null painter and the flat flag. The gradient painter and the no-minimum-size flag are set in
    // both cases.
    if (hasBorder) {
      button.putClientProperty("substancelaf.borderPainter", new GlassBorderPainter());
      button.putClientProperty("substancelaf.componentFlat", Boolean.FALSE);
    } else {
      button.putClientProperty("substancelaf.borderPainter", new NullBorderPainter());
      button.putClientProperty("substancelaf.componentFlat", Boolean.TRUE);
    }
    button.putClientProperty("substancelaf.gradientPainter", new GlassGradientPainter());
    button.putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
  }

  @Override
  public void applyFlatStyle(JComponent component) {
    component.putClientProperty("substancelaf.backgroundComposite", null);
    component.putClientProperty("substancelaf.watermark.toignore", Boolean.TRUE);
  }

  @Override
  public void applyTableStyle(JTable table, int colorLevel) {

  }

  @Override
  public JButton createButton(int colorLevel, boolean hasBorder, Icon icon, String text,
      String mnemonic, String tooltip, int hAlignment, int hTextPos, ActionListener action) {
    // The protected factory has already applied a borderless level-1 style; applying again with
    // hasBorder overwrites those client properties, and setBorderPainted is set to match.
    JButton button = createButton(icon, text, mnemonic, hAlignment, hTextPos, action);
    this.applyButtonStyle(button, hasBorder, false, colorLevel);
    button.setBorderPainted(hasBorder);
    // The given tooltip text replaces any tooltip configureButton found.
    if (tooltip != null)
      button.setToolTipText(tooltip);
    // Buttons made here never take keyboard focus and draw no focus indicator.
    button.setFocusable(false);
    button.setFocusPainted(false);
    return button;
  }

  @Override
  public JToggleButton createToggleButton(int colorLevel, boolean hasBorder, Icon icon, String text,
      String tooltip, int hAlignment, int hTextPos, ActionListener action) {
    JToggleButton button = createToggleButton(icon, text, tooltip, hAlignment, hTextPos, action);
    this.applyButtonStyle(button, hasBorder, false, colorLevel);
    button.setBorderPainted(hasBorder);
    // Unlike plain buttons, toggle buttons are made opaque so their background is filled.
    button.setOpaque(true);
    button.setFocusable(false);
    button.setFocusPainted(false);
    return button;
  }

  @Override
  protected JToggleButton createToggleButton(Icon icon, String text, String tooltip, int hAlignment,
      int hTextPos, ActionListener action) {
    JToggleButton button = new JToggleButton();
    // Level 1 and no border form the starting style, and the public overloads restyle afterwards
    // with the caller's values. Styling comes before configureButton, so configureButton runs with
    // these client properties already set.
    this.applyButtonStyle(button, false, true, 1);
    this.configureButton(button, icon, text, tooltip, hAlignment, hTextPos, action);
    return button;
  }

  @Override
  protected JButton createButton(Icon icon, String text, String tooltip, int hAlignment,
      int hTextPos, ActionListener action) {
    JButton button = new JButton();
    this.applyButtonStyle(button, false, false, 1);
    this.configureButton(button, icon, text, tooltip, hAlignment, hTextPos, action);
    return button;
  }

  @Override
  public JTabbedPane createTabbedPane(Insets tabInsets) {
    // Tabs sit on top and wrap onto more rows rather than scrolling. The level-1 details-tabs
    // style is applied, the pane's own border is removed, and the UI is replaced by
    // MinimalSubstanceTabbedPaneUI, whose thin content border is then the only frame.
    JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
    getStyle(1, "entityview.details.tabs").apply(tabbedPane);
    tabbedPane.setBorder(null);
    tabbedPane.setUI(new MinimalSubstanceTabbedPaneUI());
    return tabbedPane;
  }

  @Override
  public JMenu createMenu() {
    return new JMenu();
  }

  @Override
  public JMenuBar createMenuBar() {
    return new JMenuBar();
  }

  @Override
  public JMenuItem createMenuItem() {
    return new JMenuItem();
  }

  @Override
  public JSeparator createSeparator(int orientation) {
    JSeparator separator = new JSeparator(orientation);
    // The separator is painted with the level-1 menu.bar style, which createMenuBarStyles
    // registers with no border.
    separator.setUI(new FlatSeparatorUI(getStyle(1, "menu.bar")));
    return separator;
  }

  @Override
  public JPopupMenu createPopupMenu() {
    return new JPopupMenu();
  }

  @Override
  public JSplitPane createSplitPane() {
    return super.createSplitPane();
  }

  @Override
  public JScrollPane createScrollPane(int vPolicy, int hPolicy, int colorLevel) {
    // Size 0 leaves the bar thickness at the default.
    return createScrollPane(vPolicy, hPolicy, colorLevel, 0, true);
  }

  @Override
  public JScrollPane createScrollPane(int vPolicy, int hPolicy, int colorLevel, int size,
      boolean visible) {
    JScrollPane scrollPane = new JScrollPane(vPolicy, hPolicy);
    this.applyScrollPaneStyle(scrollPane, colorLevel, size, visible);
    return scrollPane;
  }

  @Override
  public JPanel createViewHeader(int colorLevel, int height) {
    JPanel panel = new JGradientPanel(-1, height);
    // BorderLayout lets callers place header parts in its regions; the height comes from the
    // height argument passed to JGradientPanel.
    panel.setLayout(new BorderLayout());
    return panel;
  }

  @Override
  protected void setLookAndFeel() {
    try {
      // The install and listener registration run only until one call succeeds; if anything throws
      // first, lafInitialized stays false and the next call tries again. Window decoration and the
      // two UIManager keys are set on every call.
      if (!lafInitialized) {
        UIManager.setLookAndFeel(laf);
      }
      JFrame.setDefaultLookAndFeelDecorated(true);
      JDialog.setDefaultLookAndFeelDecorated(true);
      // SINGLE_PLACEMENT is neither of the double kinds for which MinimalSubstanceTabbedPaneUI
      // adds three pixels on the tab side.
      UIManager.put("substancelaf.tabbedPaneContentBorderKind",
          SubstanceConstants.TabContentPaneBorderKind.SINGLE_PLACEMENT);
      UIManager.put("substancelaf.noExtraElements", Boolean.TRUE);

      if (!lafInitialized) {
        // Registering only once keeps this theme from being added to the skin and theme listeners
        // more than once.
        SubstanceLookAndFeel.registerSkinChangeListener(this);
        SubstanceLookAndFeel.registerThemeChangeListener(this);
      }
      lafInitialized = true;
    } catch (Exception e) {
      //Ignore
    }
  }

  /**
   * Base styles.
   */

  @Override
  protected void createMenuBarStyles() {
    createStyle(1, "menu.bar").setBorder(null);
  }

  @Override
  protected void createSwitchBarStyles() {
    UIElementStyle switchPanelStyle = createStyle(1, "switchbar.panel");
    // The outer empty border leaves a 3-pixel gap on the right, and inside it sits a one-pixel
    // line in the panel's own background colour.
    switchPanelStyle.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 3), new LineBorder(
        switchPanelStyle.getBackground())));
    UIElementStyle sectionButtonStyle = createStyle(1, "switchbar.section.button");
    // Section buttons use the switch-bar background passed through UITools.darker with 0.08.
    sectionButtonStyle.setBackground(UITools.darker(sectionButtonStyle.getBackground(), 0.08));
    UIElementStyle sectionPanelStyle = createStyle(1, "switchbar.section.panel");
    sectionPanelStyle.setBorder(null);
    createStyle(1, "switchbar.button");
  }

  /**
   * Default UI element styles
   */

  @Override
  protected void createDefaultStyles() {
    super.createDefaultStyles();
    // Read after super.createDefaultStyles from the installed look and feel, so all five scheme
    // entries are the panel background. Each level's base style then takes that colour and the
    // panel foreground, and the getDarkerColor calls in createInfoViewStyles work from this
    // scheme.
    Color bg = UIManager.getColor("Panel.background");
    colorScheme = new ColorScheme(new Color[] { bg, bg, bg, bg, bg });
    Color fg = UIManager.getColor("Panel.foreground");
    int levelCount = getLevelCount();
    for (int level = 0; level < levelCount; level++) {
      UIElementStyle baseStyle = getStyle(level);
      baseStyle.setBackground(colorScheme.getBaseColor(level));
      baseStyle.setForeground(fg);
    }
  }

  @Override
  protected void createInfoViewStyles() {
    int levelCount = getLevelCount();
    // Every level gets the same set of named styles, and only the colours differ by level. They
    // come from colorScheme.getDarkerColor with step arguments from 0 for the viewport to 3 for
    // the indexes border and the table selection.
    for (int level = 0; level < levelCount; level++) {

      UIElementStyle panelStyle = createStyle(level, "infoview.container.panel");
      panelStyle.setBorder(new EmptyBorder(1, 1, 1, 1));

      UIElementStyle containerStyle = createStyle(level, "infoview.container.contents");
      containerStyle.setBorder(null);

      UIElementStyle emptyStyle = createStyle(level, "infoview.container.empty");
      emptyStyle.setBorder(null);

      UIElementStyle messagesStyle = createStyle(level, "infoview.container.messages");
      messagesStyle.setBorder(null);

      UIElementStyle subPanelStyle = createStyle(level, "infoview.panel");
      // Only the bottom gets 5 pixels, which spaces stacked panels apart.
      subPanelStyle.setBorder(new EmptyBorder(0, 0, 5, 0));

      UIElementStyle viewHeaderStyle = createStyle(level, "infoview.header");
      viewHeaderStyle.setBorder(null);

      UIElementStyle viewHeaderPaneStyle = createStyle(level, "infoview.header.pane");
      viewHeaderPaneStyle.setBorder(null);

      UIElementStyle viewHeaderLabelStyle = createStyle(level, "infoview.header.label");
      viewHeaderLabelStyle.setBorder(null);

      UIElementStyle viewStyle = createStyle(level, "infoview.view");
      viewStyle.setBorder(null);
      viewStyle.setBackground(colorScheme.getDarkerColor(level, 1));

      createStyle(level, "infoview.button");

      createStyle(level, "infoview.borderbutton");

      UIElementStyle scrollPaneStyle = createStyle(level, "infoview.panel.scroll");
      scrollPaneStyle.setBorder(new LineBorder(colorScheme.getDarkerColor(level, 2), 1));
      // Scroll bars use a temporary style attached to the scroll pane style rather than a named
      // one.
      UIElementStyle scrollBarStyle = createTempStyle(level);
      scrollPaneStyle.setScrollbarStyle(scrollBarStyle);

      UIElementStyle viewportStyle = createStyle(level, "infoview.panel.scroll.viewport");
      viewportStyle.setBackground(colorScheme.getDarkerColor(level, 0));

      UIElementStyle actionPanelStyle = createStyle(level, "infoview.actions.top.panel");
      actionPanelStyle.setBorder(new EmptyBorder(1, 5, 1, 3));

      createStyle(level, "infoview.actions.side.panel");

      createStyle(level, "infoview.actions.button");

      createStyle(level, "infoview.actions.togglebutton");

      UIElementStyle indexesStyle = createStyle(level, "collectionview.indexes");
      indexesStyle.setBorder(new LineBorder(colorScheme.getDarkerColor(level, 3), 1));

      createStyle(level, "collectionview.filtersummary");

      createStyle(level, "collectionview.table.header");

      UIElementStyle tableStyle = createStyle(level, "collectionview.table");
      tableStyle.setBorder(null);

      UIElementStyle tableSelectionStyle = createStyle(level, "collectionview.table.selection");
      tableSelectionStyle.setBackground(colorScheme.getDarkerColor(level, 3));

      UIElementStyle checkBoxStyle = createStyle(level, "collectionview.checkbox");
      checkBoxStyle.setBorder(null);

      UIElementStyle labelFocusStyle = createStyle(level, "entityview.label.focus");
      labelFocusStyle.setBorder(new FocusBorder(UIManager.getColor("Label.foreground"), true));

      UIElementStyle labelNormalStyle = createStyle(level, "entityview.label.normal");
      labelNormalStyle.setBorder(new FocusBorder(UIManager.getColor("Label.foreground"), false));

      UIElementStyle editStyle = createStyle(level, "entityview.edit");
      // The editor and choice styles from here on all have setApplyColor(false), unlike the panel
      // styles above.
      editStyle.setApplyColor(false);

      UIElementStyle sliderStyle = createStyle(level, "entityview.slider");
      sliderStyle.setApplyColor(false);

      UIElementStyle dropdownPopupStyle = createStyle(level, "entityview.dropdown.popup");
      dropdownPopupStyle.setApplyColor(false);

      UIElementStyle dropdownStyle = createStyle(level, "entityview.dropdown");
      dropdownStyle.setApplyColor(false);

      UIElementStyle listStyle = createStyle(level, "entityview.list");
      listStyle.setApplyColor(false);

      UIElementStyle optionListStyle = createStyle(level, "entityview.optionlist");
      optionListStyle.setApplyColor(false);

      UIElementStyle optionListButtonStyle = createStyle(level, "entityview.optionlist.button");
      optionListButtonStyle.setApplyColor(false);

      UIElementStyle checkBoxV2Style = createStyle(level, "entityview.checkbox");
      checkBoxV2Style.setApplyColor(false);

      // createTabbedPane reads this style at level 1.
      UIElementStyle detailTabsStyle = createStyle(level, "entityview.details.tabs");
      detailTabsStyle.setBorder(null);
    }
  }

  @Override
  public void skinChanged() {
    // A skin or theme change reruns initialize, and since laf is no longer null by then, the same
    // look and feel object is reused.
    initialize();
  }

  @Override
  public void themeChanged() {
    initialize();
  }

}
