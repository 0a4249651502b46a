package com.elvovia.medical.imaging.view;

public interface CurrentImageChangedListener {

	/**
	 * Reason codes for the reason argument of currentImageChanged. NONE means no specific cause.
	 */
	int NONE 			= 0;
	int LOCATION 		= 1;
	int CONTRAST		= 2;
	int ZOOMPAN			= 3;
	int ANNOTATIONS		= 4;
	int SORTING			= 5;
	int SERIES			= 6;
	int TRANSFORM		= 7;
	int VISIBILITY		= 8;

	/**
	 * Notification that the currently selected image was switched.
	 * 
	 * @param source
	 * @param view
	 * @param reason		one of the update modes
	 */
	void currentImageChanged(Object source, JImageView view, int reason);
}
