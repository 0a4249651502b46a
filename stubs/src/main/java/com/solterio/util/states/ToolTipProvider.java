// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.states;

import java.awt.event.MouseEvent;

import javax.swing.JToolTip;

/** Fills the tooltip of a date area for what is under the mouse (an activity view, or null). */
public interface ToolTipProvider {
	/** Sets up the tooltip; 0 shows none. */
	int configureToolTip(JToolTip toolTip, MouseEvent e, Object target);

	/** How far below the mouse the tooltip shows. */
	int getPostitionAdjustY();
}
