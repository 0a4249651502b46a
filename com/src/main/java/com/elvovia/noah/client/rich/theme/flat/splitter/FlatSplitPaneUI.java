/*
 * Gives a split pane no border and a divider with no border. The divider fills itself with the
 * pane's background and draws one line of the given colour along its centre, before the basic
 * divider paints.
 */
package com.elvovia.noah.client.rich.theme.flat.splitter;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane without borders whose divider is a single line of the given colour across its
 * middle.
 */
public class FlatSplitPaneUI extends BasicSplitPaneUI {
	Color lineColor;

	public FlatSplitPaneUI(Color lineColor) {
		this.lineColor = lineColor;
	}

	protected void installDefaults() {
		super.installDefaults();
		splitPane.setBorder(null);
	}

	public BasicSplitPaneDivider createDefaultDivider() {
		return new BasicSplitPaneDivider(this) {
			private static final long serialVersionUID = 5254325549216839049L;

			{
				setBorder(null);
			}

			public void paint(Graphics g) {
				g.setColor(splitPane.getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(lineColor);
				// Orientation 1 is JSplitPane.HORIZONTAL_SPLIT, panes side by side, so the line
				// runs vertically; a divider 5 pixels wide draws it at x 2.
				if (getOrientation() == 1)
					g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight() - 1);
				else
					g.drawLine(0, getHeight() / 2, getWidth() - 1, getHeight() / 2);
				super.paint(g);
			}
		};
	}
}
