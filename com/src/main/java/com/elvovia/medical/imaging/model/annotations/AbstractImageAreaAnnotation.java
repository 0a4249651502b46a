/*
 * Builds and draws the text label of an area annotation and the leader line from the area to it,
 * and edits the label through a dialog. getLabels collects the name, the user's label lines and
 * the measurements read from getImageArea(). drawLabel sizes a rectangle around those lines and
 * positions it from labelCenterX/Y, which are kept in image coordinates and converted to the
 * screen on every draw. drawLabel must set labelRect and labelAnchorPoint before it calls
 * drawLabelLine, which reads both. The transient fields are drawing helpers built lazily on first
 * use; resetCaches drops them.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.arrow.ArrowHead;
import com.elvovia.medical.imaging.model.annotations.arrow.ArrowHeadGreater;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Abstract base class of all image area annotations. 
 */
public abstract class AbstractImageAreaAnnotation extends
		AbstractImageAnnotation implements ImageAreaAnnotation {
	private static final long serialVersionUID = 3213467720470384285L;
	public static final int MOVE_LABEL = 5;
	/**
	 * Dashed one-pixel stroke, 3 px on and 1 px off, used for the leader line only when no arrow
	 * is shown.
	 */
	static Stroke labelLineStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 1f, new float[] { 3f, 1f }, 0f);
	String userLabel;
	/**
	 * userLabel split at newlines; getUserLabels fills it when it is empty, and setUserLabel
	 * clears it so the next call splits the new text.
	 */
	transient ArrayList<String> userLabelLines;
	boolean hideMeasurements;
	boolean showArrow;
	/**
	 * Label centre in image coordinates; both values at zero means the label has no position yet,
	 * and drawLabel then computes a default one.
	 */
	double labelCenterX = 0f;
	double labelCenterY = 0f;
	/**
	 * Holds the area's screen centre during default placement, then the point where the leader
	 * line attaches after getScreenLabelAnchor.
	 */
	transient Point labelAnchorPoint;
	transient Rectangle screenBounds;
	transient Point labelLinePoint;
	transient Rectangle labelRect;
	transient DecimalFormat format;
	transient ArrowHead arrow;

	/**
	 * Reset the cached drawing helpers.
	 */
	protected void resetCaches() {
		// Each cleared helper is recreated by the method that needs it on the next paint.
		labelAnchorPoint = null;
		screenBounds = null;
		labelLinePoint = null;
		labelRect = null;
		format = null;
		arrow = null;
	}

	/**
	 * Draw an arrow head.
	 */
	protected void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2) {
		// The arrow head is created on first use and then reused for every later arrow.
		if (arrow == null)
			arrow = new ArrowHeadGreater();
		arrow.paint(g, new Point(x1, y1), new Point(x2, y2));
	}

	/**
	 * Draw line between label and ROI.
	 */
	protected void drawLabelLine(ImageModel imageModel, Graphics2D g) {
		ImageArea area = getImageArea();
		ImageAttributes attrs = imageModel.getAttributes();
		Point2D.Double screenPoint = new Point2D.Double();
		// Adding 0.5 before the int cast rounds a non-negative screen coordinate to the nearest
		// pixel, so 10.6 becomes 11.
		attrs.imageToScreen(labelCenterX, labelCenterY, screenPoint);
		int endX = (int) (screenPoint.x + 0.5);
		int endY = (int) (screenPoint.y + 0.5);

		if (labelLinePoint == null)
			labelLinePoint = new Point();
		// labelLinePoint receives the point where the segment from the anchor to the label centre
		// crosses the area; with no crossing, no line is drawn.
		if (!area.screenLineIntersection(imageModel, labelAnchorPoint.x,
				labelAnchorPoint.y, endX, endY, labelLinePoint))
			return;

		// The outcode tells on which sides of labelRect the anchor lies, and the line start moves
		// 4 px outside those edges; an anchor left of and above the label gives (labelRect.x - 4,
		// labelRect.y - 4), and an axis with no outside flag keeps the label centre coordinate.
		int labelQuadrant = labelRect.outcode(labelAnchorPoint.x,
				labelAnchorPoint.y);
		int startX = endX;
		if ((labelQuadrant & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT)
			startX = labelRect.x + labelRect.width + 4;
		else if ((labelQuadrant & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT)
			startX = labelRect.x - 4;
		int startY = endY;
		if ((labelQuadrant & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM)
			startY = labelRect.y + labelRect.height + 4;
		else if ((labelQuadrant & Rectangle.OUT_TOP) == Rectangle.OUT_TOP)
			startY = labelRect.y - 4;

		// Don't draw line if the line segment is complete inside the ROI
		if (area.containsScreenPoint(startX, startY))
			return;
		Stroke oldStroke = g.getStroke();
		// Without an arrow the line is dashed; with one it keeps the current stroke and gets a
		// head pointing at the area.
		if (!showArrow)
			g.setStroke(labelLineStroke);
		// Draw line to label anchor
		g.drawLine(labelLinePoint.x, labelLinePoint.y, startX, startY);
		if (showArrow)
			drawArrow(g, startX, startY, labelLinePoint.x, labelLinePoint.y);
		// The caller's stroke is restored so later drawing is not dashed.
		g.setStroke(oldStroke);
	}

	protected ArrayList<String> getUserLabels() {
		// The returned list is the cached one itself, so a caller that changes it changes what
		// later paints show.
		if (userLabelLines == null)
			userLabelLines = new ArrayList<String>(10);

		// The split happens only when the cache is empty, so repeated paints reuse the lines until
		// setUserLabel clears them.
		if (userLabelLines.isEmpty() && userLabel != null) {
			for (String lines : userLabel.split("\n")) // Label may have multiple
				// lines!
				userLabelLines.add(lines);
		}
		return userLabelLines;
	}

	/**
	 * Generate the labels.
	 */
	protected ArrayList<String> getLabels(ImageModel imageModel) {
		// Returns a new list on every call, in this order: name line, user label lines, area,
		// min/max, mean, standard deviation, volume and an optional compression warning.
		ImageArea area = getImageArea();
		String str;
		ArrayList<String> lines = new ArrayList<String>(10);

		// Pattern "##0.##" gives at most two decimals and no grouping, so 1234.567 prints as
		// 1234.57.
		if (format == null)
			format = new DecimalFormat("##0.##");
		StringDictionary dict = StringDictionary.getInstance();

		if (!hideMeasurements) {
			str = getName();
			// A null name still adds an empty line, so the measurement lines keep their positions.
			if (str == null)
				str = "";
			else
				str = str + ":";
			lines.add(str);
		}

		ArrayList<String> labels = getUserLabels();
		lines.addAll(labels);

		if (!hideMeasurements) {
			double area2 = area.getArea();
			// Below 50 the area is shown as whole mm² by truncation (49.9 gives 49 mm²); from 50
			// up it is divided by 100 and shown in cm² (250 gives 2.5 cm²).
			if (area2 < 50) {
				str = dict.getString("Label.noah.imaging.AreaAnnotation.area")
						+ ": " + (int) area2 + " mm" + '\u00B2';
			} else {
				str = dict.getString("Label.noah.imaging.AreaAnnotation.area")
						+ ": " + format.format(area2 / 100.) + " cm"
						+ '\u00B2';
			}
			// The pixel count of the area is appended to the same line.
			str += " (" + area.getPixelArea() + " px)";
			lines.add(str);

			lines.add(dict
					.getString("Label.noah.imaging.AreaAnnotation.minmax")
					+ ": "
					+ format.format(area.getMinValue())
					+ " ... "
					+ format.format(area.getMaxValue()));

			lines.add(dict.getString("Label.noah.imaging.AreaAnnotation.mean")
					+ ": " + format.format(area.getAverageValue()));

			lines.add(dict.getString("Label.noah.imaging.AreaAnnotation.stddev")
					+ ": " + format.format(area.getStandardDeviation()));

			double volume2 = area.getVolume();
			// Volume uses the same scheme with a threshold of 500 and a factor of 1000: 499.8
			// gives 499 mm³, 1500 gives 1.5 cm³.
			if (volume2 < 500) {
				str = dict
				.getString("Label.noah.imaging.AreaAnnotation.volume")
				+ ": " + (int) volume2 + " mm"
				+ '\u00B3';
			} else {
				str = dict
				.getString("Label.noah.imaging.AreaAnnotation.volume")
				+ ": " + format.format(volume2 / 1000.) + " cm"
				+ '\u00B3';
			}
			lines.add(str);

			// A compression factor above 1 appends the warning text, one list entry for each of
			// its lines.
			if (imageModel.getCompressionFactor() > 1) {
				str = dict
				.getString("Label.noah.imaging.AreaAnnotation.compressionWarning");
				// Label may have multiple lines!
				for (String comment : str.split("\n"))
					lines.add(comment);
			}
		}
		return lines;
	}

	protected boolean canDrawLabel() {
		// The label is drawn in modes 0, 2, 3, 4 and MOVE_LABEL; mode 1 and any other value skip
		// it.
		return mode == 0 || mode == 4 || mode == MOVE_LABEL
				|| mode == 2 || mode == 3;
	}

	/**
	 * Draw the label.
	 */
	protected void drawLabel(JImagingViewer viewer, ImageModel imageModel,
			Graphics2D g, Rectangle viewR, Color fg) {

		if (!canDrawLabel())
			return;

		ImageArea area = getImageArea();
		ImageAttributes attrs = imageModel.getAttributes();
		Font oldFont = g.getFont();
		Color oldColor;
	
		// Font size follows the size of the view rectangle, so the label scales with the viewer.
		g.setFont(UITools.getArialFont(Font.PLAIN, FontManager
				.suggestAnnotationFontSize(viewR)));
		ArrayList<String> lines = getLabels(imageModel);

		// Nothing to draw when measurements are hidden and there is no user label
		if (lines.isEmpty()) {
			g.setFont(oldFont);
			return;
		}

		if (labelRect == null)
			labelRect = new Rectangle();

		// The widest line is chosen by character count, not by pixel width, and its pixel width
		// becomes the label width.
		String maxLengthLine = lines.get(0);
		for (String line : lines) {
			if (line.length() > maxLengthLine.length())
				maxLengthLine = line;
		}

		labelRect.width = g.getFontMetrics().stringWidth(maxLengthLine);
		int lineHeight = g.getFontMetrics().getHeight();
		// Height is one line height per line minus half a line: three lines at 16 px give 48 - 8 =
		// 40 px.
		labelRect.height = lineHeight * lines.size() - lineHeight / 2;

		if (labelAnchorPoint == null)
			labelAnchorPoint = new Point();
		area.getScreenCenter(imageModel, labelAnchorPoint);

		if (screenBounds == null)
			screenBounds = new Rectangle();
		area.getScreenBounds(imageModel, screenBounds);

		int labelCenterX2;
		int labelCenterY2;
		// Default placement puts the label centre below and right of the area: centre (100,100),
		// area bounds 40x20 and label 60x40 give (150.5,130.5), rounded down to (150,130); it is
		// then stored in image coordinates so later draws reuse it.
		if ((labelCenterX == 0) && (labelCenterY == 0)) {
			labelCenterX2 = (int) (labelAnchorPoint.x + screenBounds.width / 2.0
					+ labelRect.width / 2.0 + 0.5);
			labelCenterY2 = (int) (labelAnchorPoint.y + screenBounds.height / 2.0
					+ labelRect.height / 2.0 + 0.5);
			Point2D.Double imagePoint = new Point2D.Double();
			attrs.screenToImage(labelCenterX2, labelCenterY2, imagePoint);
			labelCenterX = imagePoint.x;
			labelCenterY = imagePoint.y;
		} else {
			Point2D.Double screenPoint = new Point2D.Double();
			attrs.imageToScreen(labelCenterX, labelCenterY, screenPoint);
			labelCenterX2 = (int) (screenPoint.x + 0.5);
			labelCenterY2 = (int) (screenPoint.y + 0.5);
		}
		labelRect.x = labelCenterX2 - labelRect.width / 2;
		labelRect.y = labelCenterY2 - labelRect.height / 2;

		// The anchor is replaced by the point where the area attaches to the placed label, which
		// drawLabelLine needs as its start.
		area.getScreenLabelAnchor(imageModel, labelRect, labelAnchorPoint);
		drawLabelLine(imageModel, g);

		int posX = labelRect.x;
		// The first baseline sits half a line below the top edge, and each further line moves down
		// one line height.
		int posY = labelRect.y + lineHeight / 2;
		oldColor = g.getColor();

		for (String line : lines) {
			g.setColor(fg);
			g.drawString(line, posX, posY);
			posY += lineHeight;
		}
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * If true, only the text is editable.
	 */
	protected boolean onlyTextIsEditable() {
		// A subclass that returns true gets a dialog with only the text field, without the two
		// check boxes.
		return false;
	}

	/**
	 * Return a stripped String.
	 */
	protected String stripWhitespace(String s) {
		// Null and empty strings are returned unchanged.
		if (s != null && s.length() != 0)
			return s.trim();
		else
			return s;
	}

	/**
	 * Handle label editing.
	 */
	protected boolean handleLabelEditing(JImageView imageview,
			ImageModel imageModel, Graphics2D g, int x, int y, int buttons,
			int clickCount) {
		Object[] msg;
		String str;

		// Only a double click opens the dialog, and it returns true whether the dialog is
		// confirmed or cancelled.
		if (clickCount == 2) {
			if (onlyTextIsEditable()) {
				// The text area is prefilled with the current label and read back from msg[1] on
				// OK.
				msg = new Object[] { "Label Text",
						new JTextArea(userLabel, 4, 20) };

				if (JOptionPane.showConfirmDialog(imageview, msg, "Label",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					str = ((JTextArea) msg[1]).getText();
					// Text that is empty or only whitespace keeps the previous label; other text
					// is stored untrimmed.
					if (str != null && stripWhitespace(str).length() > 0)
						setUserLabel(str);
				}
			} else {
				msg = new Object[] { "Label Text",
						new JTextArea(userLabel, 4, 20),
						new JCheckBox("Hide Measurements", hideMeasurements),
						new JCheckBox("Show arrow", showArrow) };

				if (JOptionPane.showConfirmDialog(imageview, msg, "Label",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					str = ((JTextArea) msg[1]).getText();
					if (str != null && stripWhitespace(str).length() > 0)
						setUserLabel(str);
					// On OK both check boxes are applied even when the text is left unchanged.
					setHideMeasurements(((JCheckBox) msg[2]).isSelected());
					setShowArrow(((JCheckBox) msg[3]).isSelected());
				}
			}
			return true;
		} else
			return false;
	}

	@Override
	public String toString() {
		ImageArea area = getImageArea();
		return getName() + ": " + area.getMinValue() + ", "
				+ area.getMaxValue();
	}

	public String getUserLabel() {
		return userLabel;
	}

	public void setUserLabel(String str) {
		// Clearing the cached lines makes getUserLabels split the new text on its next call.
		userLabel = str;
		if (userLabelLines != null)
			userLabelLines.clear();
	}

	public boolean hideMeasurements() {
		return hideMeasurements;
	}

	public void setHideMeasurements(boolean hide) {
		hideMeasurements = hide;
	}

	public boolean showArrow() {
		return showArrow;
	}

	public void setShowArrow(boolean show) {
		showArrow = show;
	}
}
