/*
 * Replacement, written for this project, of org.jvnet.substance.utils.SubstanceConstants (the part the project
 * uses).
 */
package org.jvnet.substance.utils;

public interface SubstanceConstants {
	/** How the content border of a tabbed pane is drawn: a single or a double line. */
	enum TabContentPaneBorderKind {
		SINGLE_PLACEMENT, DOUBLE_PLACEMENT, DOUBLE_FULL
	}
}
