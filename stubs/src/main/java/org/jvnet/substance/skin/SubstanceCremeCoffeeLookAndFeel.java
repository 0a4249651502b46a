/*
 * Replacement, written for this project, of the Substance "creme coffee" skin
 * (org.jvnet.substance.skin.SubstanceCremeCoffeeLookAndFeel): the Metal-based look and feel in warm cream and
 * coffee colours.
 */
package org.jvnet.substance.skin;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

import org.jvnet.substance.SubstanceLookAndFeel;

public class SubstanceCremeCoffeeLookAndFeel extends SubstanceLookAndFeel {
	private static final long serialVersionUID = 1L;

	@Override
	protected void createDefaultTheme() {
		setCurrentTheme(new DefaultMetalTheme() {
			@Override public String getName() { return "Creme Coffee"; }
			@Override protected ColorUIResource getPrimary1() { return new ColorUIResource(0x8A6A4E); }
			@Override protected ColorUIResource getPrimary2() { return new ColorUIResource(0xC7A98A); }
			@Override protected ColorUIResource getPrimary3() { return new ColorUIResource(0xE8D7C1); }
			@Override protected ColorUIResource getSecondary1() { return new ColorUIResource(0x9B8B78); }
			@Override protected ColorUIResource getSecondary2() { return new ColorUIResource(0xD6CBBB); }
			@Override protected ColorUIResource getSecondary3() { return new ColorUIResource(0xF4EEE3); }
		});
	}
}
