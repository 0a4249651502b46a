/*
 * Ribbon button that replaces annotations from the viewer's annotation clipboard by running a
 * client task through the viewer.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahException;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ActionReplaceAnnotations extends AbstractRibbonActionModel {

	public final static String NAME="Imaging.Tools.ReplaceAnnotations";
	JImagingViewer viewer;

	public ActionReplaceAnnotations(UITheme theme, JImagingViewer viewer) {
		super(theme, NAME, NAME);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e) {
		// The task's run step is empty and all the work is in refreshViews, where the clipboard
		// replace is called with the viewer.
		viewer.runTask(viewer, new ClientTask() {
			public void run(ClientTaskExecutionContext context)
					throws NoahException {
			}

			public void refreshViews(ClientTaskExecutionContext context) {
				viewer.getAnnotationClipboard().replace(viewer);
			}

		});
	}

	public boolean isToggle() {
		return false;
	}

	/**
	 * Enabled only when a dockable is given and the viewer's content selection is not empty; the
	 * dockable's type is not checked.
	 */
	public boolean isEnabled(Dockable dockable) {
		if (dockable != null)
			return viewer.getContentSelection().isEmpty() ? false : true;
		else
			return false;
	}
}
