/*
 * Ribbon action that hands the viewer's current selection to the synchronization manager under the
 * localizer synchronizer key, clears the selection through ActionSelectNone, then asks the manager
 * to refresh its sync settings. The action is enabled only while the given dockable is an image
 * view panel.
 */
package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.view.ActionSelectNone;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionAddLocalizerSet extends AbstractRibbonActionModel
{
	JImagingViewer viewer;
	SynchronizationManager manager;
	
	public ActionAddLocalizerSet(UITheme theme, JImagingViewer viewer, SynchronizationManager manager)
	{
		super(theme, "Imaging.View.AddLocalizerSynchronizer", "Imaging.View.AddLocalizerSynchronizer");
		this.viewer = viewer;
        this.manager = manager;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		manager.addCurrentSelection("Imaging.View.AddLocalizerSynchronizer", true);
		
		ActionSelectNone.execute(viewer);
		
		manager.refreshSyncSettings();
	}

	/**
	 * A null dockable, or any dockable that is not a JImageViewPanel, disables the action.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		if (dockable != null)
			return (dockable instanceof JImageViewPanel);
		
		return false;
	}

}
