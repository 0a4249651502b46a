/*
 * Themed panel that shows the MPR preferences as an editable property sheet. The sheet is added
 * with the * constraint of PercentLayout and bound through BeanBinder to the object from
 * MprPreferencesData.get, so edits in it are written into that preferences object.
 */
package com.elvovia.medical.apps.pacs.client.preferences;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.swing.LookAndFeelTweaks;
import com.l2fprod.common.swing.PercentLayout;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class MprPreferencesPage extends JPanel {
	private static final long serialVersionUID = 418356453738421361L;

	public MprPreferencesPage(UITheme theme) {
		setLayout(new PercentLayout(1, 0));
		theme.getStyle(1, "infoview.container.panel").apply(this); //$NON-NLS-1$
		setBorder(new EmptyBorder(4, 4, 4, 4));
		setOpaque(true);
		
		Color bkColor = theme.getStyle(1, "infoview.actions.button").getBackground();
		setBackground(bkColor);
		setBackground(bkColor);
		
		JTextArea infoLabel = new JTextArea();
		infoLabel.setText(""); //$NON-NLS-1$
		LookAndFeelTweaks.makeMultilineLabel(infoLabel);
		add(infoLabel);
		
		PropertySheetPanel props = new PropertySheetPanel(theme);
		props.setMode(1);
		props.setDescriptionVisible(true);
		props.setSortingCategories(true);
		props.setSortingProperties(true);
		props.setRestoreToggleStates(true);
		
		add(props, "*"); //$NON-NLS-1$
		
		// The binder fills the sheet from BeanBeanInfo's descriptors and the current values, and
		// its listener writes each edit back, reverting vetoed ones.
		new BeanBinder(MprPreferencesData.get(), props, new MprPreferencesData.BeanBeanInfo());
	}
}
