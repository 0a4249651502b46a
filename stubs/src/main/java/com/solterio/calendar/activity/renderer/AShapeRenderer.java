// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity.renderer;

import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.DrawAShape;
import com.solterio.ashape.shapes.FillAShape;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.ActivityInteractor;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Paints each activity view with a template shape tree from the shape provider, which all
 * renderers share. The texts of the tree may use $startTime$, $endTime$ (inclusive),
 * $endTimeExcl$, $summary$, $description$ and $id$; the shapes take the overrides of the
 * activity's first category. Without a template for the default context a plain one is used.
 */
public class AShapeRenderer implements ActivityViewRenderer {
	private static final Map<Object, RootAShape> SHAPES = new HashMap<>();
	private static final ShapeProvider PROVIDER = new ShapeProvider() {
		public void setShape(RootAShape shape, Object paintContext) {
			synchronized (SHAPES) { SHAPES.put(paintContext, shape); }
		}

		public RootAShape getShape(Object paintContext) {
			synchronized (SHAPES) {
				RootAShape s = SHAPES.get(paintContext);
				if (s == null && paintContext == null)
					SHAPES.put(null, s = plainShape());
				return s;
			}
		}
	};

	public ShapeProvider getShapeProvider() { return PROVIDER; }
	public RootAShape getShape(Object paintContext) { return PROVIDER.getShape(paintContext); }

	public AShapeContext createContext(ActivityView view, Set<AShape> hovered) {
		Activity a = view.getModel();
		Object[] cats = a.getCategoryIDs();
		return new AShapeContext(CategoryDepository.getOverrides(cats != null && cats.length > 0 ? cats[0] : null), name -> {
			switch (name) {
			case "startTime": return ActivityInteractor.formatTime(a.getBaseDateRange().getStartMillis());
			case "endTime": return ActivityInteractor.formatTime(a.getBaseDateRange().getEndTime(true).getTime());
			case "endTimeExcl": return ActivityInteractor.formatTime(a.getBaseDateRange().getEndMillis());
			case "summary": return a.getSummary();
			case "description": return a.getDescription();
			case "id": return String.valueOf(a.getID());
			default: return null;
			}
		}, hovered);
	}

	public void paint(Graphics2D g, ActivityView view, Object paintContext, Set<AShape> hovered) {
		RootAShape s = getShape(paintContext);
		if (s != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.clip(view.bounds);
			s.paint(g2, view.bounds, createContext(view, hovered));
			g2.dispose();
		}
	}

	private static RootAShape plainShape() {
		RootAShape r = new RootAShape();
		FillAShape bg = new FillAShape("bg", new RoundRectangle(0, 0, 1, 1, 6, 6), AbsRect.FILL_INSIDE, new Color(220, 230, 250), 1);
		bg.addSubShape(new TextAShape("titleText", "$startTime$ $summary$", new AbsRect(new AtStart(3), new AtStart(1), new AtEnd(-2), new AtEnd(-1)), 0, new Font("SansSerif", Font.PLAIN, 10), Color.BLACK, null, null, 1));
		r.addSubShape(bg);
		r.addSubShape(new DrawAShape("outline", new RoundRectangle(0, 0, 1, 1, 6, 6), AbsRect.FILL_INSIDE, new Color(90, 110, 160), new BasicStroke(1f), 1));
		return r;
	}
}
