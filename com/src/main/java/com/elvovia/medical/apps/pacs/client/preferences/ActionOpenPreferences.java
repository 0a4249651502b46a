/*
 * Ribbon action that opens the user preferences dialog over the imaging viewer and then persists
 * the preferences. actionPerformed defers the work to the Swing event queue, shows the dialog and
 * saves the shared UserPreferences instance once it closes.
 */
package com.elvovia.medical.apps.pacs.client.preferences;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.UserPreferences;
import com.elvovia.noah.common.NoahContext;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class ActionOpenPreferences extends AbstractRibbonActionModel {
	public static final String NAME = "Imaging.Patients.OpenPreferences"; //$NON-NLS-1$
	
	JImagingViewer viewer;
	
	public ActionOpenPreferences(UITheme theme, JImagingViewer imagingViewer) {
		super(theme, NAME, NAME);
		viewer = imagingViewer;
	}
	
	/**
	 * opens the user preferences dialog and saves the preferences once it is closed
	 */
	public void actionPerformed(ActionEvent ev) {
		final NoahContext noahContext = viewer.getClientContext();
		
		final JUserPreferences dialog = new JUserPreferences(viewer);
		
		SwingUtilities.invokeLater
		(
			new Runnable()
			{
				public void run()
				{
					// The dialog is modal, so setVisible blocks until it is closed and the save
					// sees the values edited in it; a failed save is only logged.
					dialog.setVisible(true);
					try {
						UserPreferences.save(UserPreferences.getInstance());
					} catch (Exception e) {
						noahContext.logException(e);
					}
				}
			}
		);
	}
}
