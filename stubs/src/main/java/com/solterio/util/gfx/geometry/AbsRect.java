// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.gfx.geometry;

import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A rectangle placed inside a reference rectangle: its four edges are AtRefNumbers worked out
 * against the reference width (x) and height (y). A missing right or bottom edge means "the natural
 * size of what is placed".
 */
public class AbsRect implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final AbsRect FILL = new AbsRect(new AtStart(0), new AtStart(0), new AtEnd(0), new AtEnd(0));
	/** Fills the reference less one pixel on the right and bottom, so a one pixel outline stays inside. */
	public static final AbsRect FILL_INSIDE = new AbsRect(new AtStart(0), new AtStart(0), new AtEnd(-1), new AtEnd(-1));

	private final AtRefNumber x1, y1, x2, y2;

	/** Placed at x, y with its natural size. */
	public AbsRect(AtRefNumber x, AtRefNumber y) { this(x, y, null, null); }

	public AbsRect(AtRefNumber x1, AtRefNumber y1, AtRefNumber x2, AtRefNumber y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** The last three are size and alignment hints that the callers leave null; only the edges count here. */
	public AbsRect(AtRefNumber x1, AtRefNumber y1, AtRefNumber x2, AtRefNumber y2, Object minSize, Object maxSize, Object align) {
		this(x1, y1, x2, y2);
	}

	/** The reference less the insets. */
	public AbsRect(Insets in) { this(new AtStart(in.left), new AtStart(in.top), new AtEnd(-in.right), new AtEnd(-in.bottom)); }

	/**
	 * A strip of size pixels along one side (SwingConstants TOP 1, LEFT 2, BOTTOM 3, RIGHT 4); a null
	 * size fills the reference.
	 */
	public AbsRect(int side, Integer size) {
		this(side == 4 && size != null ? new AtEnd(-size) : new AtStart(0),
				side == 3 && size != null ? new AtEnd(-size) : new AtStart(0),
				side == 2 && size != null ? new AtStart(size) : new AtEnd(0),
				side == 1 && size != null ? new AtStart(size) : new AtEnd(0));
	}

	/** This rectangle inside ref; natW and natH are used for a missing right or bottom edge. */
	public Rectangle2D.Float place(Rectangle2D ref, float natW, float natH) {
		float w = (float) ref.getWidth(), h = (float) ref.getHeight();
		float x = (float) ref.getX() + (x1 != null ? x1.getValue(w) : 0);
		float y = (float) ref.getY() + (y1 != null ? y1.getValue(h) : 0);
		float r = x2 != null ? (float) ref.getX() + x2.getValue(w) : x + natW;
		float b = y2 != null ? (float) ref.getY() + y2.getValue(h) : y + natH;
		return new Rectangle2D.Float(x, y, Math.max(0, r - x), Math.max(0, b - y));
	}

	public Rectangle getRect(Rectangle ref) { return place(ref, 0, 0).getBounds(); }
}
