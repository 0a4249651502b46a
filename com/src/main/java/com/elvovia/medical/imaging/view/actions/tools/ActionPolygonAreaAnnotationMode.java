/*
 * Ribbon toggle that, when switched on, makes the viewer's annotation mode current and tells its
 * handler to create polygon area annotations; switching it off clears the current mode handler.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.model.annotations.PolygonAreaAnnotation;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.AnnotationModeHandler;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
class ActionPolygonAreaAnnotationMode extends AbstractRibbonActionModel {

	JImagingViewer viewer;

	public ActionPolygonAreaAnnotationMode(UITheme theme, JImagingViewer viewer) {
		super(theme, "Imaging.Tools.PolygonArea", "Imaging.Tools.PolygonArea");
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e) {
		if (isSelected(e)) {
			// The handler is made current before it is configured, and the cast assumes the
			// handler stored under this name is an AnnotationModeHandler.
			viewer.setCurrentProcessingModeHandler("imaging.AnnotationMode");
			((AnnotationModeHandler)viewer.getProcessingModeHandler("imaging.AnnotationMode"))
			.setAnnotationClass(PolygonAreaAnnotation.class,"Imaging.Tools.PolygonArea");
		}
		else {
			viewer.setCurrentProcessingModeHandler(null);
		}
	}

	public boolean isToggle() {
		return true;
	}

	/**
	 * Enabled only when the focused dockable is an image view panel; a null dockable gives false.
	 */
	public boolean isEnabled(Dockable dockable) {
		if (dockable != null)
			return dockable instanceof JImageViewPanel;
		else
			return false;
	}
}
