/*
 * Supplies the docking library with components styled from the viewer's theme and ties tab
 * selection to the viewer's current view. Tab headers are ActivatingDockableHeader instances.
 * Every tabbed pane created here registers this factory as both change and mouse listener. Either
 * event makes updateCurrentView pass the selected tab's view to the viewer, and the headers read
 * that current view when painting to bold the active title.
 */
package com.elvovia.medical.imaging.view.dock;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.component.DefaultSwComponentFactory;
import com.javadocking.component.DockHeader;
import com.javadocking.component.SelectableHeader;
import com.javadocking.dock.LeafDock;
import com.javadocking.dockable.Dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DockingComponentFactory extends DefaultSwComponentFactory implements ChangeListener, MouseListener {

	/**
	 * Source of the theme for every styled component and receiver of current-view changes.
	 */
	JImagingViewer viewer;

	public DockingComponentFactory(JImagingViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public JLabel createJLabel() {

		// Because the preferred size is fixed, a label made here reports 64 by 8 whatever text it
		// is later given.
		JLabel label = new JLabel();
		label.setMinimumSize(new Dimension(16, 8));
		label.setPreferredSize(new Dimension(64, 8));
		return label;
	}

	@Override
	public Component createIconButton(Action action) {
		return new HeaderIconButton(action);
	}

	@Override
	public SelectableHeader createTabDockHeader(Dockable dockable, int position) {
		SelectableHeader header = new ActivatingDockableHeader(dockable, position);
		header.setPosition(position);
		return header;
	}

	@Override
	public DockHeader createDockHeader(LeafDock leafDock, int position) {
		DockHeader header = super.createDockHeader(leafDock, position);

		((JComponent) header).setOpaque(true);
		// The header background follows the theme style for action buttons; opacity is turned on
		// first so that the background is actually painted.
		Color bgColor = viewer.getTheme().getStyle(1, "infoview.actions.button").getBackground();

		((JComponent) header).setBackground(bgColor);

		return header;
	}

	@Override
	public SelectableHeader createMinimizeHeader(Dockable dockable, int dockablePosition) {
		return new ActivatingMinimizeHeader(dockable, dockablePosition);
	}

	@Override
	public JSplitPane createJSplitPane() {
		JSplitPane splitPane = viewer.getTheme().createSplitPane();
		splitPane.setBorder(null);
		splitPane.setDividerSize(4);
		return splitPane;
	}

	@Override
	public JTabbedPane createJTabbedPane() {
		JTabbedPane tabbedPane = viewer.getTheme().createTabbedPane(new Insets(0, 0, 0, 0));
		tabbedPane.setOpaque(true);
		tabbedPane.setBackground(UITheme.getColorScheme().getDarkerColor(1, 3));

		viewer.getTheme().applyFlatStyle(tabbedPane);

		tabbedPane.addChangeListener(this);
		tabbedPane.addMouseListener(this);
		return tabbedPane;
	}

	/**
	 * A selected tab may hold a JPanel wrapper, in which case the wrapper's first child is checked
	 * instead. Anything that is not a JDockableView, including no selection at all, leaves the
	 * current view unchanged.
	 */
	protected void updateCurrentView(JTabbedPane tabbedPane) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof JPanel)
			comp = ((JPanel) comp).getComponent(0);

		if (comp != null && JDockableView.class.isAssignableFrom(comp.getClass()))
			viewer.setCurrentView((JDockableView) comp);
	}

	@Override
	public void stateChanged(ChangeEvent evt) {
		JTabbedPane tabbedPane = (JTabbedPane) evt.getSource();
		updateCurrentView(tabbedPane);
	}

	/**
	 * A click on the already selected tab fires no change event, so a click inside any tab's
	 * bounds re-asserts the selected tab's view. The clicked index is not used itself; it only
	 * decides whether a tab was hit.
	 */
	@Override
	public void mouseClicked(MouseEvent evt) {
		JTabbedPane tabbedPane = (JTabbedPane) evt.getSource();
		int tabCount = tabbedPane.getTabCount();

		for (int i = 0; i < tabCount; i++) {
			Rectangle tabBounds = tabbedPane.getUI().getTabBounds(tabbedPane, i);

			if (tabBounds.contains(evt.getX(), evt.getY())) {
				updateCurrentView(tabbedPane);
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
}
