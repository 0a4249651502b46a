/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * A header that is selected while its dockable is the selected one of its dock.
 */
package com.javadocking.component;

public interface SelectableHeader extends Header {
	boolean isSelected();

	void setSelected(boolean selected);
}
