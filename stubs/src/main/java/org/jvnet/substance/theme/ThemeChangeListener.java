/*
 * Replacement, written for this project, of org.jvnet.substance.theme.ThemeChangeListener.
 */
package org.jvnet.substance.theme;

/** Told after the colour theme of the Substance look and feel changed. */
public interface ThemeChangeListener {
	void themeChanged();
}
