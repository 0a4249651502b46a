/*
 * Replacement, written for this project, of org.jvnet.substance.utils.SubstanceCoreUtilities (the part the
 * project uses).
 */
package org.jvnet.substance.utils;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.jvnet.substance.utils.SubstanceConstants.TabContentPaneBorderKind;

public class SubstanceCoreUtilities {
	private static final String TABBED_PANE_CONTENT_BORDER_KIND = "substancelaf.tabbedPaneContentBorderKind";

	/** The pane's own setting, else the UIManager's, else SINGLE_PLACEMENT. */
	public static TabContentPaneBorderKind getContentBorderKind(JTabbedPane pane) {
		Object kind = pane.getClientProperty(TABBED_PANE_CONTENT_BORDER_KIND);
		if (!(kind instanceof TabContentPaneBorderKind))
			kind = UIManager.get(TABBED_PANE_CONTENT_BORDER_KIND);
		return kind instanceof TabContentPaneBorderKind ? (TabContentPaneBorderKind) kind : TabContentPaneBorderKind.SINGLE_PLACEMENT;
	}
}
