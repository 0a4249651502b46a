/*
 * Ribbon button that selects annotations from the viewer's running set and then refreshes the
 * viewer's ribbons with a null argument.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ActionSelectAllAnnotations extends AbstractRibbonActionModel {

	public final static String NAME = "Imaging.Tools.SelectAllAnnotations";
	/**
	 * Viewer whose annotation selection and ribbons this action works on.
	 */
	JImagingViewer viewer;

	public ActionSelectAllAnnotations(UITheme theme, JImagingViewer viewer) {
		super(theme, NAME, NAME);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e) {
		viewer.getAnnotationSelection().selectFromRunningSet(viewer);
		viewer.refreshRibbons(null);
	}

	public boolean isToggle() {
		return false;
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
