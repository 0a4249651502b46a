/*
 * Builds the dock's state actions, but swaps in a close action that first asks the owning imaging
 * viewer whether the dockable may close. Every other state falls through to the default library
 * factory. The close action runs the library's own close only when the viewer's onCloseDockable
 * returns true.
 */
package com.elvovia.medical.imaging.view.dock;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.dockable.action.DefaultDockableStateActionFactory;
import com.javadocking.dockable.action.DockableStateAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class QueryStateActionFactory extends DefaultDockableStateActionFactory {
	
	JImagingViewer viewer;
	
	public QueryStateActionFactory(JImagingViewer viewer) {
		this.viewer = viewer;
	}
	
    public DockableStateAction createDockableStateAction(Dockable dockable, int state) {
        DockableStateAction action = null;
        // State 2 is the closed state.
        if (state == DockableState.CLOSED) {

            Icon icon = null;
            // The enabled close icon is used only when the CLOSED bit is set in the dockable's
            // possible states; otherwise the disabled icon is shown, yet a CloseStateAction is
            // still built.
            if ((dockable.getPossibleStates() & DockableState.CLOSED) != 0) {
                icon = new ImageIcon(
                        getClass().getResource("/com/javadocking/resources/images/close12.gif"));
            }
            else {
                icon = new ImageIcon(
                        getClass().getResource("/com/javadocking/resources/images/closeDisabled12.gif"));
            }

            action = new CloseStateAction(dockable, icon);
        } else {
            action = super.createDockableStateAction(dockable, state);
        }

        return action;
    }

    /**
     * Action to close a dockable, if the viewer allows it.
     */
    public class CloseStateAction extends DockableStateAction {
        private static final long serialVersionUID = -2259495656802750863L;

        public CloseStateAction(Dockable dockable, Icon icon) {
            super(dockable, DockableState.CLOSED, "Close", icon);
        }

        public void actionPerformed(ActionEvent e) {
            // Vetoes the close unless the viewer agrees; the inner class reads the factory's
            // viewer field, so that viewer must be set when the action fires.
            if (viewer.onCloseDockable(getDockable())) {
            	super.actionPerformed(e);
            }
        }
    }
}
