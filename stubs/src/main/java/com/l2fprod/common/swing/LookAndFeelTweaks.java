/*
 * Replacement, written for this project, of com.l2fprod.common.swing.LookAndFeelTweaks (the part the project
 * uses).
 */
package com.l2fprod.common.swing;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class LookAndFeelTweaks {
	/** Makes the text component a read-only, wrapping text that looks like a label. */
	public static void makeMultilineLabel(JTextComponent area) {
		area.setEditable(false);
		area.setFocusable(false);
		area.setOpaque(false);
		area.setBorder(BorderFactory.createEmptyBorder());
		area.setFont(UIManager.getFont("Label.font"));
		if (area instanceof JTextArea) {
			((JTextArea) area).setLineWrap(true);
			((JTextArea) area).setWrapStyleWord(true);
		}
	}
}
