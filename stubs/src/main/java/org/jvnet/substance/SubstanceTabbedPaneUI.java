/*
 * Replacement, written for this project, of org.jvnet.substance.SubstanceTabbedPaneUI: the tabbed-pane UI of the
 * Substance look and feel, here the basic one.
 */
package org.jvnet.substance;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class SubstanceTabbedPaneUI extends BasicTabbedPaneUI {
	public static ComponentUI createUI(JComponent c) {
		return new SubstanceTabbedPaneUI();
	}
}
