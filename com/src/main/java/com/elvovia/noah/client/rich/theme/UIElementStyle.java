package com.elvovia.noah.client.rich.theme;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * This class provides a means to store all the basic info required for creating and
 * maintaining specific user interface components such as tables and scroll bars.
 * <p>
 * This class provides the fields that specify the colors, fonts, border, and pluggable
 * UI object (<code>ComponentUIspec</code>.)
 * <p>
 * The apply method of UIElementStyle is called to initialized a user interface component.
 * The apply method will apply the following conditionally:
 * <ul>
 * <p/>
 * <li>border - This is applied to the component only if it is non-null.
 * A border explicitly set to null removes the component's border.
 * <li>background color - This is applied to the component only if it is non-null
 * and colors are to be applied.
 * <li>foreground color - This is applied to the component only if it is non-null
 * and colors are to be applied.
 * <li>font - This is applied to the component only if it is non-null.
 * Null font indicates no change should be made.
 * <li>pluggable UI object - This is applied to the component only if it is non-null.
 * </ul>
 * All examination of a field and the use of its value is encapsulated by this class.
 * Callers are expected to call the apply method to have a UIElementStyle take effect.
 * <p>
 * An example of the pluggable UI object is using a ComboBoxUI with an image
 * instead of the default drop-down button. Pluggable UI objects are installed on
 * JToolBar, JTable, JSlider, JPopupMenu, JToggleButton, JButton,
 * JScrollBar, JCheckBox, JTabbedPane, and JComboBox components.
 */
public class UIElementStyle implements Cloneable {
    // the theme this style belongs to
    UITheme theme;

    // name associated with this style
    String name;

    // the styling colors
    Color background;
    Color foreground;

    // font
    Font font;

    // border
    Border border;
    /**
     * Tells "no border configured" (leave the component's border alone) apart from "border
     * explicitly set to null" (remove it). setBorder keeps the two in step.
     */
    boolean nullBorder;

    // Pluggable User Interface object
    ComponentUIspec componentUIspec;

    // whether the colors are applied
    boolean applyColor;

    // the scroll bar style -- optional
    UIElementStyle scrollbarStyle;

    // show the thumb on scroll bars
    boolean displayScrollBarThumb;

    /**
     * Construct a new UIElementStyle object associated to a particular UITheme.
     *
     * @param theme the theme to associate fields to
     * @param name  the name to identify a particular style
     */
    public UIElementStyle(UITheme theme, String name) {
        this.theme = theme;
        this.name = name;
        this.background = null;
        this.foreground = null;
        this.font = null;
        this.border = null;
        this.nullBorder = false;
        this.componentUIspec = null;
        this.scrollbarStyle = null;
        // New styles show scroll bar thumbs and apply colors until told otherwise.
        this.displayScrollBarThumb = true;
        this.applyColor = true;
    }

    /*
    * it is a shallow clone of this UIElementStyle object.
    * The theme reference, border reference, and object
    * references are shared, but the primitives
    * are copied from this object.
    */
    @Override
    public UIElementStyle clone() {
        try {
            // Object.clone copies every field. Border, Font, Color, ComponentUIspec, the scroll
            // bar style and the theme stay shared, so changing a shared object affects both
            // styles. Replacing a field on the clone does not.
            return (UIElementStyle) super.clone();
        }
        catch (Exception ex) {
            // The class implements Cloneable, so super.clone cannot throw here.
            throw new InternalError("UIElementStyle.clone()");
        }
    }

    /*
    * Applies all relevant fields of this UIElementStyle object to the specified component
    * but only if the field is non-null.
    * There is a small subset of component types that get special treatment.
    */
    public void apply(JComponent c) {
        apply(c, false);
    }

    /*
    * Applies all relevant fields of this UIElementStyle object to the specified component
    * but only if the field is non-null.
    * The pluggable UI object is skipped when omitComponentUIspec is true.
    * This method is used mostly internally to the theme objects.
    */
    public void apply(JComponent c, boolean omitComponentUIspec) {
        // When applyColor is false, both colors are skipped even if they are set. Font, border and
        // UI are still applied.
        if (background != null && applyColor)
            c.setBackground(background);

        if (foreground != null && applyColor)
            c.setForeground(foreground);

        if (font != null)
            c.setFont(font);

        // A non-null border takes precedence. nullBorder only matters once setBorder(null) has
        // been called.
        if (border != null)
            c.setBorder(border);
        else if (nullBorder)
            c.setBorder(null);

        // Callers pass omitComponentUIspec true to restyle colors, font and border without
        // replacing the component's installed UI.
        if (componentUIspec != null && !omitComponentUIspec) {
            // A new UI object is built for every call, so components never share one. It is null
            // if the spec could not build it.
            ComponentUI ui = componentUIspec.createUI();

            // JCheckBox extends JToggleButton, so the check box test must come before the toggle
            // button test. Component types not listed keep their UI, and the created object is
            // discarded.
            if (c instanceof JComboBox) {
                try {
                    ((JComboBox) c).setUI((ComboBoxUI) ui);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (c instanceof JCheckBox)
                ((JCheckBox) c).setUI((BasicRadioButtonUI) ui);
            else if (c instanceof JToggleButton)
                ((JToggleButton) c).setUI((ButtonUI) ui);
            else if (c instanceof JButton)
                ((JButton) c).setUI((ButtonUI) ui);
            else if (c instanceof JPopupMenu)
                ((JPopupMenu) c).setUI((PopupMenuUI) ui);
            else if (c instanceof JScrollBar)
                ((JScrollBar) c).setUI((ScrollBarUI) ui);
            else if (c instanceof JTabbedPane)
                ((JTabbedPane) c).setUI((TabbedPaneUI) ui);
            else if (c instanceof JTable)
                ((JTable) c).setUI((TableUI) ui);
            else if (c instanceof JToolBar)
                ((JToolBar) c).setUI((ToolBarUI) ui);
            else if (c instanceof JSlider)
                ((JSlider) c).setUI((SliderUI) ui);
        }
    }

    public String getName() {
        return name;
    }

    public Color getBackground() {
        return background;
    }

    public Font getFont() {
        return font;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * A null color is ignored, so once set, a color cannot be cleared through this setter.
     */
    public void setBackground(Color c) {
        if (c != null)
            background = c;
    }

    /**
     * A null font is ignored, which keeps the previous font.
     */
    public void setFont(Font f) {
        if (f != null)
            font = f;
    }

    public void setForeground(Color c) {
        if (c != null)
            foreground = c;
    }

    public Border getBorder() {
        return border;
    }

    /**
     * Passing null here means "remove the component's border" when the style is applied, not
     * "leave it unchanged".
     */
    public void setBorder(Border border) {
        this.border = border;
        this.nullBorder = (border == null);
    }

    public ComponentUIspec getComponentUIspec() {
        return componentUIspec;
    }

    public void setComponentUIspec(ComponentUIspec ui) {
        componentUIspec = ui;
    }

    public UIElementStyle getScrollbarStyle() {
        return scrollbarStyle;
    }

    public void setScrollbarStyle(UIElementStyle scrollbarStyle) {
        this.scrollbarStyle = scrollbarStyle;
    }

    public boolean displayScrollBarThumb() {
        return displayScrollBarThumb;
    }

    public void setDisplayScrollBarThumb(boolean b) {
        this.displayScrollBarThumb = b;
    }

    public UITheme getTheme() {
        return theme;
    }

    public boolean getApplyColor() {
        return applyColor;
    }

    public void setApplyColor(boolean applyColor) {
        this.applyColor = applyColor;
    }
}
