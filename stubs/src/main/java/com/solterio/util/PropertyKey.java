// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util;

import java.util.concurrent.ConcurrentHashMap;

/** A named property key; one instance per name, so keys compare by identity. */
public final class PropertyKey {
	private static final ConcurrentHashMap<String, PropertyKey> KEYS = new ConcurrentHashMap<>();
	private final String name;

	private PropertyKey(String name) { this.name = name; }
	public static PropertyKey getKey(String name) { return KEYS.computeIfAbsent(name, PropertyKey::new); }
	public String getName() { return name; }
	@Override
	public String toString() { return name; }
}
