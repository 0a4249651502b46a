/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The docking mode bits. A dockable is docked only where its modes include the mode of the dock.
 */
package com.javadocking.dock;

public final class DockingMode {
	public static final int TAB = 4;
	public static final int TOOL_BAR_HORIZONTAL = 2048;
	public static final int TOOL_BAR_VERTICAL = 4096;
	public static final int MINIMIZE_HORIZONTAL = 8192;
	public static final int MINIMIZE_VERTICAL = 16384;

	private DockingMode() {
	}
}
