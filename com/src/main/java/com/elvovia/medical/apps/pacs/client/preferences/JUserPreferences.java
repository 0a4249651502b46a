/*
 * Modal preferences dialog owned by the imaging viewer, sized 300 by 500 and centred over the
 * current image panel when there is one. The constructor builds a themed panel and then a tab pane
 * holding the MPR page; createPanel must run before createTabs because the tabs are added to the
 * panel it creates.
 */
package com.elvovia.medical.apps.pacs.client.preferences;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class JUserPreferences extends JDialog {
	private static final long serialVersionUID = 2274074706601396825L;
	
	JPanel panel;
	
	public JUserPreferences(JImagingViewer imagingViewer) {
		super(imagingViewer, true);
		
		setTitle(StringDictionary.getInstance().getString("Dialog.UserPreferences.title"));

		createComponents(imagingViewer.getTheme());
		// setSize comes first because the centring reads getWidth and getHeight; e.g. an 800 by
		// 600 panel at screen (100, 50) puts the dialog at (100 + 250, 50 + 50) = (350, 100). A
		// panel smaller than the dialog gives a negative offset, so the dialog overhangs it.
		setSize(300, 500);
		
		JImageViewPanel currentViewPanel = imagingViewer.getCurrentImageViewPanel();
		if (currentViewPanel != null) {
			Point panelOrigin = new Point(0, 0);
			SwingUtilities.convertPointToScreen(panelOrigin, currentViewPanel);
			setLocation
			(
				panelOrigin.x + (currentViewPanel.getWidth() - getWidth()) / 2, 
				panelOrigin.y + (currentViewPanel.getHeight() - getHeight()) / 2
			);
		}
	}
	
	protected void createComponents(UITheme theme) {
		createPanel(theme);
		createTabs(theme);
	}

	protected void createPanel(UITheme theme) {
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		theme.getStyle(1, "infoview.container.panel").apply(panel); //$NON-NLS-1$
		
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		panel.setOpaque(true);
		
		Color bkColor = theme.getStyle(1, "infoview.actions.button").getBackground();
		panel.setBackground(bkColor);
		setBackground(bkColor);
		
		add(panel);
	}
	
	protected void createTabs(UITheme theme) {
		JTabbedPane tabs = theme.createTabbedPane(new Insets(2, 2, 2, 2));
		
		MprPreferencesPage mprPreferencesPage = new MprPreferencesPage(theme);
		tabs.add("MPR", mprPreferencesPage);
		
		panel.add(tabs, BorderLayout.CENTER);
	}
}
