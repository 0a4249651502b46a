/*
 * Replacement of the docking library com.javadocking, written for this project from its callers.
 * The plain component factory: Swing labels and panes, icon buttons, headers with the icon, title and
 * actions of a dockable (first row only while not selected), and a grip for line docks.
 */
package com.javadocking.component;

import com.javadocking.dock.LeafDock;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Builds plain Swing parts for the docking code: labels, borderless icon buttons that take no
 * focus, split panes with continuous layout, and tabbed panes. Tab and minimize headers are both
 * DockableHeader rows, which rebuild to show every action row while selected and only the first
 * otherwise, and fire "selected" on each set. Dock headers are GripHeader panels of 8x8 that paint
 * dots along their long side.
 */
public class DefaultSwComponentFactory implements SwComponentFactory {

	public JLabel createJLabel() {
		return new JLabel();
	}

	public Component createIconButton(Action action) {
		JButton button = new JButton(action);
		button.setHideActionText(true);
		button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		return button;
	}

	public SelectableHeader createTabDockHeader(Dockable dockable, int position) {
		return new DockableHeader(this, dockable, position);
	}

	public DockHeader createDockHeader(LeafDock dock, int position) {
		return new GripHeader(position);
	}

	public SelectableHeader createMinimizeHeader(Dockable dockable, int position) {
		return new DockableHeader(this, dockable, position);
	}

	public JSplitPane createJSplitPane() {
		JSplitPane splitPane = new JSplitPane();
		splitPane.setContinuousLayout(true);
		return splitPane;
	}

	public JTabbedPane createJTabbedPane() {
		return new JTabbedPane();
	}

	/** Icon, title and action buttons of a dockable in a row. */
	static class DockableHeader extends JPanel implements SelectableHeader {
		private static final long serialVersionUID = 1L;
		private final SwComponentFactory factory;
		private final Dockable dockable;
		private final PropertyChangeSupport support = new PropertyChangeSupport(this);
		private int position;
		private boolean selected;

		DockableHeader(SwComponentFactory factory, Dockable dockable, int position) {
			this.factory = factory;
			this.dockable = dockable;
			this.position = position;
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			build();
		}

		private void build() {
			removeAll();
			JLabel title = factory.createJLabel();
			title.setIcon(dockable.getIcon());
			title.setText(dockable.getTitle());
			add(title);
			add(Box.createHorizontalStrut(6));
			Action[][] actions = dockable.getActions();
			for (int i = 0; actions != null && i < (selected ? actions.length : Math.min(1, actions.length)); i++)
				for (int j = 0; actions[i] != null && j < actions[i].length; j++)
					add(factory.createIconButton(actions[i][j]));
			revalidate();
			repaint();
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			boolean old = this.selected;
			this.selected = selected;
			if (old != selected)
				build();
			support.firePropertyChange("selected", old, selected);
		}

		public void addPropertyChangeListener(PropertyChangeListener listener) {
			super.addPropertyChangeListener(listener);
			if (support != null)
				support.addPropertyChangeListener(listener);
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			super.removePropertyChangeListener(listener);
			if (support != null)
				support.removePropertyChangeListener(listener);
		}
	}

	/** Two dotted lines across the start of a line dock. */
	static class GripHeader extends JPanel implements DockHeader {
		private static final long serialVersionUID = 1L;
		private int position;

		GripHeader(int position) {
			this.position = position;
			setOpaque(false);
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
			revalidate();
		}

		public Dimension getPreferredSize() {
			return new Dimension(8, 8);
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(getForeground());
			boolean across = position == Position.LEFT || position == Position.RIGHT;
			int length = across ? getHeight() : getWidth();
			for (int i = 2; i < length - 2; i += 3)
				for (int k = 2; k <= 5; k += 3)
					if (across)
						g.fillRect(k, i, 1, 1);
					else
						g.fillRect(i, k, 1, 1);
		}
	}
}
