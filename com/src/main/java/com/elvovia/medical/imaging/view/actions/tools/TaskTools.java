/*
 * Builds the imaging tools ribbon: it registers the annotation and selection mode handlers with
 * the viewer, then creates each tool action and adds it under one tab in three groups, basic
 * viewing modes, measurement and annotation editing, and image transformations. Every action gets
 * the same theme and viewer. The selection and annotation toggles only look their handlers up when
 * triggered, whereas the zoom action registers its own handler as it is constructed.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.mode.AnnotationModeHandler;
import com.elvovia.medical.imaging.view.mode.SelectionModeHandler;
import com.elvovia.noah.client.rich.theme.UITheme;

@SuppressWarnings("serial")
public class TaskTools {

	public static void create(UITheme theme, JImagingViewer viewer) {
		// Both handlers are built with null arguments; the polygon annotation toggle later sets
		// the annotation class on the annotation handler when switched on.
		viewer.registerModeHandler(new AnnotationModeHandler(null));
		viewer.registerModeHandler(new SelectionModeHandler(null));
		// The tab stays fixed while the group is reassigned before each block, so each addAction
		// call files its action under the group current at that point.
		String tab = "Imaging.Tools";
		String group = "Imaging.Tools.Basic";
		viewer.addAction(tab, true, group, false, new ActionSelectionMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionContrastMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionZoomMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionPanMode(theme, viewer));
		group = "Imaging.Tools.Measure";
		viewer.addAction(tab, true, group, false, new ActionDistanceAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionAngleAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionPolygonAreaAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionOvalAreaAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionArrowAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionEraserAnnotationMode(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionSelectAllAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionEraseAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionDublicateAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionCopyAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionCutAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionPasteAnnotations(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionReplaceAnnotations(theme, viewer));
		group = "Imaging.Tools.Transformations";
		viewer.addAction(tab, true, group, false, new ActionInvert(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionRotateCW(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionRotateCCW(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionFlipHorizontal(theme, viewer));
		viewer.addAction(tab, true, group, false, new ActionFlipVertical(theme, viewer));
	}
}
