/*
 * Defines a flat look for a Swing client: it registers icon resources, builds named styles for
 * each color level, and creates or restyles Swing components from those styles.
 * createDefaultStyles installs the shared font and replaces the static color scheme, and
 * createStyles then creates named styles whose borders and colors come from that scheme; the
 * factory methods read those styles through getStyle, so they need both to have run. Many styles
 * carry a ComponentUIspec giving a Flat* UI class and its constructor arguments, and some of those
 * arguments are other styles of the same level, so those styles are created earlier in the same
 * pass. The factory methods pick a style by level and name, apply it, and often install a Flat* UI
 * delegate directly; menu components always use the level-1 "menu.bar" style.
 */
package com.elvovia.noah.client.rich.theme.flat;

import com.elvovia.noah.client.rich.theme.ComponentUIspec;
import com.elvovia.noah.client.rich.theme.FocusIndicator;
import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.button.ButtonBorder;
import com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI;
import com.elvovia.noah.client.rich.theme.flat.button.FlatToggleButtonUI;
import com.elvovia.noah.client.rich.theme.flat.menu.FlatMenuBarUI;
import com.elvovia.noah.client.rich.theme.flat.menu.FlatMenuItemUI;
import com.elvovia.noah.client.rich.theme.flat.menu.FlatMenuUI;
import com.elvovia.noah.client.rich.theme.flat.menu.FlatPopupMenuUI;
import com.elvovia.noah.client.rich.theme.flat.splitter.FlatSplitPaneUI;
import com.elvovia.noah.client.rich.theme.flat.splitter.JSplitterBar;
import com.elvovia.noah.client.rich.theme.flat.splitter.SplitterLayout;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.table.JTableHeader;

/**
 * Extends UITheme; the style tables it reads with getStyle are filled by createDefaultStyles and
 * createStyles below.
 */
public class FlatUITheme extends UITheme
{
    protected static final int FOCUS_INDICATOR_WIDTH = 2;
    protected static final int STANDARD_MARGIN = 3;

    /**
     * Arial plain 11 from UITools; this one Font is installed as the global UI font, set on every
     * level's base style and set on each table in applyTableStyle.
     */
    static final Font DEFAULT_FONT = UITools.getArialFont(Font.PLAIN, 11);

    /**
     * Created lazily by getRobot; stays null until a construction succeeds.
     */
    protected Robot robot;

    /**
     * levelCount goes to UITheme; createDefaultStyles and createInfoViewStyles then loop over
     * levels 0 to getLevelCount() - 1.
     */
    public FlatUITheme(int levelCount)
    {
        super(levelCount);
    }

    protected void initialize()
    {
        // Base setup runs first, then icons are registered and Escape and Enter are bound with
        // modifier mask 0, meaning the plain keys with no Shift, Ctrl or Alt.
        super.initialize();
        defineIcons();
        setEscapeKey(KeyEvent.VK_ESCAPE, 0);
        setEnterKey(KeyEvent.VK_ENTER, 0);
    }

    public Robot getRobot()
    {
        // The Robot is built on the first call that succeeds. If the constructor throws, for
        // example an AWTException or a HeadlessException without a display, the exception is
        // dropped, null is returned, and the next call tries again, so callers must handle null.
        if(robot == null)
            try
            {
                robot = new Robot();
            }
            catch(Exception e)
            {
            }
        return robot;
    }

    protected void defineIcons()
    {
        // Icon keys map to resource paths under this folder. Several keys share a file:
        // SelectEntity, Confirm and OK all use select.gif, AddEntity and InsertEntity use add.gif,
        // and client.disconnected and LogOffUser use disconnected.gif, so replacing one file
        // changes every key that names it.
        String iconsPath = "/com/elvovia/noah/resources/icons/";
        defineIconFile("client.connected", iconsPath+"connected.gif");
        defineIconFile("client.disconnected", iconsPath+"disconnected.gif");
        defineIconFile("checkbox.checked", iconsPath+"checkbox/checked.gif");
        defineIconFile("checkbox.checked.disabled", iconsPath+"checkbox/checked_gray.gif");
        defineIconFile("checkbox.unchecked", iconsPath+"checkbox/unchecked.gif");
        defineIconFile("RefreshEntities", iconsPath+"refresh.gif");
        defineIconFile("FilterEntities", iconsPath+"filter.gif");
        defineIconFile("SearchEntities", iconsPath+"search.gif");
        defineIconFile("SortEntities", iconsPath+"sort.gif");
        defineIconFile("PrintEntities", iconsPath+"print.gif");
        defineIconFile("ExportEntities", iconsPath+"export.png");
        defineIconFile("AddEntity", iconsPath+"add.gif");
        defineIconFile("EditEntity", iconsPath+"edit.gif");
        defineIconFile("DeleteEntity", iconsPath+"remove.gif");
        defineIconFile("SelectEntity", iconsPath+"select.gif");
        defineIconFile("Cancel", iconsPath+"cancel.gif");
        defineIconFile("Confirm", iconsPath+"select.gif");
        defineIconFile("OK", iconsPath+"select.gif");
        defineIconFile("ViewEntity", iconsPath+"view.gif");
        defineIconFile("InsertEntity", iconsPath+"add.gif");
        defineIconFile("SaveEntity", iconsPath+"save.gif");
        defineIconFile("record", iconsPath+"media/rec.gif");
        defineIconFile("play", iconsPath+"media/play.gif");
        defineIconFile("stop", iconsPath+"media/pause.gif");
        defineIconFile("forward", iconsPath+"media/fwd.gif");
        defineIconFile("rewind", iconsPath+"media/rwd.gif");
        defineIconFile("forwardEnd", iconsPath+"media/fwd_end.gif");
        defineIconFile("rewindStart", iconsPath+"media/rwd_start.gif");
        defineIconFile("bold", iconsPath+"editor/bold.gif");
        defineIconFile("italic", iconsPath+"editor/italic.gif");
        defineIconFile("underline", iconsPath+"editor/underline.gif");
        defineIconFile("cut", iconsPath+"editor/cut.gif");
        defineIconFile("copy", iconsPath+"editor/copy.gif");
        defineIconFile("paste", iconsPath+"editor/paste.gif");
        defineIconFile("icon.server", iconsPath+"server.gif");
        defineIconFile("LogOffUser", iconsPath + "disconnected.gif");
        defineIconFile("DirectoryFolder", iconsPath + "folder.gif");
        defineIconFile("DirectoryFolderOpen", iconsPath + "folderOpen.gif");
    }

    public Border createButtonBorder(int colorLevel)
    {
        // The border's light color is the background of this level's "infoview.header.label" style
        // as it is when this call runs.
        Color lightColor = getStyle(colorLevel, "infoview.header.label").getBackground();
        return new ButtonBorder(true, lightColor);
    }

    public JPanel createViewHeader(int colorLevel, int height)
    {
        // The header is a JGradientPanel with a BorderLayout, so callers add its parts by region;
        // height goes straight to the panel.
        JGradientPanel header = new JGradientPanel(-1, height);
        header.setLayout(new BorderLayout());
        return header;
    }

    public JButton createButton(int colorLevel, boolean bordered, Icon icon, String name, String labelResourceKey, String tooltipResourceKey, int width, int height, ActionListener listener)
    {
        // The button is configured first and styled after, so the style is applied on top of the
        // text, icon, size and tooltip set in configureButton.
        JButton button = createButton(icon, name, labelResourceKey, width, height, listener);
        // bordered picks the "infoview.borderbutton" style, otherwise "infoview.actions.button",
        // both at the given level.
        UIElementStyle style = bordered ? getStyle(colorLevel, "infoview.borderbutton") : getStyle(colorLevel, "infoview.actions.button");
        style.apply(button);
        // These three calls come after style.apply, so they win over anything the style set for
        // these properties: the button is opaque, never takes keyboard focus and paints no focus
        // mark.
        button.setOpaque(true);
        button.setFocusable(false);
        button.setFocusPainted(false);
        // A non-null tooltipResourceKey is set as the tooltip text as given, replacing any tooltip
        // configureButton looked up; null keeps the looked-up one.
        if(tooltipResourceKey != null)
            button.setToolTipText(tooltipResourceKey);
        return button;
    }


    public JToggleButton createToggleButton(int colorLevel, boolean bordered, Icon icon, String name, String labelResourceKey, int width, int height, ActionListener listener)
    {
        // Same steps as createButton but with no tooltip argument, so the tooltip comes only from
        // configureButton; the unbordered style here is "infoview.actions.togglebutton".
        JToggleButton button = createToggleButton(icon, name, labelResourceKey, width, height, listener);
        UIElementStyle style = bordered ? getStyle(colorLevel, "infoview.borderbutton") : getStyle(colorLevel, "infoview.actions.togglebutton");
        style.apply(button);
        button.setOpaque(true);
        button.setFocusable(false);
        button.setFocusPainted(false);
        return button;
    }


    protected JToggleButton createToggleButton(Icon icon, String name, String labelResourceKey, int width, int height, ActionListener listener)
    {
        // A plain JToggleButton gets every setting from configureButton, the same path
        // createButton uses for JButton.
        JToggleButton button = new JToggleButton();
        configureButton(button, icon, name, labelResourceKey, width, height, listener);
        return button;
    }


    protected JButton createButton(Icon icon, String name, String labelResourceKey, int width, int height, ActionListener listener)
    {
        JButton button = new JButton();
        configureButton(button, icon, name, labelResourceKey, width, height, listener);
        return button;
    }


    protected void configureButton(AbstractButton button, Icon icon, String name, String labelResourceKey, int width, int height, ActionListener listener)
    {
        // labelText stays null when there is no key or the key has no label text; that null later
        // decides whether an icon is centered on its own.
        String labelText = null;
        if(labelResourceKey != null)
        {
            labelText = ActionButtonSpec.getLabelText(labelResourceKey);
            if(labelText != null)
            {
                // With a label, the text sits to the right of the icon and is centered vertically.
                button.setText(labelText);
                button.setHorizontalTextPosition(SwingConstants.RIGHT);
                button.setVerticalTextPosition(SwingConstants.CENTER);
            }
        }
        if(icon != null)
        {
            button.setIcon(icon);
            // Icon-only buttons center the icon both ways; with a label, the text position set
            // above governs the layout instead.
            if(labelText == null)
            {
                button.setHorizontalAlignment(SwingConstants.CENTER);
                button.setVerticalAlignment(SwingConstants.CENTER);
            }
        }
        // The size is fixed only when both sides are positive: preferred, minimum and maximum get
        // the same Dimension, so layouts can neither grow nor shrink the button. Width 24 with
        // height 0 leaves all three sizes to Swing.
        if(width > 0 && height > 0)
        {
            Dimension size = new Dimension(width, height);
            button.setPreferredSize(size);
            button.setMaximumSize(size);
            button.setMinimumSize(size);
        }
        button.setName(name);
        // Tooltip lookup order is the label key first, then the name. Example: key null and name
        // "Save" skips the first lookup and uses getToolTipText("Save"); a key whose lookup
        // returns a tooltip uses it and never reads the name. If every lookup returns null, no
        // tooltip is set here.
        if(labelResourceKey != null || name != null)
        {
            String tooltipText = labelResourceKey != null ? ActionButtonSpec.getToolTipText(labelResourceKey) : null;
            if(tooltipText != null)
                button.setToolTipText(tooltipText);
            else
            if(name != null)
            {
                tooltipText = ActionButtonSpec.getToolTipText(name);
                if(tooltipText != null)
                    button.setToolTipText(tooltipText);
            }
        }
        // Each call adds the listener once more; Swing keeps duplicates, so configuring one button
        // twice with the same listener fires it twice.
        if(listener != null)
            button.addActionListener(listener);
    }


    public JFileChooser createFileChooser()
    {
        return new JFileChooser();
    }

    public JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        // Every menu component from this theme uses the level-1 "menu.bar" style, whatever level
        // the surrounding view uses.
        menuBar.setUI(new FlatMenuBarUI(getStyle(1, "menu.bar")));
        return menuBar;
    }

    public JMenu createMenu()
    {
        // Anonymous JMenu subclass so that separators added through addSeparator also get the flat
        // separator UI.
        JMenu menu = new JMenu()
        {
            public void addSeparator()
            {
                super.addSeparator();
                JPopupMenu popup = getPopupMenu();
                // JMenu.addSeparator appends a JPopupMenu.Separator at the end of the popup, so
                // the last component is the one just added; the cast depends on that.
                JPopupMenu.Separator separator = (JPopupMenu.Separator)popup.getComponent(popup.getComponentCount() - 1);
                separator.setUI(new FlatSeparatorUI(getStyle(1, "menu.bar")));
            }

            private static final long serialVersionUID = -6151020274901030350L;

        }
;
        menu.setUI(new FlatMenuUI(getStyle(1, "menu.bar")));
        // The popup gets its flat UI when the menu is made, so items added later appear in a
        // flat-styled popup.
        JPopupMenu popup = menu.getPopupMenu();
        popup.setUI(new FlatPopupMenuUI(getStyle(1, "menu.bar")));
        return menu;
    }

    public JMenuItem createMenuItem()
    {
        JMenuItem menuItem = new JMenuItem();
        menuItem.setUI(new FlatMenuItemUI(getStyle(1, "menu.bar")));
        return menuItem;
    }

    public JSeparator createSeparator(int orientation)
    {
        JSeparator separator = new JSeparator(orientation);
        separator.setUI(new FlatSeparatorUI(getStyle(1, "menu.bar")));
        return separator;
    }

    public JPopupMenu createPopupMenu()
    {
        // Unlike menu popups, a stand-alone popup menu keeps the look and feel's default UI.
        return new JPopupMenu();
    }

    public JSplitPane createSplitPane()
    {
        JSplitPane splitPane = new JSplitPane();
        // The divider line color always comes from level 1 of the color scheme via
        // getDarkerColor(1, 3), not from a caller's level.
        Color lineColor = UITheme.getColorScheme().getDarkerColor(1, 3);
        splitPane.setUI(new FlatSplitPaneUI(lineColor));
        return splitPane;
    }

    public JComponent createHorizontalSplitter(int colorLevel, JComponent elements[])
    {
        // Horizontal and vertical splitters differ only in the SplitterLayout orientation
        // constant.
        return createSplitter(colorLevel, elements, SplitterLayout.HORIZONTAL);
    }

    public JComponent createVerticalSplitter(int colorLevel, JComponent elements[])
    {
        return createSplitter(colorLevel, elements, SplitterLayout.VERTICAL);
    }

    protected JComponent createSplitter(int colorLevel, JComponent elements[], int orientation)
    {
        // The panel and every bar take the level's base style, with no element name.
        UIElementStyle style = getStyle(colorLevel);
        JPanel splitter = new JPanel();
        splitter.setLayout(new SplitterLayout(orientation));
        style.apply(splitter);
        // Elements are added with constraints "1", "2", ... in array order, and a JSplitterBar
        // numbered after the element before it, added with no constraint, sits between each pair.
        // Three elements give: element "1", bar 1, element "2", bar 2, element "3". An empty array
        // gives an empty panel; a null array throws NullPointerException.
        int count = elements.length;
        for(int i = 0; i < count; i++)
        {
            splitter.add(String.valueOf(i + 1), elements[i]);
            if(i < count - 1)
            {
                JSplitterBar splitterBar = new JSplitterBar(true, false, i + 1);
                style.apply(splitterBar);
                splitter.add(splitterBar);
            }
        }

        return splitter;
    }

    public void applyScrollPaneStyle(JScrollPane scrollPane, int colorLevel)
    {
        // Public form with width 0, which keeps the default bar thickness, and enabled bars.
        applyScrollPaneStyle(scrollPane, colorLevel, 0, true);
    }

    public void applyScrollBarStyle(JScrollBar scrollBar, int colorLevel, int width, boolean enabled)
    {
        // The track style is the level's "infoview.panel.scroll" and buttonStyle is
        // "infoview.borderbutton"; both go into FlatScrollBarUI.
        UIElementStyle scrollBarStyle = getStyle(colorLevel, "infoview.panel.scroll");
        UIElementStyle buttonStyle = getStyle(colorLevel, "infoview.borderbutton");
        // NORMAL when enabled, BUTTONS_ONLY when not, handed to FlatScrollBarUI as is.
        int scrollBarType = enabled ? FlatScrollBarUI.NORMAL : FlatScrollBarUI.BUTTONS_ONLY;
        // Width sets only the bar's thickness; the other dimension is 1 and left to the scroll
        // pane's layout, so width 12 gives a horizontal bar 1×12 and a vertical bar 12×1. Width 0
        // or less keeps the default size.
        if(width > 0)
            if(scrollBar.getOrientation() == JScrollBar.HORIZONTAL)
                scrollBar.setPreferredSize(new Dimension(1, width));
            else
                scrollBar.setPreferredSize(new Dimension(width, 1));
        // A new FlatScrollBarUI is installed on every call, replacing the bar's previous UI
        // delegate.
        scrollBar.setUI(new FlatScrollBarUI(scrollBarType, scrollBarStyle, buttonStyle));
    }

    protected void applyScrollPaneStyle(JScrollPane scrollPane, int colorLevel, int width, boolean enabled)
    {
        // Pane and viewport get separate styles, and both scroll bars get the same width and
        // enabled flag; each bar is styled even if its scroll policy never shows it.
        UIElementStyle scrollPaneStyle = getStyle(colorLevel, "infoview.panel.scroll");
        UIElementStyle viewportStyle = getStyle(colorLevel, "infoview.panel.scroll.viewport");
        scrollPaneStyle.apply(scrollPane);
        viewportStyle.apply(scrollPane.getViewport());
        applyScrollBarStyle(scrollPane.getHorizontalScrollBar(), colorLevel, width, enabled);
        applyScrollBarStyle(scrollPane.getVerticalScrollBar(), colorLevel, width, enabled);
    }

    public JScrollPane createScrollPane(int verticalScrollPolicy, int horizontalScrollPolicy, int colorLevel)
    {
        // Shorthand with width 0 and enabled true, the same defaults
        // applyScrollPaneStyle(scrollPane, colorLevel) uses.
        return createScrollPane(verticalScrollPolicy, horizontalScrollPolicy, colorLevel, 0, true);
    }

    public JScrollPane createScrollPane(int verticalScrollPolicy, int horizontalScrollPolicy, int colorLevel, int width, boolean enabled)
    {
        // JScrollPane takes the vertical policy first and the horizontal one second, matching this
        // method's argument order.
        JScrollPane scrollPane = new JScrollPane(verticalScrollPolicy, horizontalScrollPolicy);
        applyScrollPaneStyle(scrollPane, colorLevel, width, enabled);
        return scrollPane;
    }

    public JTabbedPane createTabbedPane(Insets tabInsets)
    {
        // The style is always level 1. The border is cleared after the style is applied, so a border
        // set by the style does not stay.
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        UIElementStyle tabbedPaneStyle = getStyle(1, "entityview.details.tabs");
        tabbedPaneStyle.apply(tabbedPane);
        tabbedPane.setBorder(null);
        // The cast expects the style applied above to have installed a FlatTabbedPaneUI;
        // "entityview.details.tabs" is built in createInfoViewStyles with a ComponentUIspec for
        // that class. Any other UI class throws ClassCastException here.
        FlatTabbedPaneUI tabsUI = (FlatTabbedPaneUI)tabbedPane.getUI();
        // The caller's four inset values are copied into the object returned by getTabInsets(0, 0)
        // rather than keeping the caller's Insets, so later changes to tabInsets do not reach the
        // pane.
        tabsUI.getTabInsets(0, 0).set(tabInsets.top, tabInsets.left, tabInsets.bottom, tabInsets.right);
        return tabbedPane;
    }

    public void applyFlatStyle(JComponent component)
    {
    }

    public void applyTableStyle(JTable table, int colorLevel)
    {
        // The font is set before the table style is applied and the grid color after it; the
        // selection style is not applied as a whole, only its background and foreground colors are
        // read.
        table.setFont(DEFAULT_FONT);
        getStyle(colorLevel, "collectionview.table").apply(table);
        JTableHeader tableHeader = table.getTableHeader();
        getStyle(colorLevel, "collectionview.table.header").apply(tableHeader);
        UIElementStyle tableSelectionStyle = getStyle(colorLevel, "collectionview.table.selection");
        table.setSelectionBackground(tableSelectionStyle.getBackground());
        table.setSelectionForeground(tableSelectionStyle.getForeground());
        table.setGridColor(Color.lightGray);
    }

    public void applyButtonStyle(AbstractButton button, boolean active, boolean toggle, int colorLevel)
    {
        // toggle picks "infoview.actions.togglebutton", otherwise "infoview.actions.button", at
        // the given level.
        UIElementStyle style = toggle ? getStyle(colorLevel, "infoview.actions.togglebutton") : getStyle(colorLevel, "infoview.actions.button");
        style.apply(button);
    }

    public FocusIndicator createFocusIndicator(int colorLevel)
    {
        JFocusIndicator focusIndicator = new JFocusIndicator(2, 1, 3);
        // The background comes from the level's base style, which createDefaultStyles fills with
        // the scheme's base color for that level.
        UIElementStyle style = getStyle(colorLevel);
        focusIndicator.setBackground(style.getBackground());
        return focusIndicator;
    }

    public void setComboBoxWidth(JComboBox comboBox, int width)
    {
        // width counts characters, not pixels: the combo box sizes itself to a prototype of that
        // many capital O letters in its font. Width 5 gives "OOOOO", width 0 an empty prototype,
        // and a negative width throws NegativeArraySizeException.
        char proto[] = new char[width];
        Arrays.fill(proto, 'O');
        comboBox.setPrototypeDisplayValue(new String(proto));
    }

    protected void setLookAndFeel()
    {
        StringDictionary dic = StringDictionary.getInstance();
        // All steps share one try; the first exception skips the remaining steps and is dropped,
        // leaving the look and feel as far as it got.
        try
        {
            // The cross-platform look and feel is normally Metal, and FlatMetalTheme becomes its
            // current theme next; the file chooser UI class name, the localized Cancel label and
            // dashed tree lines then go into the UIManager defaults.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            MetalLookAndFeel.setCurrentTheme(new FlatMetalTheme());
            UIManager.put("FileChooserUI", "com.sun.java.swing.plaf.windows.WindowsFileChooserUI");
            UIManager.put("FileChooser.cancelButtonText", dic.getString("Button.Cancel.label"));
            UIManager.put("Tree.lineTypeDashed", Boolean.TRUE);
        }
        catch(Exception e)
        {
        }
    }

    protected void createDefaultStyles()
    {
        // Base defaults are made first; this method then installs DEFAULT_FONT as the global UI
        // font and replaces the color scheme.
        super.createDefaultStyles();
        UITools.setUIFont(new FontUIResource(DEFAULT_FONT));
        // colorScheme is a static field of UITheme, read below as UITheme.colorScheme, so the new
        // scheme is shared by every theme instance; createSwitchBarStyles, createInfoViewStyles
        // and createSplitPane take their colors from it. It holds five colors built by
        // UITools.createColor.
        colorScheme = new UITheme.ColorScheme(new Color[] {
            UITools.createColor(0.0F, 0.0F, 0.94F), UITools.createColor(0.1388889F, 0.08F, 0.94F), UITools.createColor(0.5888889F, 0.08F, 0.94F), UITools.createColor(0.5888889F, 0.08F, 0.94F), UITools.createColor(0.5888889F, 0.08F, 0.94F)
        });
        int levelCount = getLevelCount();
        // Each level's base style gets the default font and the scheme's base color for its index,
        // so level i uses getBaseColor(i).
        for(int i = 0; i < levelCount; i++)
        {
            UIElementStyle style = getStyle(i);
            style.setFont(DEFAULT_FONT);
            style.setBackground(colorScheme.getBaseColor(i));
        }

    }

    protected void createStyles()
    {
        // Menu bar and switch bar styles exist at level 1 only; info view styles are made at every
        // level.
        createMenuBarStyles();
        createSwitchBarStyles();
        createInfoViewStyles();
    }

    protected void createMenuBarStyles()
    {
        // This is the style every menu, menu item, separator and menu popup from this theme reads.
        UIElementStyle menuBarStyle = createStyle(1, "menu.bar");
        menuBarStyle.setBorder(null);
    }

    protected void createSwitchBarStyles()
    {
        UIElementStyle switchBarPanelStyle = createStyle(1, "switchbar.panel");
        // An outer EmptyBorder adds 3 pixels on the right outside a 1-pixel line border drawn in
        // the panel's own background, read when the style is made.
        switchBarPanelStyle.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 3), new LineBorder(switchBarPanelStyle.getBackground())));
        UIElementStyle sectionButtonStyle = createStyle(1, "switchbar.section.button");
        // A ComponentUIspec pairs a UI class with constructor parameter types and argument values
        // that line up by position; here FlatButtonUI(UIElementStyle, Border) gets this style and
        // a 1-pixel line in getDarkerColor(1, 2).
        sectionButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI.class, new Class[] {
            com.elvovia.noah.client.rich.theme.UIElementStyle.class, javax.swing.border.Border.class
        }, new Object[] {
            sectionButtonStyle, new LineBorder(UITheme.colorScheme.getDarkerColor(1, 2), 1)
        }));
        // The darker background is set after the spec is built; the spec's argument array holds
        // this same style object, not a copy of its colors.
        sectionButtonStyle.setBackground(UITools.darker(sectionButtonStyle.getBackground(), 0.080000000000000002D));
        UIElementStyle sectionPanelStyle = createStyle(1, "switchbar.section.panel");
        sectionPanelStyle.setBorder(null);
        UIElementStyle switchButtonStyle = createStyle(1, "switchbar.button");
        // Switch buttons use FlatToggleButtonUI built from their own style alone.
        switchButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatToggleButtonUI.class, new Class[] {
            com.elvovia.noah.client.rich.theme.UIElementStyle.class
        }, new Object[] {
            switchButtonStyle
        }));
    }

    protected void createInfoViewStyles()
    {
        // Every level gets the same set of named styles; only the colors taken from the scheme
        // with getDarkerColor(j, n), n from 0 to 3, change with the level.
        int levelCount = getLevelCount();
        for(int i = 0; i < levelCount; i++)
        {
            int j = i;
            UIElementStyle infoViewContainerPanelStyle = createStyle(j, "infoview.container.panel");
            infoViewContainerPanelStyle.setBorder(new EmptyBorder(1, 1, 1, 1));
            UIElementStyle infoViewContainerContentsStyle = createStyle(j, "infoview.container.contents");
            infoViewContainerContentsStyle.setBorder(null);
            UIElementStyle infoViewContainerEmptyStyle = createStyle(j, "infoview.container.empty");
            infoViewContainerEmptyStyle.setBorder(null);
            UIElementStyle infoViewContainerMessagesStyle = createStyle(j, "infoview.container.messages");
            infoViewContainerMessagesStyle.setBorder(null);
            UIElementStyle infoViewPanelStyle = createStyle(j, "infoview.panel");
            infoViewPanelStyle.setBorder(new EmptyBorder(0, 0, 5, 0));
            UIElementStyle infoViewHeaderStyle = createStyle(j, "infoview.header");
            infoViewHeaderStyle.setBorder(null);
            UIElementStyle infoViewHeaderPaneStyle = createStyle(j, "infoview.header.pane");
            infoViewHeaderPaneStyle.setBorder(null);
            UIElementStyle infoViewHeaderLabelStyle = createStyle(j, "infoview.header.label");
            infoViewHeaderLabelStyle.setBorder(null);
            UIElementStyle infoViewStyle = createStyle(j, "infoview.view");
            infoViewStyle.setBorder(null);
            // The view background comes from getDarkerColor(j, 1) instead of the level base color
            // set in createDefaultStyles.
            infoViewStyle.setBackground(UITheme.colorScheme.getDarkerColor(j, 1));
            UIElementStyle infoViewButtonStyle = createStyle(j, "infoview.button");
            infoViewButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                infoViewButtonStyle
            }));
            // Bordered buttons get FlatButtonUI with their style plus a 1-pixel line in
            // getDarkerColor(j, 2); createButton, createToggleButton and applyScrollBarStyle read
            // this style.
            UIElementStyle infoViewBorderButtonStyle = createStyle(j, "infoview.borderbutton");
            infoViewBorderButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class, javax.swing.border.Border.class
            }, new Object[] {
                infoViewBorderButtonStyle, new LineBorder(UITheme.colorScheme.getDarkerColor(j, 2), 1)
            }));
            UIElementStyle infoViewPanelScrollStyle = createStyle(j, "infoview.panel.scroll");
            infoViewPanelScrollStyle.setBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 2), 1));
            // The scroll bar style is made with createTempStyle rather than createStyle and is
            // reached here only through the scroll style.
            UIElementStyle scrollBarStyle = createTempStyle(j);
            infoViewPanelScrollStyle.setScrollbarStyle(scrollBarStyle);
            UIElementStyle panelScrollViewPortStyle = createStyle(j, "infoview.panel.scroll.viewport");
            panelScrollViewPortStyle.setBackground(UITheme.colorScheme.getDarkerColor(j, 0));
            UIElementStyle infoViewActionsTopPanelStyle = createStyle(j, "infoview.actions.top.panel");
            infoViewActionsTopPanelStyle.setBorder(new EmptyBorder(1, 5, 1, 3));
            UIElementStyle infoViewActionsSidePanelStyle = createStyle(j, "infoview.actions.side.panel");
            infoViewActionsSidePanelStyle.setBorder(new EmptyBorder(0, 4, 0, 3));
            UIElementStyle infoViewActionsButtonStyle = createStyle(j, "infoview.actions.button");
            infoViewActionsButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                infoViewActionsButtonStyle
            }));
            UIElementStyle infoViewActionsToggleButtonStyle = createStyle(j, "infoview.actions.togglebutton");
            infoViewActionsToggleButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatToggleButtonUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                infoViewActionsToggleButtonStyle
            }));
            // The indexes combo box UI takes this style and the same level's
            // "infoview.actions.button" style, which is created a few lines above in the same pass
            // and must stay above this point.
            UIElementStyle collectionViewIndexesStyle = createStyle(j, "collectionview.indexes");
            collectionViewIndexesStyle.setBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1));
            collectionViewIndexesStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatComboBoxUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class, com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                collectionViewIndexesStyle, getStyle(j, "infoview.actions.button")
            }));
            // The filter summary and table header styles keep createStyle's defaults;
            // applyTableStyle applies the header style to each table header.
            UIElementStyle filterSummaryStyle = createStyle(j, "collectionview.filtersummary");
            UIElementStyle collectionViewTableHeaderStyle = createStyle(j, "collectionview.table.header");
            UIElementStyle collectionViewTableStyle = createStyle(j, "collectionview.table");
            collectionViewTableStyle.setBorder(null);
            collectionViewTableStyle.setBackground(Color.white);
            // Only the selection background is set; applyTableStyle also reads this style's
            // foreground, which keeps whatever createStyle gave it.
            UIElementStyle selectionStyle = createStyle(j, "collectionview.table.selection");
            selectionStyle.setBackground(UITheme.colorScheme.getDarkerColor(j, 3));
            UIElementStyle checkboxStyle = createStyle(j, "collectionview.checkbox");
            checkboxStyle.setBorder(null);
            // The collection-view check box passes true as a second constructor argument; the
            // entity-view check box below uses the one-argument constructor.
            checkboxStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatCheckBoxUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class, Boolean.TYPE
            }, new Object[] {
                checkboxStyle, new Boolean(true)
            }));
            // Focused and normal labels both get a black FocusBorder and differ only in its
            // boolean flag.
            UIElementStyle focusedLabelStyle = createStyle(j, "entityview.label.focus");
            focusedLabelStyle.setBorder(new FocusBorder(Color.black, true));
            UIElementStyle normalLabelStyle = createStyle(j, "entityview.label.normal");
            normalLabelStyle.setBorder(new FocusBorder(Color.black, false));
            UIElementStyle editFieldStyle = createStyle(j, "entityview.edit");
            editFieldStyle.setBorder(new CompoundBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1), new EmptyBorder(0, 3, 0, 1)));
            editFieldStyle.setBackground(Color.white);
            UIElementStyle sliderStyle = createStyle(j, "entityview.slider");
            // This is the only spec here with null parameter types and arguments.
            sliderStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatSliderUI.class, null, null));
            // The popup style is created before the dropdown style because the dropdown's
            // FlatComboBoxUI takes it, with "infoview.actions.button", as a constructor argument.
            UIElementStyle dropDownPopUpStyle = createStyle(j, "entityview.dropdown.popup");
            dropDownPopUpStyle.setBorder(new CompoundBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1), new EmptyBorder(2, 2, 2, 2)));
            UIElementStyle dropDownStyle = createStyle(j, "entityview.dropdown");
            dropDownStyle.setBorder(new CompoundBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1), new EmptyBorder(0, 3, 0, 0)));
            dropDownStyle.setBackground(Color.white);
            dropDownStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatComboBoxUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class, com.elvovia.noah.client.rich.theme.UIElementStyle.class, com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                dropDownStyle, getStyle(j, "infoview.actions.button"), getStyle(j, "entityview.dropdown.popup")
            }));
            UIElementStyle listStyle = createStyle(j, "entityview.list");
            listStyle.setBorder(new CompoundBorder(new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1), new EmptyBorder(0, 3, 0, 0)));
            listStyle.setBackground(Color.white);
            UIElementStyle optionListStyle = createStyle(j, "entityview.optionlist");
            optionListStyle.setBorder(null);
            UIElementStyle optionListButtonStyle = createStyle(j, "entityview.optionlist.button");
            optionListButtonStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.button.FlatButtonUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class, javax.swing.border.Border.class
            }, new Object[] {
                optionListButtonStyle, new LineBorder(UITheme.colorScheme.getDarkerColor(j, 3), 1)
            }));
            UIElementStyle checkBoxStyle = createStyle(j, "entityview.checkbox");
            checkBoxStyle.setBorder(null);
            checkBoxStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatCheckBoxUI.class, new Class[] {
                com.elvovia.noah.client.rich.theme.UIElementStyle.class
            }, new Object[] {
                checkBoxStyle
            }));
            UIElementStyle tabsStyle = createStyle(j, "entityview.details.tabs");
            tabsStyle.setBorder(null);
            // FlatTabbedPaneUI receives the background Color as it is now rather than the style,
            // so later changes to tabsStyle's background leave this argument unchanged;
            // createTabbedPane depends on this spec for its cast.
            tabsStyle.setComponentUIspec(new ComponentUIspec(com.elvovia.noah.client.rich.theme.flat.FlatTabbedPaneUI.class, new Class[] {
                java.awt.Color.class, Boolean.TYPE
            }, new Object[] {
                tabsStyle.getBackground(), new Boolean(false)
            }));
        }

    }
}
