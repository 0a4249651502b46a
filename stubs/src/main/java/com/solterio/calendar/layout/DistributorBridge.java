// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.layout;

import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ListIterator;

/**
 * Distributes cells in a line with the project's own Distributor (this package, module layout).
 * That module is built after this one, so the Distributor is reached through method handles.
 */
public final class DistributorBridge {
	private static MethodHandle create, integers;

	private DistributorBridge() { }

	/**
	 * The rounded starts and lengths {start0, length0, start1, ...} of count cells in [start, start +
	 * size): of the fixed length when given (else sharing the line), with the gap between them and
	 * the margin at both ends (each may be null).
	 */
	public static int[] cells(float start, float size, AtRefNumber fixed, AtRefNumber gap, AtRefNumber margin, int count) {
		if (count <= 0)
			return new int[0];
		try {
			if (create == null) {
				Class<?> c = Class.forName("com.solterio.calendar.layout.Distributor");
				MethodHandles.Lookup l = MethodHandles.publicLookup();
				create = l.findConstructor(c, MethodType.methodType(void.class, float.class, float.class, AtRefNumber.class, AtRefNumber.class,
						AtRefNumber.class, AtRefNumber.class, AtRefNumber.class, int.class, boolean.class));
				integers = l.findVirtual(c, "getIntegerIterator", MethodType.methodType(ListIterator.class, int.class));
			}
			Object d = create.invoke(start, size, fixed, null, null, gap, margin, count, true);
			ListIterator<?> it = (ListIterator<?>) integers.invoke(d, 0);
			int[] out = new int[count * 2];
			for (int i = 0; i < out.length; i++)
				out[i] = (Integer) it.next();
			return out;
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException("The calendar layout Distributor is not available", t);
		}
	}
}
