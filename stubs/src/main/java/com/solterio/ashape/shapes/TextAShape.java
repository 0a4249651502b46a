// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Text from a template with $variables$, in lines split at '\n'. With wrap mode 0 long lines wrap at
 * word breaks. The block is aligned in its place by alignX and alignY, worked out against the free
 * space (AtStart(0) left or top, AtFraction(0.5f) centred, AtEnd(0) right or bottom).
 */
public class TextAShape extends AShape {
	private final String template;
	private final int wrapMode;
	private final Font font;
	private final AtRefNumber alignX, alignY;

	public TextAShape(String name, String template, AbsRect place, int wrapMode, Font font, Paint paint, AtRefNumber alignX, AtRefNumber alignY, int antiAlias) {
		super(name, null, place, paint, antiAlias);
		this.template = template;
		this.wrapMode = wrapMode;
		this.font = font;
		this.alignX = alignX != null ? alignX : new AtStart(0);
		this.alignY = alignY != null ? alignY : new AtStart(0);
	}

	@Override
	protected void paintSelf(Graphics2D g, Rectangle2D r, AShapeContext ctx) {
		Object p = ctx.get(this, A_PAINT);
		String text = ctx.expand(template);
		if (!(p instanceof Paint) || text == null || text.isEmpty())
			return;
		paintText(g, text, r, font != null ? font : g.getFont(), (Paint) p, alignX, alignY, wrapMode == 0, antiAlias);
	}

	/** Paints text in r; shared with the headers of the date areas. */
	public static void paintText(Graphics2D g, String text, Rectangle2D r, Font font, Paint paint, AtRefNumber ax, AtRefNumber ay, boolean wrap, boolean antiAlias) {
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		FontMetrics fm = g.getFontMetrics();
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\n", -1)) {
			while (wrap && fm.stringWidth(line) > r.getWidth() && line.indexOf(' ') > 0) {
				int cut = line.lastIndexOf(' ');
				while (cut > 0 && fm.stringWidth(line.substring(0, cut)) > r.getWidth())
					cut = line.lastIndexOf(' ', cut - 1);
				if (cut <= 0)
					break;
				lines.add(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.add(line);
		}
		int lh = fm.getHeight();
		float y = (float) r.getY() + ay.getValue((float) r.getHeight() - lh * lines.size());
		Shape clip = g.getClip();
		g.clip(r);
		g.setPaint(paint);
		for (String line : lines) {
			if (y > r.getMaxY())
				break;
			float x = (float) r.getX() + ax.getValue((float) r.getWidth() - fm.stringWidth(line));
			g.drawString(line, x, y + fm.getAscent());
			y += lh;
		}
		g.setClip(clip);
	}

	@Override
	protected boolean hits(Rectangle2D r, Point2D p, AShapeContext ctx) { return false; }
}
