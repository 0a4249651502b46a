/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dragger factory with one painter for all drags.
 */
package com.javadocking.drag;

import com.javadocking.drag.painter.DockableDragPainter;

public class StaticDraggerFactory implements DraggerFactory {
	private final DockableDragPainter painter;

	public StaticDraggerFactory(DockableDragPainter painter) {
		this.painter = painter;
	}

	public DockableDragPainter getDockableDragPainter() {
		return painter;
	}
}
