/*
 * Models a straight measurement line held in image coordinates, whose area is the Euclidean length
 * of the segment. move, movePoint and setPoints apply a change only when every affected endpoint
 * passes imagePointInRange, and only then call the inherited recalculate. getScreenLine maps both
 * endpoints to rounded screen pixels and caches them in screenLine. getScreenLabelAnchor and
 * containsScreenPoint read that cache, so getScreenLine must run for the current view before them.
 * Pixel statistics are zeroed, and the region containment tests always return false.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Represents the profile area limited by a line on the image.
 * 
 * The area of this region is the length of the line.
 * 
 */
public class ProfileImageArea extends AbstractImageArea {
	
	private static final long serialVersionUID = 3861410479791863706L;
	/**
	 * Endpoints in image coordinates, and the only geometry that is serialized; the screen fields
	 * below are transient and rebuilt on demand.
	 */
	Line2D.Double 	line = new Line2D.Double();
	/**
	 * Holds the last result of getScreenLine. It is null after deserialization until getScreenLine
	 * recreates it.
	 */
	transient Line2D screenLine = new Line2D.Double();
	/**
	 * Allocated lazily by getScreenLabelAnchor and reused on later calls.
	 */
	transient Point2D.Double screenCenter;
	
	public ProfileImageArea() {
	}
	
	public ProfileImageArea(double x1, double y1, double x2, double y2) {
		this();
		line.setLine(x1, y1, x2, y2);
	}
	
	public void move(ImageModel model, double transX, double transY) {
		// Both translated endpoints are checked before either one changes, so a shift that would
		// push one end out of range leaves the whole line where it was.
		if (imagePointInRange(model, line.x1 + transX, line.y1 + transY) &&
				imagePointInRange(model, line.x2 + transX, line.y2 + transY)) {
			line.x1 += transX;
			line.y1 += transY;
			line.x2 += transX;
			line.y2 += transY;
			recalculate(model);
		}
	}

	public void movePoint(ImageModel model, int pointIndex, double newX,
			double newY) {
		if (imagePointInRange(model, newX, newY)) {
			// pointIndex 0 moves the first endpoint and any other value moves the second. An
			// out-of-range target is ignored and no recalculation happens.
			if (pointIndex == 0) {
				line.x1 = newX;
				line.y1 = newY;
			} else {
				line.x2 = newX;
				line.y2 = newY;
			}
			
			recalculate(model);
		}
	}

	
	public void setPoints(ImageModel model, double x1, double y1, double x2, double y2) {
		if (imagePointInRange(model, x1, y1) && imagePointInRange(model, x2, y2)) {
			line.x1 = x1;
			line.y1 = y1;
			line.x2 = x2;
			line.y2 = y2;
			
			recalculate(model);
		}
	}
	
	public Line2D getScreenLine(ImageModel model) {
		if (screenLine == null)
			screenLine = new Line2D.Double();
		ImageAttributes attrs = model.getAttributes();
		Point2D.Double point = new Point2D.Double();
		
		attrs.imageToScreen(line.x1, line.y1, point);
		// Adding 0.5 and then casting rounds non-negative values to the nearest pixel, e.g. 3.6
		// gives 4 and 3.4 gives 3. The cast truncates toward zero, so -0.7 gives 0.
		int x = (int) (point.x + 0.5f), y = (int) (point.y + 0.5f), x2, y2;;
		attrs.imageToScreen(line.x2, line.y2, point);
		x2 = (int) (point.x + 0.5f);
		y2 = (int) (point.y + 0.5f);
		
		screenLine.setLine(x, y, x2, y2);
		
		return screenLine;
	}

	/**
	 * Builds the axis-aligned box of the two endpoints, e.g. (10,20)-(4,30) gives x 4, y 20, width
	 * 6, height 10.
	 */
	@Override
	protected void caclulateBounds() {
		double minx = Integer.MAX_VALUE;
		double miny = Integer.MAX_VALUE;
		double maxx = Integer.MIN_VALUE;
		double maxy = Integer.MIN_VALUE;
		
		if (line.x1 < minx)
			minx = line.x1;
		if (line.x1 > maxx)
			maxx = line.x1;
		
		if (line.y1 < miny)
			miny = line.y1;
		if (line.y1 > maxy)
			maxy = line.y1;
		
		if (line.x2 < minx)
			minx = line.x2;
		if (line.x2 > maxx)
			maxx = line.x2;
		
		if (line.y2 < miny)
			miny = line.y2;
		if (line.y2 > maxy)
			maxy = line.y2;
		
		bounds.x = minx;
		bounds.y = miny;
		bounds.width = maxx - minx;
		bounds.height = maxy - miny;
	}

	/**
	 * Length of the segment, e.g. (0,0)-(3,4) gives 5.
	 */
	@Override
	protected void calculateArea(ImageModel model) {
		double dx = line.x2 - line.x1;
		double dy = line.y2 - line.y1;
		
		area = Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * A line carries no pixel statistics here, so all of them are reset to zero.
	 */
	@Override
	protected void calculateAverageValue(ImageModel model) {
		minValue = 0;
		maxValue = 0;
		averageValue = 0;
		variance = 0;
		stdDeviation = 0;
	}

	/**
	 * Places the label at whichever of start, midpoint or end is nearest to the centre of rect.
	 * Ties go to the end point, because the first two tests each need a strict win. Reads
	 * screenLine as cached by getScreenLine, and centerX/centerY as set by calculateCenter.
	 */
	@Override
	public void getScreenLabelAnchor(ImageModel model, Rectangle rect, Point screenAnchor) {
		double cx = rect.getCenterX(), cy = rect.getCenterY();
		
		if (screenCenter == null)
			screenCenter = new Point2D.Double();
		model.getAttributes().imageToScreen(centerX, centerY, screenCenter);
		
		double distfromStart = Math.sqrt((cx - screenLine.getX1()) * (cx - screenLine.getX1()) +
									   	 (cy - screenLine.getY1()) * (cy - screenLine.getY1()));
		double distfromCenter = Math.sqrt((cx - screenCenter.x) * (cx - screenCenter.x) +
			   	 						  (cy - screenCenter.y) * (cy - screenCenter.y));
		double distfromEnd = Math.sqrt((cx - screenLine.getX2()) * (cx - screenLine.getX2()) +
			 						   (cy - screenLine.getY2()) * (cy - screenLine.getY2()));
		
		if (distfromStart < distfromCenter && distfromStart < distfromEnd) {
			screenAnchor.x = (int) (screenLine.getX1() + 0.5f);
			screenAnchor.y = (int) (screenLine.getY1() + 0.5f);
		} else
			if (distfromCenter < distfromStart && distfromCenter < distfromEnd) {
				screenAnchor.x = (int) (screenCenter.x + 0.5f);
				screenAnchor.y = (int) (screenCenter.y + 0.5f);
			}
			else {
				screenAnchor.x = (int) (screenLine.getX2() + 0.5f);
				screenAnchor.y = (int) (screenLine.getY2() + 0.5f);
			}
		
	}

	@Override
	protected void calculateCenter() {
		centerX = line.x1 + (line.x2 - line.x1) / 2;
		centerY = line.y1 + (line.y2 - line.y1) / 2;
	}

	@Override
	public boolean contains(ImageModel model, ImageArea region) {
		return false;
	}

	@Override
	public boolean containsPartially(ImageModel model, ImageArea region) {
		return false;
	}
	
	/**
	 * prc is the fraction along p1 to p2, e.g. 0.5 between (0,0) and (10,4) gives (5,2). Values
	 * outside 0..1 extrapolate past the ends.
	 */
	protected Point2D calculatePointOnLine(double prc, Point2D p1, Point2D p2) {
		double						dx = p2.getX() - p1.getX(); 
		double						dy = p2.getY() - p1.getY();
		return new Point2D.Double(p1.getX() + prc * dx, p1.getY() + prc * dy);
	}
	
	/**
	 * Tests the 1x1 square centred on the given pixel against the cached screen line.
	 */
	@Override
	public boolean containsScreenPoint(int ptX, int ptY) {
		return screenLine.intersects(ptX - 0.5, ptY - 0.5, 1, 1);
	}
	
	@Override
	public boolean screenLineIntersection(ImageModel model, int x1, int y1, int x2, int y2, Point intersection) {
		intersection.x = x1;
		intersection.y = y1;
		return true;
	}

}
