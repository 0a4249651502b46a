package com.elvovia.noah.client.rich.theme;

import com.elvovia.noah.common.tools.UITools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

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
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * A screen can have styles. Each screen has a full set of screen level styles.
 * A UITheme object keeps track of styles as it creates a collection of screens level styles.
 * To identify a screen style, a key indicates what element on the screen should be styled,
 * along with extra information.
 * This information may include whether the element is selected or has the current focus.
 * Refer to the method <code>applyButtonStyle</code> in the
 * class UITheme for a list of style extra information.
 * <p>
 * Another service provided by this class is an abstract interface
 * that avoids dependencies on specific Java user interface components.
 * <p>
 * The class also offers static methods to return KeyStrokes
 * appropriate for the platform.
 * <p>
 * Subclasses are responsible for creating and applying styles.
 */
public abstract class UITheme {
    // color scheme -- base colors and 5 derived darkness factors
    public static ColorScheme colorScheme;

    // predefined available styles
    public static final String DEFAULT = "default";
    /**
     * Style ids are keys into each level's LevelStyles. An id with no style at a level resolves to
     * that level's DEFAULT style.
     */
    public static final String MENU_BAR = "menu.bar";
    public static final String SWITCHBAR_PANEL = "switchbar.panel";
    public static final String SWITCHBAR_BUTTON = "switchbar.button";
    public static final String SWITCHBAR_SECTION_PANEL = "switchbar.section.panel";
    public static final String SWITCHBAR_SECTION_SCROLLBAR = "switchbar.section.scrollbar";
    public static final String SWITCHBAR_SECTION_BUTTON = "switchbar.section.button";
    public static final String INFOVIEW_CONTAINER_PANEL = "infoview.container.panel";
    public static final String INFOVIEW_CONTAINER_CONTENTS = "infoview.container.contents";
    public static final String INFOVIEW_CONTAINER_EMPTY = "infoview.container.empty";
    public static final String INFOVIEW_CONTAINER_MESSAGES = "infoview.container.messages";
    public static final String INFOVIEW_PANEL = "infoview.panel";
    public static final String INFOVIEW_PANEL_SCROLL = "infoview.panel.scroll";
    public static final String INFOVIEW_PANEL_SCROLL_VIEWPORT = "infoview.panel.scroll.viewport";
    public static final String INFOVIEW_HEADER = "infoview.header";
    public static final String INFOVIEW_HEADER_PANE = "infoview.header.pane";
    public static final String INFOVIEW_HEADER_LABEL = "infoview.header.label";
    public static final String INFOVIEW_ACTIONS_SIDE_PANEL = "infoview.actions.side.panel";
    public static final String INFOVIEW_ACTIONS_TOP_PANEL = "infoview.actions.top.panel";
    public static final String INFOVIEW_ACTIONS_BUTTON = "infoview.actions.button";
    public static final String INFOVIEW_ACTIONS_TOGGLE_BUTTON = "infoview.actions.togglebutton";
    public static final String INFOVIEW_VIEW = "infoview.view";
    public static final String INFOVIEW_BUTTON = "infoview.button";
    public static final String INFOVIEW_BORDER_BUTTON = "infoview.borderbutton";
    public static final String COLLECTION_VIEW_INDEXES = "collectionview.indexes";
    public static final String COLLECTION_VIEW_FILTER_SUMMARY = "collectionview.filtersummary";
    public static final String COLLECTION_VIEW_TABLE_HEADER = "collectionview.table.header";
    public static final String COLLECTION_VIEW_TABLE = "collectionview.table";
    public static final String COLLECTION_VIEW_TABLE_SELECTION = "collectionview.table.selection";
    public static final String COLLECTION_VIEW_CHECKBOX = "collectionview.checkbox";
    public static final String ENTITY_VIEW_LABEL_FOCUS = "entityview.label.focus";
    public static final String ENTITY_VIEW_LABEL_NORMAL = "entityview.label.normal";
    public static final String ENTITY_VIEW_EDIT = "entityview.edit";
    public static final String ENTITY_VIEW_SLIDER = "entityview.slider";
    public static final String ENTITY_VIEW_DROPDOWN = "entityview.dropdown";
    public static final String ENTITY_VIEW_LIST = "entityview.list";
    public static final String ENTITY_VIEW_DROPDOWN_POPUP = "entityview.dropdown.popup";
    public static final String ENTITY_VIEW_OPTIONLIST = "entityview.optionlist";
    public static final String ENTITY_VIEW_OPTIONLIST_BUTTON = "entityview.optionlist.button";
    public static final String ENTITY_VIEW_CHECKBOX = "entityview.checkbox";
    public static final String ENTITY_VIEW_DETAILS_TABS = "entityview.details.tabs";
    public static final String ICON_SERVER = "icon.server";

    /**
     * These are shared by all themes and set only through setEscapeKey and setEnterKey.
     */
    static int escapeKeyCode;
    static int escapeModifiers;
    static int enterKeyCode;
    static int enterModifiers;

    // the styles of each UI level
    LevelStyles[] levelStyles;
    // a collection of icons associated to a theme
    HashMap<String, String> iconFiles;
    // a collection of cursors associated to a theme
    HashMap<String, Cursor> cursors;

    /**
     * Return this object's colorScheme.
     *
     * @return a ColorScheme object for all screen levels
     */
    public static ColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Convenience method for checking whether a particular KeyEvent is the escape key.
     *
     * @param event the detected key event
     * @return true when keyCode and modifiers match the escape key of the theme
     */
    public static boolean isEscapeKey(KeyEvent event) {
        // Modifiers must match exactly. With escape defined as no modifiers, Shift+Escape does not
        // count.
        boolean isEscapeKey = ((event.getKeyCode() == escapeKeyCode) &&
                (event.getModifiersEx() == escapeModifiers));

        // we do not want to catch ESCAPE if the dropdown list is still visible
        if (isEscapeKey) {
            // While a combo box's list is open, the key is left to the combo box to close the list
            // instead of acting on the screen.
            Component c = event.getComponent();
            if (c instanceof JComboBox)
                isEscapeKey = !((JComboBox) c).isPopupVisible();
        }
        return isEscapeKey;
    }

    public static void setEscapeKey(int escapeKeyCode, int escapeModifiers) {
        UITheme.escapeKeyCode = escapeKeyCode;
        UITheme.escapeModifiers = escapeModifiers;
    }

    /**
     * Static method to return the escape key stroke for this look and feel.
     *
     * @return the KeyStroke representing the ESCAPE concept
     */
    public static KeyStroke getEscapeKeyStroke() {
        // The stroke fires on key release, not on press.
        return KeyStroke.getKeyStroke(escapeKeyCode, escapeModifiers, true);
    }

    /**
     * Convenience method for checking whether a particular KeyEvent is the enter key.
     *
     * @param event key
     * @return true when key code equals the keyCode and modifiers as the theme enter key
     */
    public static boolean isEnterKey(KeyEvent event) {
        // Modifiers must match exactly, as for the escape key.
        boolean isEnterKey = ((event.getKeyCode() == enterKeyCode) &&
                (event.getModifiersEx() == enterModifiers));

        // we do not want to act on ENTER on a combo box if the drop down list is still visible
        if (isEnterKey) {
            // While a combo box's list is open, Enter selects from the list and is not reported as
            // the theme's enter key.
            Component c = event.getComponent();
            if (c instanceof JComboBox)
                isEnterKey = !((JComboBox) c).isPopupVisible();
        }
        return isEnterKey;
    }

    public static void setEnterKey(int enterKeyCode, int enterModifiers) {
        UITheme.enterKeyCode = enterKeyCode;
        UITheme.enterModifiers = enterModifiers;
    }

    /**
     * Static method to return the enter key stroke for this look and feel.
     *
     * @return the KeyStroke representing the concept of RETURN (or ENTER)
     */
    public static KeyStroke getEnterKeyStroke() {
        // The stroke fires on key release, not on press.
        return KeyStroke.getKeyStroke(enterKeyCode, enterModifiers, true);
    }

    /**
     * Construct a new <code>UITheme</code> object.
     * This object will store screen level style for each component.
     *
     * @param levelCount the maximum number of levels to keep track of
     */
    public UITheme(int levelCount) {
        // A negative levelCount throws NegativeArraySizeException. With zero levels, every
        // getStyle call throws IllegalArgumentException.
        this.levelStyles = new LevelStyles[levelCount];
        this.iconFiles = new HashMap<String, String>();
        this.cursors = new HashMap<String, Cursor>();

        // The abstract setup methods run here, before any subclass field initializer or
        // constructor body. Overrides cannot rely on subclass fields being set.
        initialize();
    }

    /*
   * Protected method to set up an UI relevant data.
   * It is called by the constructor.
   */
    protected void initialize() {
        // obtain the Look & Feel classes and set the L&F
        setLookAndFeel();

        // create the default level styles (applied to all levels)
        createDefaultStyles();

        // create the level specified styles (applied as overrides after the defaults)
        createStyles();
    }

    /**
     * Return the level count for this theme.
     *
     * @return the number of UI levels of this theme
     */
    public int getLevelCount() {
        return levelStyles.length;
    }

    /********************************************
     * This section identifies the abstract methods
     * to be implemented by subclasses.
     ********************************************/

    /**
     * Return the Robot object of this theme.
     */
    public abstract Robot getRobot();

    /**
     * Return a Border object for a button.
     */
    public abstract Border createButtonBorder(int uiLevel);

    /**
     * Create a Panel for the top level of a view.
     */
    public abstract JPanel createViewHeader(int uiLevel, int height);

    /**
     * Create a Button.
     */
    public abstract JButton createButton(int uiLevel, boolean bordered, Icon icon, String name,
                                         String labelResourceKey, String tooltipResourceKey,
                                         int width, int height,
                                         ActionListener listener);

    /**
     * Create a Toggle Button.
     */
    public abstract JToggleButton createToggleButton(int uiLevel, boolean bordered, Icon icon, String name, String labelResourceKey,
                                                     int width, int height, ActionListener listener);

    /**
     * Create a File Chooser.
     */
    public abstract JFileChooser createFileChooser();

    /**
     * Create a Menu Bar.
     */
    public abstract JMenuBar createMenuBar();

    /**
     * Create a Menu.
     */
    public abstract JMenu createMenu();

    /**
     * Create a Menu Item.
     */
    public abstract JMenuItem createMenuItem();

    /**
     * Create a Separator.
     */
    public abstract JSeparator createSeparator(int orientation);

    /**
     * Create a Popup Menu.
     */
    public abstract JPopupMenu createPopupMenu();

    /**
     * Create a Split Pane.
     */
    public abstract JSplitPane createSplitPane();

    /**
     * Create a horizontal splitter.
     */
    public abstract JComponent createHorizontalSplitter(int colorLevel,
                                                        JComponent[] splitterComponents);

    /**
     * Create a vertical splitter.
     */
    public abstract JComponent createVerticalSplitter(int colorLevel,
                                                      JComponent[] splitterComponents);

    /**
     * Apply the scroll bars style to the UI level passed in to this method,
     * for the scroll pane passed in to this method.
     */
    public abstract void applyScrollPaneStyle(JScrollPane scrollPane, int uiLevel);

    /**
     * Apply a style override to a scroll bar.
     */
    public abstract void applyScrollBarStyle(JScrollBar scrollBar, int bkgndLevel,
                                             int width, boolean enabled);

    /**
     * Apply a flat style to a component.
     */
    public abstract void applyFlatStyle(JComponent component);

    /**
     * Set the Table style.
     */
    public abstract void applyTableStyle(JTable table, int uiLevel);

    /**
     * Apply a new style to a button.
     *
     * @param button          to be styled
     * @param uiLevel         to know which style to apply
     * @param hasBorder       true to give the button a border
     * @param isToggle        true for a toggle button
     */
    public abstract void applyButtonStyle(AbstractButton button, boolean hasBorder,
                                          boolean isToggle, int uiLevel);

    /**
     * Create a Scroll Pane.
     */
    public abstract JScrollPane createScrollPane(int vPolicy, int hPolicy,
                                                 int colorLevel);

    /**
     * Create a Scroll Pane.
     */
    public abstract JScrollPane createScrollPane(int vPolicy, int hPolicy,
                                                 int colorLevel, int width,
                                                 boolean dispThumb_Q);

    /**
     * Create tabbed pane.
     */
    public abstract JTabbedPane createTabbedPane(Insets tabBorder);

    /**
     * Create a focusIndicator.
     *
     * @param uiLevel to get the base style to begin with
     */
    public abstract FocusIndicator createFocusIndicator(int uiLevel);

    /*
    * The combo (drop down) box is special. By nature of its design, there is a dropdown list
    * and a text area. There is a default minimum width for this type.
    * When the initial defaulted minimum of the combo box (using the getMinimumSize method)
    * is smaller than the user wants, this method may be called to change the width of the combox box.
    * When a more dynamic behavior is needed, an implementation of this method should just undo
    * the previous change to the width (restore the width) before setting it with the
    * new value of the width.
    */
    public abstract void setComboBoxWidth(JComboBox box, int width);

    /*
    * Perform one-time establishment of the Swing look and feel for this theme.
    */
    protected abstract void setLookAndFeel();

    /*
    * Create the default style for all levels.
    * Overrides of the defaults are then applied.
    */
    protected void createDefaultStyles() {
        // Every level gets its own DEFAULT style. createStyles runs afterwards and clones from it,
        // so these must exist first.
        int max = levelStyles.length;

        for (int i = 0; i < max; i++) {
            // Each level has a separate object, so changing one level's default does not change
            // the others.
            UIElementStyle s = new UIElementStyle(this, DEFAULT);

            s.setBackground(Color.lightGray);
            s.setForeground(Color.black);

            LevelStyles allLevelStyles = new LevelStyles();

            allLevelStyles.put(DEFAULT, s);
            levelStyles[i] = allLevelStyles;
        }
    }

    /*
    * Subclasses must define and add all styles for each level.
    * Subclasses should invoke createStyle to create each style appropriate
    * for a particular level.
    */
    protected abstract void createStyles();

    /*
    * Create a screen level style. The initial conditions
    * are copied from the default style of that level.
    */
    protected UIElementStyle createStyle(int uiLevel, String styleId) {
        // Valid levels are 0 to levelCount - 1, for example 0 to 2 for a theme built with 3.
        if (uiLevel < 0 || uiLevel >= levelStyles.length)
            throw new IllegalArgumentException("Invalid UI level");

        // The level's DEFAULT style is cloned. Later changes to DEFAULT do not reach styles
        // already created, and the clone keeps DEFAULT's name, with styleId used only as the map
        // key.
        UIElementStyle mewStyle = getStyle(uiLevel).clone();

        // Creating the same styleId again replaces the earlier style at this level.
        levelStyles[uiLevel].put(styleId, mewStyle);
        return mewStyle;
    }

    /*
    * Create a new style without adding it to the theme.
    * An example of when one might use this method is when
    * components don't want to disturb other components
    * sharing the same UIElementStyle object created through createStyle
    * and applied via apply.
    */
    protected UIElementStyle createTempStyle(int uiLevel) {
        // Same level range as createStyle.
        if (uiLevel < 0 || uiLevel >= levelStyles.length)
            throw new IllegalArgumentException("Invalid UI level");

        // The clone is not registered, so changing its fields leaves the theme untouched. Border,
        // font and UI spec objects are still shared with DEFAULT.
        return getStyle(uiLevel).clone();
    }

    /*
    * Return the default style of the given level.
    */
    public UIElementStyle getStyle(int uiLevel) {
        // Returns the DEFAULT style object itself, not a copy, so changes to it affect later
        // createStyle calls.
        return getStyle(uiLevel, DEFAULT);
    }

    /*
   * Returns the specified style of level 0, or DEFAULT if it is not defined.
   */
    public UIElementStyle getStyle(String styleId) {
        // This throws when the theme has no levels.
        return getStyle(0, styleId);
    }

    /**
     * Returns a style that is used to create or apply to a particular
     * user interface element type (screen or control for example)
     *
     * @param uiLevel - the UI level of the style
     * @param styleId - if null or not defined, uses DEFAULT
     */
    public UIElementStyle getStyle(int uiLevel, String styleId) {
        if (uiLevel < 0 || uiLevel >= levelStyles.length)
            throw new IllegalArgumentException("Invalid UI level");

        LevelStyles allLevelStyles = levelStyles[uiLevel];

        // A null or undefined id falls back to DEFAULT, so callers never get null for a level
        // built by createDefaultStyles.
        if (!allLevelStyles.containsStyle(styleId))
            styleId = DEFAULT;

        return allLevelStyles.get(styleId);
    }

    /////////////////////////////
    // Icons
    /////////////////////////////

    /**
     * Use this method to define how to access an icon image.
     *
     * @param iconName
     * @param filePath
     */
    public void defineIconFile(String iconName, String filePath) {
        // A later definition under the same name replaces the earlier path.
        this.iconFiles.put(iconName, filePath);
    }

    /**
     * Return the icon file name the references the given named icon.
     *
     * @param iconName
     * @return file path for named icon
     */
    public String getIconFile(String iconName) {
        // Returns null when the icon has not been defined.
        return this.iconFiles.get(iconName);
    }

    /////////////////////////////
    // Cursors
    /////////////////////////////

    /**
     * Defines a new cursor.  The cursor object defines the name.
     *
     * @param cursor
     */
    public void defineCursor(Cursor cursor) {
        // Cursors are keyed by their own name, so defining another cursor with the same name
        // replaces the first.
        if (cursor != null)
            this.cursors.put(cursor.getName(), cursor);
    }

    /**
     * Retrieve a cursor by name.
     *
     * @param cursorName
     * @return the named cursor or null if it is not defined
     */
    public Cursor getCursor(String cursorName) {
        // A null name always yields null.
        if (cursorName == null)
            return null;
        else
            return this.cursors.get(cursorName);
    }


    /////////////////////////////
    // Contained classes
    /////////////////////////////

    public static class ColorScheme {
        /**
         * The array is a copy of the caller's array, so later changes to the caller's array do not
         * affect the scheme.
         */
        Color baseColors[];
        /**
         * The five factors double at each step, so fixedDarkness and fixedBrightness must be 0 to
         * 4. For example, index 2 uses 0.12 and index 4 uses 0.48.
         */
        double darkerFactor[];

        /**
         * Construct a <code>ColorScheme</code> object.
         *
         * @param colorArray Color[] array of base colors.
         */
        public ColorScheme(Color colorArray[]) {
            // A null colorArray throws NullPointerException here.
            baseColors = colorArray.clone();

            // this scheme is using 5 derived factors
            darkerFactor = new double[]{0.03, 0.06, 0.12, 0.24, 0.48};
        }

        /**
         * Return this object's color indexed by colorNo.
         *
         * @param colorNo specified color
         * @return Color at the given position
         */
        public Color getBaseColor(int colorNo) {
            return baseColors[colorNo];
        }

        /*
        * Return this object's color darkened by fixedDarkness.
        */
        public Color getDarkerColor(int colorNo, int fixedDarkness) {
            // colorNo must index the base colors passed to the constructor.
            return UITools.darker(getBaseColor(colorNo), darkerFactor[fixedDarkness]);
        }

        public Color getDarkerColor(Color color, int fixedDarkness) {
            // each base color has the same 5 levels of darker and brighter offsets
            return UITools.darker(color, darkerFactor[fixedDarkness]);
        }

        /*
        * Return this object's color brightened by fixedBrightness.
        */
        public Color getBrighterColor(Color color, int fixedBrightness) {
            // Brightening reuses the darkening factors, so index 1 brightens by 0.06 just as it
            // darkens by 0.06.
            return UITools.brighter(color, darkerFactor[fixedBrightness]);
        }
    }
}
