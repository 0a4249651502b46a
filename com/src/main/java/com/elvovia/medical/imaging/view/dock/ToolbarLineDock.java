package com.elvovia.medical.imaging.view.dock;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dock.CompositeLineDock;
import com.javadocking.dock.factory.DockFactory;

import java.awt.Color;

/**
 * Line of tool bar docks along one side of a ribbon, painted in the ribbon's button color.
 */
public class ToolbarLineDock extends CompositeLineDock {
	private static final long serialVersionUID = -1371902604342207571L;

	public ToolbarLineDock(UITheme theme, int orientation, boolean grid, DockFactory childDockFactory,
			int horizontalChildDockingMode, int verticalChildDockingMode) {
		super(orientation, grid, childDockFactory, horizontalChildDockingMode, verticalChildDockingMode);
	}

	public void setColor(Color color) {
		setOpaque(true);
		setBackground(color);
	}
}
