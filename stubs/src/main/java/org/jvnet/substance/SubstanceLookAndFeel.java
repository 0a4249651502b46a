/*
 * Replacement, written for this project, of the Substance look and feel
 * (org.jvnet.substance.SubstanceLookAndFeel): a look and feel over Metal that tells registered listeners when
 * one Substance skin replaces another.
 */
package org.jvnet.substance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jvnet.substance.skin.SkinChangeListener;
import org.jvnet.substance.theme.ThemeChangeListener;

public class SubstanceLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;
	private static final List<SkinChangeListener> skinListeners = new CopyOnWriteArrayList<>();
	private static final List<ThemeChangeListener> themeListeners = new CopyOnWriteArrayList<>();

	static {
		// A skin switch installs another Substance look and feel; it brings its own colour theme too.
		UIManager.addPropertyChangeListener(e -> {
			if ("lookAndFeel".equals(e.getPropertyName()) && e.getOldValue() instanceof SubstanceLookAndFeel
					&& e.getNewValue() instanceof SubstanceLookAndFeel && e.getOldValue().getClass() != e.getNewValue().getClass()) {
				skinListeners.forEach(SkinChangeListener::skinChanged);
				themeListeners.forEach(ThemeChangeListener::themeChanged);
			}
		});
	}

	public static void registerSkinChangeListener(SkinChangeListener listener) {
		skinListeners.add(listener);
	}

	public static void registerThemeChangeListener(ThemeChangeListener listener) {
		themeListeners.add(listener);
	}

	@Override
	public String getName() {
		return "Substance";
	}

	@Override
	public String getID() {
		return "Substance";
	}

	@Override
	public String getDescription() {
		return "Substance look and feel over Metal";
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		table.put("TabbedPaneUI", SubstanceTabbedPaneUI.class.getName());
	}
}
