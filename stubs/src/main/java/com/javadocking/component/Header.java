/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A header of a dockable or dock, placed at a Position (LEFT, RIGHT, TOP or BOTTOM).
 */
package com.javadocking.component;

import java.beans.PropertyChangeListener;

public interface Header {
	int getPosition();

	void setPosition(int position);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
