// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.category;

/** Something that belongs to categories, by their ids. */
public interface Categorizable {
	Object[] getCategoryIDs();
}
