/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A dock model with owner windows, each with a float dock, root docks and visualizers under keys. An
 * owner is removed together with them. The workspace file name is not read or written by this
 * replacement.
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
	private final Map<Window, FloatDock> floatDocks = new LinkedHashMap<>();
	private final Map<String, Dock> rootDocks = new LinkedHashMap<>();
	private final Map<String, Object> visualizers = new LinkedHashMap<>();
	/** The owner each root dock and visualizer was added with, under its key. */
	private final Map<String, Window> rootDockOwners = new HashMap<>();
	private final Map<String, Window> visualizerOwners = new HashMap<>();

	public FloatDockModel(String sourceName) {
	}

	public void addOwner(String ownerId, Window owner) {
		getFloatDock(owner);
	}

	/** Drops the owner with its float dock and the root docks and visualizers added with it. */
	public void removeOwner(Window owner) {
		floatDocks.remove(owner);
		rootDocks.keySet().removeIf(key -> rootDockOwners.get(key) == owner);
		rootDockOwners.values().removeIf(o -> o == owner);
		visualizers.keySet().removeIf(key -> visualizerOwners.get(key) == owner);
		visualizerOwners.values().removeIf(o -> o == owner);
	}

	public int getOwnerCount() {
		return floatDocks.size();
	}

	/** The owners in the order they were added. */
	public Window getOwner(int index) {
		return new ArrayList<>(floatDocks.keySet()).get(index);
	}

	public FloatDock getFloatDock(Window owner) {
		return floatDocks.computeIfAbsent(owner, w -> new FloatDock());
	}

	public void addRootDock(String key, Dock dock, Window owner) {
		rootDocks.put(key, dock);
		rootDockOwners.put(key, owner);
	}

	public void addVisualizer(String key, Object visualizer, Window owner) {
		visualizers.put(key, visualizer);
		visualizerOwners.put(key, owner);
	}

	public List<Dock> getRootDocks() {
		return new ArrayList<>(rootDocks.values());
	}

	public List<Object> getVisualizers() {
		return new ArrayList<>(visualizers.values());
	}
}
