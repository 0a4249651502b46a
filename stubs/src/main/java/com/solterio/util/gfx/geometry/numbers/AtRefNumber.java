// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry.numbers;

import java.io.Serializable;

/** A length or position that is worked out against a reference value (a size in pixels). */
public abstract class AtRefNumber implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract float getValue(float refValue);
}
