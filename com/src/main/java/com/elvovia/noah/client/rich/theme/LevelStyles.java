package com.elvovia.noah.client.rich.theme;

import java.util.HashMap;

/**
 * A LevelStyles object holds a collection of screen level styles.
 */
public class LevelStyles {
    /**
     * One map per UI level. Each key holds one style, and a later put under the same name replaces
     * the earlier one.
     */
    HashMap<String, UIElementStyle> styles;

    /**
     * Only classes in this package can create a collection.
     */
    LevelStyles() {
        styles = new HashMap<String, UIElementStyle>();
    }

    /**
     * Place a style in all screen level styles.
     *
     * @param name  key for style
     * @param style style to place in collection of styles
     */
    public void put(String name, UIElementStyle style) {
        styles.put(name, style);
    }

    /**
     * Get a particular UI element style from all screen level styles.
     *
     * @param name key that identifies a particular style
     * @return the style or null if not found
     */
    public UIElementStyle get(String name) {
        // Returns null for an unknown name. UITheme checks containsStyle first and falls back to
        // DEFAULT.
        return styles.get(name);
    }

    /**
     * Determine whether this object contains the specified style
     *
     * @param name key that identifies the specific style
     * @return true when the specific UIElementStyle object exists
     */
    public boolean containsStyle(String name) {
        return styles.containsKey(name);
    }
}
