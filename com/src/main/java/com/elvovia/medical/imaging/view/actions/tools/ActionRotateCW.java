/*
 * Ribbon button that rotates every selected view's series transformation with rotate(true), the
 * counterpart of the counter-clockwise action that passes false. The transformation is rotated
 * before the attributes are applied to the current image, so the image picks up the new state;
 * then the view model is refreshed and a TRANSFORM image-changed event is fired.
 */
package com.elvovia.medical.imaging.view.actions.tools;

import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ActionRotateCW extends AbstractRibbonActionModel {
	public final static String NAME="Imaging.Tools.RotateCW";
	protected JImagingViewer viewer;

	public ActionRotateCW(UITheme theme, JImagingViewer viewer) {
		this(theme, viewer, NAME);
	}

	/**
	 * Lets a subclass reuse this rotation under its own action name.
	 */
	protected ActionRotateCW(UITheme theme, JImagingViewer viewer, String name){
		super(theme, name, name);
		this.viewer = viewer;
	}

	public void actionPerformed(ActionEvent e) {
		ContentSelectionModel csm = viewer.getContentSelection();
		if (csm.getSelectionSize()!=0){
			for (JImageView view : csm.getViewSelection()){
				ImageSeries series=view.getSeries();
				if (series==null) continue;
				series.getAttributes().getTransformation().rotate(true);
				series.getAttributes().applyTo(view.getCurrentImage());
				view.refreshModel(true);
				view.getViewer().fireCurrentImageChanged(this, view,CurrentImageChangedListener.TRANSFORM);
			}
		}
	}

	/**
	 * Enabled whenever the content selection is non-empty, whatever dockable is focused.
	 */
	public boolean isEnabled(Dockable dockable) {
		return viewer.getContentSelection().getSelectionSize()!=0;
	}

}
