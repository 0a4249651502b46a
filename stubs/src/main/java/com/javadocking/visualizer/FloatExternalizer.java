/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * Externalizes dockables into windows of the owner, each with the header of its dockable. Closing
 * such a window restores the dockable.
 */
package com.javadocking.visualizer;

import com.javadocking.DockingManager;
import com.javadocking.component.SelectableHeader;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Opens one dialog per dockable ID, with a selected header above the content, sized at least 200
 * by 150 plus 24; closing it asks for a restore, and removal empties and disposes it.
 */
public class FloatExternalizer implements Externalizer {
	private final Window owner;
	private final Map<String, JDialog> windows = new HashMap<>();

	public FloatExternalizer(Window owner) {
		this.owner = owner;
	}

	public int getState() {
		return DockableState.EXTERNALIZED;
	}

	public boolean covers(Component dock) {
		return SwingUtilities.getWindowAncestor(dock) == owner;
	}

	public void visualizeDockable(Dockable dockable) {
		Component content = dockable.getContent();
		Dimension size = content.getWidth() > 0 ? content.getSize() : content.getPreferredSize();
		JDialog window = new JDialog(owner, dockable.getTitle());
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				DockingManager.changeState(dockable, DockableState.NORMAL);
			}
		});
		SelectableHeader header = DockingManager.getComponentFactory().createTabDockHeader(dockable, Position.TOP);
		header.setSelected(true);
		window.add((Component) header, BorderLayout.NORTH);
		window.add(content, BorderLayout.CENTER);
		window.setSize(Math.max(size.width, 200), Math.max(size.height, 150) + 24);
		window.setLocationRelativeTo(owner);
		windows.put(dockable.getID(), window);
		window.setVisible(true);
	}

	public void removeVisualizedDockable(Dockable dockable) {
		JDialog window = windows.remove(dockable.getID());
		if (window != null) {
			window.getContentPane().removeAll();
			window.dispose();
		}
	}
}
