package com.elvovia.medical.imaging.view.dock;

import com.javadocking.dockable.Dockable;

/**
 * Header of a minimized view in the minimize bar; like the tab headers, its title turns bold while
 * the view is the viewer's current view.
 */
public class ActivatingMinimizeHeader extends ActivatingDockableHeader {
	private static final long serialVersionUID = 4377046398211436436L;

	public ActivatingMinimizeHeader(Dockable dockable, int position) {
		super(dockable, position);
	}
}
