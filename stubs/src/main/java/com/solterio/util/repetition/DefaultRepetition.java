// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.repetition;

import com.solterio.util.gfx.geometry.numbers.AtRefNumber;

/**
 * Which cells of a series a decoration is for: first, first + every, ... The two lengths (the
 * decoration's extent) are not needed by this replacement, where a decoration fills its cell.
 */
public class DefaultRepetition {
	private final int first, every;

	public DefaultRepetition(int first, int every, AtRefNumber unusedFrom, AtRefNumber unusedTo) {
		this.first = first;
		this.every = every;
	}

	public boolean matches(int index) { return index >= first && (every <= 0 ? index == first : (index - first) % every == 0); }
}
