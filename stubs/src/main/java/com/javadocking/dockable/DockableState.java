/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The dockable states as bit flags, and the state lists that header actions are made for.
 */
package com.javadocking.dockable;

public class DockableState {
	public static final int NORMAL = 1;
	public static final int CLOSED = 2;
	public static final int MAXIMIZED = 4;
	public static final int MINIMIZED = 8;
	public static final int EXTERNALIZED = 16;

	private DockableState() {
	}

	/** Close comes first, so that it is the first row of actions; restore comes last. */
	public static int[] statesAll() {
		return new int[] { CLOSED, EXTERNALIZED, MAXIMIZED, MINIMIZED, NORMAL };
	}

	public static int[] statesAllExceptClosed() {
		return new int[] { EXTERNALIZED, MAXIMIZED, MINIMIZED, NORMAL };
	}
}
