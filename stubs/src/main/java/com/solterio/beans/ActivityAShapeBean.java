// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.ashape.AShapeUtil;
import com.solterio.ashape.interaction.MouseInteractionListener;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.DrawAShape;
import com.solterio.ashape.shapes.FillAShape;
import com.solterio.ashape.shapes.RootAShape;
import com.solterio.ashape.shapes.TextAShape;
import com.solterio.calendar.activity.renderer.AShapeRenderer;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtRefNumber;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the activity shape of the default paint context from its properties: a rounded
 * background ("bg") with a title ("titleText") and a text ("mainText"), under an outline
 * ("outline") that carries the cursor and, when draggable, drags the activity.
 */
public class ActivityAShapeBean {
	private final List<MouseInteractionListener> listeners = new ArrayList<>();
	private final List<AShape> extra = new ArrayList<>();
	private Paint background = new Color(220, 230, 250), outlinePaint = Color.GRAY, titleForeground = Color.BLACK;
	private double cornerRadius = 4;
	private boolean draggable = true;
	private Cursor cursor;
	private int resizeHandles = 4;
	private String textTemplate = "$summary$", titleTemplate = "$startTime$";
	private AtRefNumber titleAlignX, titleAlignY;
	private Font titleFont = new Font("SansSerif", Font.PLAIN, 11);
	private AbsRect titlePlace = new AbsRect(new AtStart(2), new AtStart(1), new AtEnd(-2), new AtStart(14));

	public ActivityAShapeBean() { build(); }

	private void build() {
		RootAShape root = new RootAShape();
		float arc = (float) cornerRadius * 2;
		FillAShape bg = new FillAShape("bg", new RoundRectangle(0, 0, 1, 1, arc, arc), AbsRect.FILL_INSIDE, background, 1);
		bg.addSubShape(new TextAShape("titleText", titleTemplate, titlePlace, 1, titleFont, titleForeground, titleAlignX, titleAlignY, 1));
		bg.addSubShape(new TextAShape("mainText", textTemplate, new AbsRect(new AtStart(2), new AtStart(15), new AtEnd(-2), new AtEnd(-1)), 0, titleFont,
				titleForeground, null, null, 1));
		for (AShape s : extra)
			bg.addSubShape(s);
		root.addSubShape(bg);
		DrawAShape outline = new DrawAShape("outline", new RoundRectangle(0, 0, 1, 1, arc, arc), AbsRect.FILL_INSIDE, outlinePaint, new BasicStroke(1f), 1);
		outline.setAttribute(AShape.A_REPORT_HIT_AREA, Boolean.TRUE);
		outline.setAttribute(AShape.A_MOUSE_CURSOR, cursor);
		root.addSubShape(outline);
		AShapeUtil.enableMouseOverCursor(root);
		AShapeUtil.addMouseFireEvent(outline, MouseKeyInteractor.MOUSE_PRESS, "selectedPressed", false, false, null);
		if (draggable)
			AShapeUtil.addMouseFireEvent(outline, MouseKeyInteractor.MOUSE_PRESS, "dragPressed", true, true, MouseEvent.BUTTON1);
		if (resizeHandles > 0) {
			AShapeUtil.setResizeBoxes(root, 0, resizeHandles);
			AShapeUtil.setResizeBoxes(root, 1, resizeHandles);
		}
		root.mouseListeners.addAll(listeners);
		new AShapeRenderer().getShapeProvider().setShape(root, null);
	}

	public void addMouseInteractionListener(MouseInteractionListener l) {
		listeners.add(l);
		build();
	}

	public void addSubShape(AShape s) {
		extra.add(s);
		build();
	}

	public void setBackground(Paint p) {
		background = p;
		build();
	}

	public void setCornerRadius(double r) {
		cornerRadius = r;
		build();
	}

	public void setDraggable(boolean b) {
		draggable = b;
		build();
	}

	public void setMouseOverCursor(Cursor c) {
		cursor = c;
		build();
	}

	public void setOutlinePaint(Paint p) {
		outlinePaint = p;
		build();
	}

	/** The size of the resize boxes; 0 or less shows none. */
	public void setResizeHandles(int size) {
		resizeHandles = size;
		build();
	}

	public void setTextTemplate(String t) {
		textTemplate = t;
		build();
	}

	public void setTitleAlignX(AtRefNumber x) {
		titleAlignX = x;
		build();
	}

	public void setTitleAlignY(AtRefNumber y) {
		titleAlignY = y;
		build();
	}

	public void setTitleFont(Font f) {
		titleFont = f;
		build();
	}

	public void setTitleForeground(Paint p) {
		titleForeground = p;
		build();
	}

	public void setTitlePlaceRect(AbsRect r) {
		titlePlace = r;
		build();
	}

	public void setTitleTemplate(String t) {
		titleTemplate = t;
		build();
	}
}
