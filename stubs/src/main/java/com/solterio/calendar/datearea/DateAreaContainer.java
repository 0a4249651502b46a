// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.datearea;

import com.solterio.beans.DateHeaderBean;
import com.solterio.util.LicenseValidator;
import com.solterio.util.dates.DateRangeI;
import com.solterio.util.print.PrintSpecification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A date area in a scroll pane with its date headers (north and west). It prints the whole
 * calendar, headers and all, over pages as its print specification says. While the calendar
 * components are unlicensed it shows a notice in its corner and prints one on the first page.
 */
public class DateAreaContainer extends JComponent implements Printable {
	private static final long serialVersionUID = 1L;
	protected final DefaultDateArea area;
	protected final JScrollPane scroll;
	protected DateHeaderBean north, west;
	private PrintSpecification printSpecification = new PrintSpecification();

	public DateAreaContainer(DefaultDateArea area) {
		this.area = area;
		setLayout(new BorderLayout());
		scroll = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);
	}

	public DateArea getDateArea() { return area; }
	public JScrollPane getDateAreaScrollPane() { return scroll; }

	/** Puts the headers beside the area (either may be null). */
	public void setHeaders(DateHeaderBean north, DateHeaderBean west) {
		this.north = north;
		this.west = west;
		if (north != null)
			north.setDateArea(area, true);
		if (west != null)
			west.setDateArea(area, false);
		scroll.setColumnHeaderView(north);
		scroll.setRowHeaderView(west);
		JComponent corner = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				((Graphics2D) g).setPaint(DateAreaContainer.this.north != null ? DateAreaContainer.this.north.getBackgroundPaint() : getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, north != null && west != null ? corner : null);
		revalidate();
		repaint();
	}

	public void setPrintSpecification(PrintSpecification spec) { printSpecification = spec != null ? spec : new PrintSpecification(); }

	/** Scrolls so the start of the range sits at the fractions fx, fy of the free space of the view. */
	public void scrollToShowRange(DateRangeI range, float fx, float fy) {
		JViewport vp = scroll.getViewport();
		Rectangle r = area.getRangeRect(range.getStartMillis(), range.getEndMillis());
		int y = Math.round(r.y - fy * (vp.getExtentSize().height - r.height));
		y = Math.max(0, Math.min(y, area.getHeight() - vp.getExtentSize().height));
		vp.setViewPosition(new Point(0, Math.max(0, y)));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (!LicenseValidator.isLicensed()) {
			JViewport vp = scroll.getViewport();
			Point corner = SwingUtilities.convertPoint(vp, vp.getWidth(), vp.getHeight(), this);
			paintNotice((Graphics2D) g, corner.x - 4, corner.y - 2);
		}
	}

	private static void paintNotice(Graphics2D g, int right, int bottom) {
		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		g.setColor(new Color(128, 128, 128, 180));
		String n = LicenseValidator.getNotice();
		g.drawString(n, right - g.getFontMetrics().stringWidth(n), bottom - g.getFontMetrics().getDescent());
	}

	/** The printed layout for a page format: {area width, content width, content height, scale x, scale y, pages across, pages down}. */
	private double[] pages(PageFormat pf) {
		int nh = north != null ? north.getThickness(area.getDateGrid()) : 0, ww = west != null ? west.getThickness(area.getDateGrid()) : 0;
		int areaW = area.getWidth() > 0 ? area.getWidth() : area.getPreferredSize().width;
		int areaH = area.getDateGrid(areaW, Math.max(area.getHeight(), area.getPreferredSize().height)).getHeight();
		PrintSpecification s = printSpecification;
		if (s.getPrintableAspectRatio() != null)
			areaW = Math.max(50, (int) Math.round((nh + areaH) * s.getPrintableAspectRatio()) - ww);
		double w = ww + areaW, h = nh + areaH, pw = pf.getImageableWidth(), ph = pf.getImageableHeight(), sx, sy;
		Integer px = s.getPageCountX(), py = s.getPageCountY();
		if (s.isStretchToFit()) {
			sx = (px != null ? px : 1) * pw / w;
			sy = (py != null ? py : 1) * ph / h;
		} else {
			double sc = px == null && py == null ? Math.min(1, pw / w) : Double.MAX_VALUE;
			if (px != null)
				sc = px * pw / w;
			if (py != null)
				sc = Math.min(sc, py * ph / h);
			sx = sy = sc;
		}
		double cols = px != null ? px : Math.max(1, Math.ceil(w * sx / pw - 1e-6)), rows = py != null ? py : Math.max(1, Math.ceil(h * sy / ph - 1e-6));
		return new double[] { areaW, w, h, sx, sy, cols, rows };
	}

	/** How many pages the calendar prints on. */
	public int getPageCount(PageFormat pf) {
		double[] p = pages(pf);
		return (int) (p[5] * p[6]);
	}

	/** The pages across. */
	public int getPageColumns(PageFormat pf) { return (int) pages(pf)[5]; }

	public int print(Graphics g, PageFormat pf, int page) {
		double[] p = pages(pf);
		int cols = (int) p[5];
		if (page >= cols * (int) p[6])
			return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.clipRect(0, 0, (int) Math.ceil(pf.getImageableWidth()), (int) Math.ceil(pf.getImageableHeight()));
		AffineTransform pageT = g2.getTransform();
		g2.translate(-(page % cols) * pf.getImageableWidth(), -(page / cols) * pf.getImageableHeight());
		g2.scale(p[3], p[4]);
		int areaW = (int) p[0];
		DateGrid grid = area.getDateGrid(areaW, Math.max(area.getHeight(), area.getPreferredSize().height));
		int nh = (int) p[2] - grid.getHeight(), ww = (int) p[1] - areaW;
		if (north != null) {
			Graphics2D h = (Graphics2D) g2.create(ww, 0, areaW, nh);
			north.paintHeader(h, grid, areaW, nh);
		}
		if (west != null) {
			Graphics2D h = (Graphics2D) g2.create(0, nh, ww, grid.getHeight());
			west.paintHeader(h, grid, ww, grid.getHeight());
		}
		Graphics2D a = (Graphics2D) g2.create(ww, nh, areaW, grid.getHeight());
		area.paintArea(a, grid, area.buildViews(grid));
		if (page == 0 && !LicenseValidator.isLicensed()) {
			g2.setTransform(pageT);
			paintNotice(g2, (int) pf.getImageableWidth() - 2, (int) pf.getImageableHeight() - 2);
		}
		g2.dispose();
		return PAGE_EXISTS;
	}
}
