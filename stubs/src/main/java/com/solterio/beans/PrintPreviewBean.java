// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.calendar.datearea.DateAreaContainer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;

import javax.swing.JComponent;

/**
 * Shows the pages a date area container prints, scaled to fit: laid out as they go across and down,
 * or with flow pages one after another wrapping at the width.
 */
public class PrintPreviewBean extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final int GAP = 12;
	private DateAreaContainer container;
	private PageFormat pageFormat = new PageFormat();
	private boolean flowPages;

	public DateAreaContainer getDateAreaContainer() { return container; }

	public void setDateAreaContainer(DateAreaContainer c) {
		container = c;
		repaint();
	}

	public void setFlowPages(boolean flow) {
		flowPages = flow;
		repaint();
	}

	public void setPageFormat(PageFormat pf) {
		pageFormat = pf;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.GRAY);
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (container == null)
			return;
		int count = container.getPageCount(pageFormat);
		double pw = pageFormat.getWidth(), ph = pageFormat.getHeight();
		int cols = flowPages ? count : container.getPageColumns(pageFormat), rows = (count + cols - 1) / cols;
		double scale = Math.min((getHeight() - GAP * (rows + 1.0)) / (rows * ph), (getWidth() - GAP * (cols + 1.0)) / (cols * pw));
		if (flowPages) {
			scale = Math.min(1, (getHeight() - 2.0 * GAP) / ph);
			cols = Math.max(1, (int) ((getWidth() - GAP) / (pw * scale + GAP)));
		}
		scale = Math.max(0.05, Math.min(1, scale));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < count; i++) {
			Graphics2D p = (Graphics2D) g2.create();
			p.translate(GAP + (i % cols) * (pw * scale + GAP), GAP + (i / cols) * (ph * scale + GAP));
			p.scale(scale, scale);
			p.setColor(Color.WHITE);
			p.fillRect(0, 0, (int) pw, (int) ph);
			container.print(p, pageFormat, i);
			p.dispose();
		}
		g2.dispose();
	}
}
