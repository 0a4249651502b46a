/*
 * Action button whose label, tooltip and keyboard shortcut are read from the shared
 * StringDictionary using keys built from the action name. Each lookup tries
 * "Button.<name>.<suffix>", then "<name>.<suffix>", then "Button.<text after the last
 * dot>.<suffix>". Instance methods resolve the name with getName(parentView) and delegate to the
 * static versions; the tooltip gets the shortcut appended when one is defined.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.StringDictionary;

import javax.swing.KeyStroke;

public class ActionButtonSpec extends ActionControlSpec {
	private static final long serialVersionUID = -4883500377273664264L;
	boolean showLabel;
	boolean toggle;
	
	public ActionButtonSpec(String name, Class modelClass) {
		super(name, modelClass);
		this.showLabel = true;
	}
	
	/**
	 * Returns null when the label is hidden, so the button shows no text.
	 */
	public String getLabelText(InfoView parentView) {
		if (!this.showLabel) {
			return null;
		}
		return getLabelText(getName(parentView));
	}

	/**
	 * With no dictionary entry, a dotted name falls back to its key text, e.g. "order.save" tries
	 * "Button.save.label" last and returns that key itself if it is missing; a name without a dot
	 * returns the name unchanged.
	 */
	public static String getLabelText(final String actionName) {
		final StringDictionary dict = StringDictionary.getInstance();
		String key1="Button."+actionName+".label";	
		String key2=actionName+".label";
		String label = null;
		if (dict.stringExists(key1)) {
			label=dict.getString(key1);
		}
		else if (dict.stringExists(key2)) {
			label=dict.getString(key2);
		}
		else if (actionName.indexOf('.')>=0) {
			String shortName = actionName.substring(actionName.lastIndexOf('.')+1);
			key1="Button."+shortName+".label";
			if (dict.stringExists(key1)) {
				label=dict.getString(key1);
			}
		}
		else {
			label=actionName;
		}
		if (label==null) {
			label=key1;
		}
		return label;
	}
	
	public String getToolTipText(InfoView parentView) {
		return getToolTipText(getName(parentView));
	}
	
	/**
	 * Returns null when none of the three keys exist; for a name with no dot, lastIndexOf gives
	 * -1, so the short name equals the full name.
	 */
	public static String getToolTipText(final String actionName) {
		final StringDictionary dict = StringDictionary.getInstance();
		String key="Button."+actionName+".tooltip";
		if (!dict.stringExists(key)) {
			key=actionName+".tooltip";
			if (!dict.stringExists(key)) {
				String shortName = actionName.substring(actionName.lastIndexOf('.')+1);
				key="Button."+shortName+".tooltip";
				if (!dict.stringExists(key))
					return null;
			}
		}
		String text=dict.getString(key);
		
		KeyStroke shortcut = getShortcutKey(actionName);
		if (shortcut!=null) {
			String shortcutStr = shortcut.toString();
			// Strips key-event wording from KeyStroke.toString, e.g. a stroke printed as "ctrl
			// released S" becomes "ctrl S".
			shortcutStr = shortcutStr.replaceAll("released ", "").replaceAll("keyCode ", "").replaceAll("-P","").replaceAll("-R", "");
			if (shortcutStr.startsWith("Alt")) {
				shortcutStr = shortcutStr.replaceAll("Alt", "Alt ");
			}
			text+=" ("+shortcutStr+")";
		}
		
		return text;
	}
	
	public KeyStroke getShortcutKey(InfoView parentView) {
		return getShortcutKey(getName(parentView));
	}

	/**
	 * "*ESCAPE" and "*ENTER" map to the theme's keystrokes; other text is parsed by
	 * KeyStroke.getKeyStroke(String), which gives null for text it cannot parse.
	 */
	public static KeyStroke getShortcutKey(final String actionName) {
		final StringDictionary dict = StringDictionary.getInstance();
		String key1="Button."+actionName+".shortcut";
		String key2=actionName+".shortcut";
		String controlKey;
		if (dict.stringExists(key1)) {
			controlKey = dict.getString(key1);
		}
		else if (dict.stringExists(key2)) {
			controlKey = dict.getString(key2);
		}
		else {
			String shortName = actionName.substring(actionName.lastIndexOf('.')+1);
			key2="Button."+shortName+".shortcut";
			if (dict.stringExists(key2)) {
				controlKey = dict.getString(key2);
			}
			else {
				controlKey = null;
			}
		}
		KeyStroke shortcut = null;
		if (controlKey!=null) {
			if (controlKey.equals("*ESCAPE")) {
				shortcut = UITheme.getEscapeKeyStroke();
			}
			else if (controlKey.equals("*ENTER")) {
				shortcut = UITheme.getEnterKeyStroke();
			}
			else {
				shortcut = KeyStroke.getKeyStroke(controlKey);
				if (shortcut!=null) {
					// Rebuilds the parsed stroke with the same key and modifiers but set to fire
					// on key release.
					shortcut = KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut.getModifiers(), true);
				}
			}
		}
		return shortcut;
	}
	
	public boolean showLabel() {
		return this.showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isToggle() {
		return this.toggle;
	}

	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}
}
