/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dock model with owner windows, each with a float dock, root docks and visualizers under keys. The
 * workspace file name is not read or written by this replacement.
 */
package com.javadocking.model;

import com.javadocking.dock.Dock;
import com.javadocking.dock.FloatDock;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FloatDockModel implements DockModel {
	private final Map<Window, FloatDock> floatDocks = new HashMap<>();
	private final Map<String, Dock> rootDocks = new LinkedHashMap<>();
	private final Map<String, Object> visualizers = new LinkedHashMap<>();

	public FloatDockModel(String sourceName) {
	}

	public void addOwner(String ownerId, Window owner) {
		getFloatDock(owner);
	}

	public FloatDock getFloatDock(Window owner) {
		return floatDocks.computeIfAbsent(owner, w -> new FloatDock());
	}

	public void addRootDock(String key, Dock dock, Window owner) {
		rootDocks.put(key, dock);
	}

	public void addVisualizer(String key, Object visualizer, Window owner) {
		visualizers.put(key, visualizer);
	}

	public List<Dock> getRootDocks() {
		return new ArrayList<>(rootDocks.values());
	}

	public List<Object> getVisualizers() {
		return new ArrayList<>(visualizers.values());
	}
}
