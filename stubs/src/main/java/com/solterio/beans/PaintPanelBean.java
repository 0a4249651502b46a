// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

/** A panel filled with a paint (a gradient, say) instead of its background colour. */
public class PaintPanelBean extends JPanel {
	private static final long serialVersionUID = 1L;
	private Paint backgroundPaint;

	public void setBackgroundPaint(Paint p) {
		backgroundPaint = p;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (backgroundPaint == null) {
			super.paintComponent(g);
			return;
		}
		((Graphics2D) g).setPaint(backgroundPaint);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
