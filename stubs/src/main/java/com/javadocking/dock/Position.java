/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A position in a dock. In tab and line docks it is the 0-based index of the dockable or child dock;
 * in split and border docks it is one of LEFT, RIGHT, TOP and BOTTOM.
 */
package com.javadocking.dock;

public class Position {
	public static final int CENTER = 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int TOP = 3;
	public static final int BOTTOM = 4;

	private final int index;

	public Position(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/** The index clamped to 0..size, for inserting into a list of that size. */
	int in(int size) {
		return Math.max(0, Math.min(index, size));
	}
}
