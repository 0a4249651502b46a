// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.ashape.shapes;

import com.solterio.util.gfx.geometry.AbsRect;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a shape tree: a geometry placed by an AbsRect inside its parent's place, a paint,
 * attributes and sub shapes painted after it. Attributes are looked up through an AShapeContext,
 * which adds the mouse-over and per-category overrides.
 */
public class AShape {
	public static final Object A_PAINT = "paint", A_SHAPE = "shape", A_MOUSE_CURSOR = "mouseCursor", A_REPORT_HIT_AREA = "reportHitArea";
	/** Value of A_SHAPE that takes the parent's shape. */
	public static final Object A_INHERIT = "inherit";

	protected final String name;
	protected final AbsRect place;
	protected final boolean antiAlias;
	private final Map<Object, Object> attributes = new HashMap<>();
	private final List<AShape> subShapes = new ArrayList<>();
	private AShape parent;

	// Interaction, set up through AShapeUtil.
	/** Commands fired on mouse events: {Integer event, String command, Boolean consume, Boolean drag, Integer button}. */
	public final List<Object[]> mouseFires = new ArrayList<>();
	/** Mouse event ids that this shape keeps from the component's own listeners: {Integer id, Boolean withSubShapes}. */
	public final List<Object[]> mouseBlocks = new ArrayList<>();
	/** While the mouse is over the trigger shape, this shape's attribute takes the value: {AShape trigger, key, value}. */
	public final List<Object[]> hoverOverrides = new ArrayList<>();
	/** Whether mouse-over of this shape is tracked (AShapeUtil.enableMouseOverState). */
	public boolean hoverTracked;

	protected AShape(String name, Shape shape, AbsRect place, Paint paint, int antiAlias) {
		this.name = name;
		this.place = place != null ? place : AbsRect.FILL;
		this.antiAlias = antiAlias != 0;
		attributes.put(A_SHAPE, shape);
		attributes.put(A_PAINT, paint);
	}

	public String getName() { return name; }
	public AShape getParent() { return parent; }
	public List<AShape> getSubShapes() { return subShapes; }

	public RootAShape getRoot() {
		AShape s = this;
		while (s.parent != null)
			s = s.parent;
		return s instanceof RootAShape ? (RootAShape) s : null;
	}

	public void addSubShape(AShape s) {
		s.parent = this;
		subShapes.add(s);
	}

	public void setAttribute(Object key, Object value) { attributes.put(key, value); }
	public Object getAttribute(Object key) { return attributes.get(key); }

	/** This shape's geometry in its place, or null. */
	public Shape getGeometry(Rectangle2D r, AShapeContext ctx) {
		Object s = ctx.get(this, A_SHAPE);
		if (s == A_INHERIT)
			return parent != null ? parent.getGeometry(r, ctx) : r;
		if (!(s instanceof Shape))
			return null;
		if (s instanceof RectangularShape) {
			RectangularShape rs = (RectangularShape) ((RectangularShape) s).clone();
			rs.setFrame(r);
			return rs;
		}
		Rectangle2D b = ((Shape) s).getBounds2D();
		AffineTransform t = new AffineTransform();
		t.translate(r.getX(), r.getY());
		t.scale(b.getWidth() > 0 ? r.getWidth() / b.getWidth() : 1, b.getHeight() > 0 ? r.getHeight() / b.getHeight() : 1);
		t.translate(-b.getX(), -b.getY());
		return t.createTransformedShape((Shape) s);
	}

	/** The place of sub shape i inside this shape's place r. */
	protected Rectangle2D placeOf(int i, Rectangle2D r, AShapeContext ctx) { return subShapes.get(i).placeIn(r, ctx); }

	/** This shape's place inside ref, from its AbsRect and its natural size. */
	public Rectangle2D placeIn(Rectangle2D ref, AShapeContext ctx) {
		Object s = ctx.get(this, A_SHAPE);
		Rectangle2D nat = s instanceof Shape ? ((Shape) s).getBounds2D() : new Rectangle2D.Float();
		return place.place(ref, (float) nat.getWidth(), (float) nat.getHeight());
	}

	/** Paints this shape, placed at r, and then its sub shapes. */
	public void paint(Graphics2D g, Rectangle2D r, AShapeContext ctx) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		paintSelf(g, r, ctx);
		for (int i = 0; i < subShapes.size(); i++)
			subShapes.get(i).paint(g, placeOf(i, r, ctx), ctx);
	}

	protected void paintSelf(Graphics2D g, Rectangle2D r, AShapeContext ctx) { }

	/** Whether point p hits this shape itself. */
	protected boolean hits(Rectangle2D r, Point2D p, AShapeContext ctx) {
		Shape s = getGeometry(r, ctx);
		return s != null && s.contains(p);
	}

	/** The top-most shape of this tree under p (sub shapes paint later, so they come first). */
	public AShape hit(Rectangle2D r, Point2D p, AShapeContext ctx) {
		for (int i = subShapes.size() - 1; i >= 0; i--) {
			AShape h = subShapes.get(i).hit(placeOf(i, r, ctx), p, ctx);
			if (h != null)
				return h;
		}
		return hits(r, p, ctx) ? this : null;
	}

	static Shape stroked(Shape s, Object stroke) {
		return (stroke instanceof BasicStroke ? (BasicStroke) stroke : new BasicStroke(1f)).createStrokedShape(s);
	}
}
