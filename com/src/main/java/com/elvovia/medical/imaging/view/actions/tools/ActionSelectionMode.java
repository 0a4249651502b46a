/*
 * Ribbon toggle that makes the selection mode handler, looked up by its tool name, current while
 * switched on, and clears the current handler when switched off.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
class ActionSelectionMode extends AbstractRibbonActionModel {

	JImagingViewer viewer;

	public ActionSelectionMode(UITheme theme, JImagingViewer viewer) {
		super(
				theme,
				"Imaging.Tools.Selection",
				"Imaging.Tools.Selection");
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e) {
		// The toggle state read from the event picks between setting the selection handler and
		// clearing it with null.
		if (isSelected(e))
			viewer.setCurrentProcessingModeHandler("Imaging.Tools.Selection");
		else 
			viewer.setCurrentProcessingModeHandler(null);
	}

	public boolean isToggle() {
		return true;
	}

	/**
	 * Enabled only for an image view panel; a null dockable gives false.
	 */
	public boolean isEnabled(Dockable dockable) {
		if (dockable != null)
			return dockable instanceof JImageViewPanel;
		else
			return false;
	}
}
