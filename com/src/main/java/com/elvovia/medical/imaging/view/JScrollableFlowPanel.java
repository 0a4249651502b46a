package com.elvovia.medical.imaging.view;

import com.elvovia.noah.client.rich.common.AdjustingFlowLayout;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Viewport view whose components flow left to right and wrap at the viewport width, so only a
 * vertical scroll bar is ever needed.
 */
public class JScrollableFlowPanel extends JPanel implements Scrollable {

	private static final long serialVersionUID = 3968121755064367815L;

	public JScrollableFlowPanel() {
		super(new AdjustingFlowLayout(AdjustingFlowLayout.LEADING, 5, 5));
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return visibleRect.height;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
