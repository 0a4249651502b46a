/*
 * Ribbon button that pastes the viewer's annotation clipboard into the viewer. The work goes
 * through viewer.runTask with a ClientTask whose run step is empty and whose refreshViews step
 * does the paste. The button is enabled only when content is selected and the clipboard holds
 * something.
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

public class ActionPasteAnnotations extends AbstractRibbonActionModel{

	JImagingViewer viewer;
	
	public static final String NAME = "Imaging.Tools.PasteAnnotations";

	public ActionPasteAnnotations(UITheme theme, JImagingViewer viewer) {
		super(theme, NAME, NAME);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent event) {
		viewer.runTask(viewer, new ClientTask() {

			public void run(ClientTaskExecutionContext executionContext)
			throws NoahException {

			}

			public void refreshViews(ClientTaskExecutionContext executionContext) {
				// No refreshRibbons call follows the paste, unlike copy and cut.
				viewer.getAnnotationClipboard().paste(viewer);
			}
		});
	}

	public boolean isToggle() {
		return false;
	}

	/**
	 * All three conditions must hold: a dockable is given, the content selection is non-empty and
	 * the clipboard is non-empty. For example, with two views selected but nothing copied yet, the
	 * button stays disabled.
	 */
	public boolean isEnabled(Dockable dockable) {
		if (dockable != null) {
			boolean clipboardEmpty = viewer.getAnnotationClipboard().isEmpty();
			return !viewer.getContentSelection().isEmpty() && !clipboardEmpty;
		} else {
			return false;
		}
	}

}
