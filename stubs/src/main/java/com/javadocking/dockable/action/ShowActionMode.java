/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Which header actions a header shows: all rows, or only the first row.
 */
package com.javadocking.dockable.action;

public final class ShowActionMode {
	public static final ShowActionMode ALL_ACTIONS = new ShowActionMode();
	public static final ShowActionMode FIRST_ROW_ACTIONS = new ShowActionMode();

	private ShowActionMode() {
	}
}
