/*
 * Measures the angle at a vertex (angleX0/Y0) between two arms ending at points 1 and 2, all held
 * in image coordinates. mousePressed either lays out a new figure or picks a mode from the handle
 * within 4 screen pixels of the click; mouseDragged then moves that point, or the whole figure by
 * the change since lastX/lastY, and mouseReleased sets mode back to 0. drawAngle converts the
 * points to the screen, draws arms and handles, and writes the inner angle, at most 180°, in
 * degrees, rotated along the angle. Hit testing and cursor choice use the same 4-pixel tolerance.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

public class AngleAnnotation extends AbstractImageAnnotation {
	private static final long serialVersionUID = -7335729439518872916L;
	public static final String NAME = "Imaging.Tools.Angle";
	public static final String LAYER = AngleAnnotation.class.getName();
	/**
	 * Mode for dragging the vertex; modes 2 and 3 drag points 1 and 2, mode 4 moves the figure,
	 * and mode 1 marks a new one.
	 */
	public static final int RESIZE_0 = 5;
	final static Stroke lineStroke = new BasicStroke(2f);
	protected double angleX0;
	protected double angleY0;
	protected double angleX1;
	protected double angleY1;
	protected double angleX2;
	protected double angleY2;
	/**
	 * Pattern "###.#" shows at most one decimal.
	 */
	transient DecimalFormat format = new DecimalFormat("###.#");
	transient Rectangle viewBounds;
	/**
	 * Arcs narrower than π/8 (22.5°) get their text placed outside the arms rather than between
	 * them.
	 */
	private final double angleThresh = Math.PI / 8.0;
	private final double halfPI = Math.PI / 2.0d;
	private final double twoPI = 2 * Math.PI;

	/**
	 * Return an alternative cursor for this annotation, or null if the default
	 * cursor should be used. In our case, we change the cursor if the mouse is
	 * over a significant point.
	 */
	@Override
	public String getCursorVariant(JImageView view, ImageModel imageModel,
			int x, int y, int buttons) {
		// The vertex test runs first, so the handle cursor wins where a handle lies on an arm.
		if (pointOnVertex(imageModel, x, y)) {
			return "ImageMoveHandleCursor";
		} else if (pointOnAngle(imageModel, x, y)) {
			return "ImageMoveObjectCursor";
		} else {
			return null;
		}
	}

	@Override
	public boolean isValid() {
		// False only when all three points coincide exactly.
		return ((angleX0 != angleX1) || (angleX1 != angleX2)
				|| (angleY0 != angleY1) || (angleY1 != angleY2));
	}

	@Override
	public void mousePressed(JImageView imageview, ImageModel imageModel,
			Graphics2D g, int x, int y, int buttons, int clickCount,
			boolean extendSelection) {
				handleSelection(imageview, imageModel, g, x, y, buttons,
						clickCount);
				ImageAttributes attrs = imageModel.getAttributes();
				Point2D.Double imagePoint = new Point2D.Double();
				attrs.screenToImageInRange(x, y, imagePoint);
				double px = imagePoint.x;
				double py = imagePoint.y;
				lastX = px;
				lastY = py;

				// A new figure has its vertex at the click and arms 20 image units up-right and
				// down-right, which forms a 90° angle.
				if (isNew()) {
					angleX0 = px;
					angleY0 = py;
					angleX1 = px + 20d;
					angleY1 = py - 20d;
					angleX2 = px + 20d;
					angleY2 = py + 20d;
					mode = 1;
				} else {
					// The tolerance is 4 screen pixels converted to image units; the vertex is
					// tested before points 1 and 2, and a press near no point falls through to
					// mode 4, moving the whole figure.
					double distance = attrs.screenToImageD(4.0);
					if (MathTools.distance(angleX0, angleY0, px, py) <= distance) {
						mode = RESIZE_0;
					} else if (MathTools.distance(angleX1, angleY1, px, py) <= distance) {
						mode = 2;
					} else if (MathTools.distance(angleX2, angleY2, px, py) <= distance) {
						mode = 3;
					} else {
						mode = 4;
					}
				}
	}

	@Override
	public void mouseReleased(JImageView imageview, ImageModel imageModel,
			Graphics2D g, int x, int y, int buttons) {
				mode = 0;
				ImageAnnotationList list = imageModel.getAttributes()
						.getAnnotationList();
				// The annotation list marks this annotation as edited during drags and clears the
				// mark here.
				list.setEditedAnnotation(null);
				super.mouseReleased(imageview, imageModel, g, x, y, buttons);
	}

	@Override
	public void mouseDragged(JImageView imageview, ImageModel imageModel,
			Graphics2D g, int x, int y, int buttons) {
		ImageAttributes attrs = imageModel.getAttributes();
		Point2D.Double imagePoint = new Point2D.Double();
		attrs.screenToImageInRange(x, y, imagePoint);
		double px = imagePoint.x;
		double py = imagePoint.y;
		ImageAnnotationList list = imageModel.getAttributes()
				.getAnnotationList();

		// Mode 1 matches no branch, so a drag right after creation leaves the points where they
		// were laid out.
		if (mode == RESIZE_0) {
			angleX0 = px;
			angleY0 = py;
		} else if (mode == 2) {
			angleX1 = px;
			angleY1 = py;
		} else if (mode == 3) {
			angleX2 = px;
			angleY2 = py;
		} else if (mode == 4) { // move
			// The move uses the delta from the previous event; translate rejects a step that would
			// leave the image.
			translate(imageview, imageModel, px - lastX, py - lastY);
		}
		list.setEditedAnnotation(this);
		lastX = px;
		lastY = py;
		imageModel.refresh(0);
	}

	protected void drawAngle(ImageModel imageModel, Graphics2D graphics,
		Rectangle clipRect) {
			ImageAttributes attrs = imageModel.getAttributes();
			Point2D.Double point0 = new Point2D.Double();
			attrs.imageToScreen(angleX0, angleY0, point0);
			int x0 = (int) (point0.x + 0.5);
			int y0 = (int) (point0.y + 0.5);

			Point2D.Double point1 = new Point2D.Double();
			attrs.imageToScreen(angleX1, angleY1, point1);
			int x1 = (int) (point1.x + 0.5);
			int y1 = (int) (point1.y + 0.5);

			Point2D.Double point2 = new Point2D.Double();
			attrs.imageToScreen(angleX2, angleY2, point2);
			int x2 = (int) (point2.x + 0.5);
			int y2 = (int) (point2.y + 0.5);

	  // When both arm ends fall on the same screen pixel, nothing is drawn, not even the handles.
	  if (x1 == x2 && y1 == y2) {
	          return;
	  }

	  graphics.drawLine(x0, y0, x1, y1);
	  graphics.drawLine(x0, y0, x2, y2);

	  drawHandle(imageModel, graphics, x0, y0);
	  drawHandle(imageModel, graphics, x1, y1);
	  drawHandle(imageModel, graphics, x2, y2);

	  // Transform and font are saved because the text is drawn after translate and rotate and both
	  // must be undone.
	  AffineTransform xform = graphics.getTransform();
	  Font saveFont = graphics.getFont();
	  if (viewBounds == null)
	          viewBounds = new Rectangle();
	  graphics.getClipBounds(viewBounds);
	  graphics
	                  .setFont(UITools.getArialFont(Font.PLAIN, FontManager
	                                  .suggestAnnotationFontSize(clipRect)));

	  //draw text
	  graphics.translate(x0, y0);
	  // Arm directions come from atan2 in image coordinates and lie between -π and π.
	  double theta1 = Math.atan2(angleY1 - angleY0, angleX1 - angleX0);
	  double theta2 = Math.atan2(angleY2 - angleY0, angleX2 - angleX0);

	  // After the swap theta1 is the smaller angle, so theta1 - theta2 is zero or negative.
	  if (theta1 > theta2) {
	          double temp = theta1;
	          theta1 = theta2;
	          theta2 = temp;
	  }

	  // If the gap exceeds π, the inner angle spans the ±π seam: theta1 -170° and theta2 170° give
	  // -340°, which becomes 20° starting at 170°.
	  double theta = theta1;
	  double arc = theta1 - theta2;
	  if (arc < -Math.PI) {
	          arc = twoPI + arc;
	          theta = theta2;
	  }
	  arc = Math.abs(arc);

	  double gapTheta = 0;
	  if (format == null)
	          format = new DecimalFormat("###.#");
	  // Radians become degrees with the degree sign: 0.5236 prints as 30°.
	  String text = format.format(Math.toDegrees(arc)) + '\u00B0';
	  // Offsets scale with the font: five descents along the text direction and one and a half
	  // descents across it.
	  float offset = graphics.getFontMetrics().getDescent() * 5;
	  float offset2 = graphics.getFontMetrics().getDescent() * 1.5f;
	  double rotateTheta = 0;
	  // For a narrow arc the text goes π/8 past whichever arm gives a direction with the larger
	  // cosine magnitude, that is the more horizontal one; otherwise it runs along the bisector.
	  if (arc < angleThresh) {
	          rotateTheta = (Math.abs(Math.cos(theta - angleThresh)) > Math.abs(Math
	                          .cos(theta + arc + angleThresh))) ? (theta - angleThresh) : (theta
	                          + arc + angleThresh);
	  } else {
	          rotateTheta = theta + arc / 2.0d;
	  }

	  // A direction pointing left is turned by π so the text stays upright, and the offset is
	  // moved back by the text width so the text still lies on the original side of the vertex.
	  if (rotateTheta > halfPI) {
	          rotateTheta = rotateTheta - Math.PI;
	          offset = -graphics.getFontMetrics().stringWidth(text) - offset;
	  } else if (rotateTheta < -halfPI) {
	          rotateTheta = rotateTheta + Math.PI;
	          offset = -graphics.getFontMetrics().stringWidth(text) - offset;
	  }
	  // The rotation turns about the vertex, since the origin was moved there.
	  graphics.rotate(rotateTheta);
	  graphics.drawString(text, offset, offset2);
	  graphics.setFont(saveFont);
	  // Restoring the saved transform undoes the translate and rotate for later drawing.
	  graphics.setTransform(xform);
	}

	@Override
	public synchronized void paintAnnotation(JImagingViewer viewer,
	ImageModel imageModel, Graphics2D graphics, Rectangle clipRect,
	boolean hideHandles, ImageAnnotationColors colors) {
	        // Selected annotations get a different measurement colour from the colour set.
	        Color fg = colors.getMeasurementColor(isSelected(viewer));
	        Stroke saveStroke = graphics.getStroke();
	        graphics.setStroke(lineStroke);
	        Color oldColor = graphics.getColor();
	        graphics.setColor(fg);
	        drawAngle(imageModel, graphics, clipRect);
	        graphics.setColor(oldColor);
	        graphics.setStroke(saveStroke);
	
	        paintSelection(viewer, imageModel, graphics, clipRect, hideHandles,
	                        colors);
	}

	@Override
	public boolean pickableAt(JImageView imagePanel, ImageModel imageModel,
	int x, int y) {
	        // A point counts as on the annotation when it is near a handle or near either arm.
	        return pointOnVertex(imageModel, x, y) || pointOnAngle(imageModel, x, y);
	}

	protected boolean pointOnVertex(ImageModel imageModel, int x, int y) {
	        ImageAttributes attrs = imageModel.getAttributes();
	        Point2D.Double point = new Point2D.Double();
	        attrs.screenToImage(x, y, point);
	        double distance = attrs.screenToImageD(4.0);
	        return MathTools.distance(angleX0, angleY0, point.x, point.y) <= distance
	                        || MathTools.distance(angleX1, angleY1, point.x, point.y) <= distance
	                        || MathTools.distance(angleX2, angleY2, point.x, point.y) <= distance;
	}

	protected boolean pointOnAngle(ImageModel imageModel, int x, int y) {
		ImageAttributes attrs = imageModel.getAttributes();
		Point2D.Double point = new Point2D.Double();
		attrs.screenToImage(x, y, point);
		double distance = attrs.screenToImageD(4.0);
		// Each arm is tested as a segment from the vertex, with the same 4-pixel tolerance.
		return MathTools.pointNearLineSegment(angleX0, angleY0, angleX1,
				angleY1, point.x, point.y, distance)
				|| MathTools.pointNearLineSegment(angleX0, angleY0, angleX2,
						angleY2, point.x, point.y, distance);
	}

	@Override
	protected void onClone(AbstractImageAnnotation clone) {
		// The clone gets its own copy of the DecimalFormat instead of sharing this one.
		super.onClone(clone);
		((AngleAnnotation) clone).format = (format != null) ? (DecimalFormat) format
				.clone()
				: null;
	}

	@Override
	public double getPositionX() {
		// The vertex is the position; setPosition shifts all three points so the vertex lands on
		// the target.
		return angleX0;
	}

	@Override
	public double getPositionY() {
		return angleY0;
	}

	@Override
	public void setPosition(JImageView imagePanel, ImageModel imageModel,
			double px, double py) {
		// Goes through translate, so a target that would push any point out of the image is
		// ignored.
		translate(imagePanel, imageModel, px - angleX0, py - angleY0);
	}

	@Override
	public Rectangle2D.Double getBounds() {
		// Axis-aligned box around all three points, in image coordinates.
		double x0 = Math.min(Math.min(angleX0, angleX1), angleX2);
		double y0 = Math.min(Math.min(angleY0, angleY1), angleY2);
		double width = Math.max(Math.max(angleX0, angleX1), angleX2) - x0;
		double height = Math.max(Math.max(angleY0, angleY1), angleY2) - y0;
		return new Rectangle2D.Double(x0, y0, width, height);
	}

	@Override
	public void translate(JImageView imagePanel, ImageModel imageModel,
			double dx, double dy) {
				ImageAttributes attrs = imageModel.getAttributes();
				int w = attrs.getWidth();
				int h = attrs.getHeight();

				// All six coordinates must stay inside [0,w) and [0,h) or the whole move is
				// dropped with no clamping: w 512, angleX2 500 and dx 20 give 520, so nothing
				// moves.
				if (angleX0 + dx >= 0 && angleX0 + dx < w
						&& angleX1 + dx >= 0 && angleX1 + dx < w
						&& angleX2 + dx >= 0 && angleX2 + dx < w
						&& angleY0 + dy >= 0 && angleY0 + dy < h
						&& angleY1 + dy >= 0 && angleY1 + dy < h
						&& angleY2 + dy >= 0 && angleY2 + dy < h) {
					angleX0 += dx;
					angleY0 += dy;
					angleX1 += dx;
					angleY1 += dy;
					angleX2 += dx;
					angleY2 += dy;
				}
			}

	/**
	 * Scaling does nothing; the shape changes only by dragging its points.
	 */
	@Override
	public void scale(JImageView imagePanel, ImageModel imageModel,
			double dx, double dy) {
	}

	@Override
	public void dispose() {
		// The format is recreated by drawAngle if the annotation is painted again.
		super.dispose();
		format = null;
	}
}
