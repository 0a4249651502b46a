package com.elvovia.medical.apps.pacs.client.pixels;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahException;

import java.awt.Component;

/**
 * View with no content of its own. Refresh events and actions are accepted and ignored.
 */
public class JPixelsGraphView extends JInfoView {
	private static final long serialVersionUID = -3743668574158435362L;

	/**
	 * dummy constructor, nothing to do here
	 */
	public JPixelsGraphView(InfoViewContainer viewContainer, InfoView view, int editMode) {
		super(viewContainer, view, editMode);
	}

	//dummy methods - nothing to do here
	public void updateView(RefreshEvent event) {}
	public void updateHeader(RefreshEvent event) {}
	
	@Override
	protected Component getLastFocusedComponent() {
		// Returning null leaves focus to the default component.
		return null; //default focus
	}
	
	@Override
	public void onAction(ActionElement actionElement) throws NoahException {
		//dummy method - nothing to do here
	}
}
