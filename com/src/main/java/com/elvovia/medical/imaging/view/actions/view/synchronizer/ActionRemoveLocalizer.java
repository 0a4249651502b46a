/*
 * Ribbon action that asks the synchronization manager to remove the localizer. It is enabled only
 * for image view panels, and its NAME constant is the key for both arguments of the superclass
 * constructor.
 */
package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

public class ActionRemoveLocalizer extends AbstractRibbonActionModel
{

	public static final String NAME = "Imaging.View.RemoveLocalizerSynchronizer";
	
	JImagingViewer viewer;
	SynchronizationManager manager;
	
	public ActionRemoveLocalizer(UITheme theme, JImagingViewer viewer, SynchronizationManager manager)
	{
		super(theme, NAME, NAME);
		this.viewer = viewer;
        this.manager = manager;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		manager.removeLocalizer();
	}

	/**
	 * Returns false for a null dockable and for anything that is not a JImageViewPanel.
	 */
	public boolean isEnabled(Dockable dockable)
	{
		if (dockable != null)
			return (dockable instanceof JImageViewPanel);
		
		return false;
	}

}
