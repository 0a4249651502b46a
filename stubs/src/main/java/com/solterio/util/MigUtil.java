// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util;

import java.util.Objects;

/** Small helpers. */
public final class MigUtil {
	/** Version of this replacement's component API, in the form the callers check (6.0.0 = 600). */
	public static final int COMPONENT_VERSION = 600;

	private MigUtil() { }

	/** Null-safe equals. */
	public static boolean equals(Object a, Object b) { return Objects.equals(a, b); }

	/** True only for Boolean.TRUE; null and any other value read as false. */
	public static boolean isTrue(Object o) { return Boolean.TRUE.equals(o); }

	/** Checks that the components are at least the version the caller was written for. */
	public static void checkComponentVersion(int needed) {
		if (needed > COMPONENT_VERSION)
			throw new IllegalStateException("Calendar components version " + COMPONENT_VERSION + " is older than the needed " + needed);
	}
}
