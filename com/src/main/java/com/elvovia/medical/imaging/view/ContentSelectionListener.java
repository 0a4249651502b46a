package com.elvovia.medical.imaging.view;

import java.util.EventListener;

/**
 * The listener for the content selection model
 */
public interface ContentSelectionListener extends EventListener {
	
	/**
	 * Called after a selection change, in reverse order of registration.
	 */
	public void contentSelectionChanged(ContentSelectionModel csm);

}
