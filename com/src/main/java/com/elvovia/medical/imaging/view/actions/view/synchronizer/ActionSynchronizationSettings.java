/*
 * Ribbon action that opens the synchronization settings, reaching the manager through the viewer
 * when it fires. It is enabled only for image view panels.
 */
package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionSynchronizationSettings extends AbstractRibbonActionModel
{

	JImagingViewer viewer;
	SynchronizationManager manager;
	
	public ActionSynchronizationSettings(UITheme theme, JImagingViewer viewer, SynchronizationManager manager)
	{
		super(theme, "Imaging.View.Synchronizer", "Imaging.View.Synchronizer");
		this.viewer = viewer;
        this.manager = manager;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		viewer.getSynchronizationManager().openSyncSettings();
	}

	/**
	 * A null dockable, or one of any other type, leaves the action disabled.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		if (dockable != null)
			return (dockable instanceof JImageViewPanel);
		
		return false;
	}

}
