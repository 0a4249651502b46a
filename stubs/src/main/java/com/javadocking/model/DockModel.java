/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The docking model: the root docks, which are the drop targets, and the visualizers.
 */
package com.javadocking.model;

import com.javadocking.dock.Dock;

import java.util.List;

public interface DockModel {
	List<Dock> getRootDocks();

	List<Object> getVisualizers();
}
