// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.filter;

import java.io.Serializable;

/** Accepts or rejects objects. */
public interface Filter extends Serializable {
	boolean accept(Object o);

	String getName();
}
