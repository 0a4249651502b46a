// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.header;

import com.solterio.calendar.datearea.DefaultDateArea;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

/** A header over a date area that its decorators paint for the area's grid rows. */
public class SubRowGridHeader extends JComponent {
	private static final long serialVersionUID = 1L;
	private final DefaultDateArea area;
	private final Paint linePaint;
	private final int height;
	private final List<Decorator> decorators = new ArrayList<>();
	private Paint backgroundPaint;

	public SubRowGridHeader(DefaultDateArea area, int unusedOrientation, Paint linePaint, int unusedIndent, int unusedLevels, int unusedGap) {
		this.area = area;
		this.linePaint = linePaint;
		this.height = 20;
		area.addHeader(this);
	}

	public Paint getLinePaint() { return linePaint; }
	public DefaultDateArea getDateArea() { return area; }

	public void addDecorator(Decorator d) {
		decorators.add(d);
		decorators.sort(Comparator.comparingInt(Decorator::getLayer));
		repaint();
	}

	public void setBackgroundPaint(Paint p) {
		backgroundPaint = p;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() { return new Dimension(area.getWidth(), height); }

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (backgroundPaint != null) {
			g2.setPaint(backgroundPaint);
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		// the header sits over the scroll pane, so it is shifted by the area's place in it
		g2.translate(area.getX() - getX(), 0);
		for (Decorator d : decorators)
			d.decorate(g2, area.getDateGrid(), area.getWidth(), getHeight());
		g2.dispose();
	}
}
