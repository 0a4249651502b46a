/*
 * Ribbon toggle for zoom mode: its constructor registers a new ZoomModeHandler with the viewer,
 * and each action event makes the handler named for zoom current.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.ZoomModeHandler;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
class ActionZoomMode extends AbstractRibbonActionModel {

	JImagingViewer viewer;

	public ActionZoomMode(UITheme theme, JImagingViewer viewer) {
		super(
				theme, 
				"Imaging.Tools.Zoom",
				"Imaging.Tools.Zoom");
		this.viewer = viewer;
		// Registration happens in the constructor, so every new instance hands the viewer a fresh
		// ZoomModeHandler before any event arrives.
		this.viewer.registerModeHandler(new ZoomModeHandler());
	}

	public void actionPerformed(ActionEvent e) {
		// The toggle state is not read here; every event sets the zoom handler, whether the toggle
		// is switching on or off.
		viewer.setCurrentProcessingModeHandler("Imaging.Tools.Zoom");
	}

	public boolean isToggle() {
		return true;
	}

	public boolean isEnabled(Dockable dockable) {
		if (dockable != null)
			return dockable instanceof JImageViewPanel;
		else
			return false;
	}
}
