package com.elvovia.noah.client.rich.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A border with rounded corners: the corners outside the arc are filled with the outer colour, a
 * shadow line runs one pixel outside the edge line, and the edge line is thickness pixels wide.
 */
public class RoundedBorder implements Border {
	Color outer, shadow, line;
	int arc, thickness;

	public RoundedBorder(Color outer, Color shadow, Color line, int arc, int thickness) {
		this.outer = outer;
		this.shadow = shadow;
		this.line = line;
		this.arc = arc;
		this.thickness = thickness;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float half = thickness / 2f;
		RoundRectangle2D edge = new RoundRectangle2D.Float(x + half, y + half, width - thickness, height - thickness, arc, arc);
		Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
		corners.subtract(new Area(edge));
		g2.setColor(outer);
		g2.fill(corners);
		g2.setStroke(new BasicStroke(thickness + 1));
		g2.setColor(shadow);
		g2.draw(edge);
		g2.setStroke(new BasicStroke(thickness));
		g2.setColor(line);
		g2.draw(edge);
		g2.dispose();
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(thickness, thickness, thickness, thickness);
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
