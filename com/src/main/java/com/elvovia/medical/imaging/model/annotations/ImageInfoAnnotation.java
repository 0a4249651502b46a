/*
 * Paints a fixed overlay on a DICOM image view: patient text chosen by modality, orientation
 * letters with tilt angles, centimetre rulers along the right and bottom edges, and a colour bar
 * for the lookup table with value labels. paintAnnotation is the entry point. It stores the viewer
 * context, the image and a copy of the viewport in fields, calls init to build fonts and the
 * size-warning flag from the modality, derives fontHeight and windowMargins, and then runs each
 * enabled painter in turn. The painters share these fields and the ruler edges, so the state is
 * valid only during or after a paint, and painting is synchronized per instance. Text layers are
 * built with this object, which exposes fonts, tags, image, imageRect and margins through public
 * getters.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.layers.BasicAnnotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.CRannotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.CTannotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.ElvoviaAnnotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.MRannotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.RFannotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.USannotationLayer;
import com.elvovia.medical.imaging.model.annotations.layers.XAannotationLayer;
import com.elvovia.medical.imaging.model.geometry.OrientationOfSlice;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ImageInfoAnnotation extends AbstractImageAnnotation {

	private static final long serialVersionUID = 7738014760193129852L;
	/**
	 * Layer name returned by getLayer for this annotation.
	 */
	public static final String LAYER = "ImageInfo";

	/**
	 * One-pixel stroke set before the rulers and the LUT bar are drawn; paintScaleBar restores the
	 * previous stroke when it finishes normally.
	 */
	static final Stroke SCALEBAR__LINE_STROKE = new BasicStroke(1.0f);

	/**
	 * Pixel distances from the right edge to the vertical ruler and from the bottom edge to the
	 * horizontal ruler, used by paintScaleBar.
	 */
	public static final int SCALEBAR__VERT_MARGIN = 12;
	public static final int SCALEBAR__HORZ_MARGIN = 12;
	public static final int SCALEBAR__VERT_TEXT_FROM_RULER = 15;
	/**
	 * Gap in pixels between the right end of the horizontal ruler and its cm label.
	 */
	public static final int SCALEBAR__HORZ_TEXT_FROM_RULER = 5;
	/**
	 * Fractions of the viewport height (top, bottom) and width (left, right) kept free at each end
	 * of the rulers; with 0.3 at both ends a ruler can span at most 40% of that side, e.g. height
	 * 500 gives edges at 150 and 350.
	 */
	public static final float SCALEBAR__VERTICAL_TOP = 0.3f;
	public static final float SCALEBAR__VERTICAL_BOTTOM = 0.3f;
	public static final float SCALEBAR__HORIZONTAL_LEFT = 0.3f;
	public static final float SCALEBAR__HORIZONTAL_RIGHT = 0.3f;
	/**
	 * Fractions of the viewport height kept clear above and below the LUT bar when the font-based
	 * edges would make it shorter than 100 pixels; 0.375 at both ends leaves a quarter of the
	 * height for the bar.
	 */
	public static final float LUTBAR__VERTICAL_TOP = 0.375f;
	public static final float LUTBAR__VERTICAL_BOTTOM = 0.375f;
	public static final int LUTBAR__LEFT_MARGIN = 30;

	/**
	 * Drawn in italics under the horizontal ruler when init finds a CR, RF or XA modality; the
	 * bottom orientation letter moves up one text line to make room for it.
	 */
	public static final String SCALEBAR__SIZE_WARNING = "(Sizes are approximate)";

	/**
	 * Minimum pixel gap between neighbouring half-centimetre positions for the half-cm ticks; the
	 * full-cm ticks compare twice that gap with the second threshold, so a gap of 5 shows only
	 * full-cm ticks.
	 */
	public static final int SCALEBAR__DISTANCE_BETWEEN_CM_THRESHOLD = 10;

	public static final int SCALEBAR__DISTANCE_BETWEEN_CM_AND_HCM_THRESHOLD = 10;

	/**
	 * Padding set in paintAnnotation as 5 plus half the text height (16 gives 13); it offsets
	 * labels from the viewport edges and sets tick, cap and label offsets on the rulers and LUT
	 * bar.
	 */
	public int windowMargins;

	public static final int PATIENT_POSITION__ORIENTATION_LABEL_DISTANCE_FROM_TOP = 22;

	public static final int PATIENT_POSITION__ORIENTATION_LABEL_DISTANCE_FROM_RIGHT = 20;

	public static final boolean PATIENT_POSITION__DRAW_LABEL_BACKGROUND = false;

	public static final int NATURAL = 0;
	public static final int DERIVED = 1;

	/**
	 * Ruler edges from the latest paintScaleBar; the ruler drawers fall back to them for the
	 * full-span line and its label when less than one centimetre fits.
	 */
	private int scaleBarTopEdge;
	private int scaleBarBottomEdge;
	private int scaleBarLeftEdge;
	private int scaleBarRightEdge;

	/**
	 * LUT bar edges from the latest paintLutBar.
	 */
	private int lutBarTopEdge;
	private int lutBarBottomEdge;

	/**
	 * Indexes into patientPosition: the first four pick a side of the image, the last three pick a
	 * part of its label (main letter, smaller secondary letter, angle text).
	 */
	static int TOP = 0;
	static int RIGHT = 1;
	static int BOTTOM = 2;
	static int LEFT = 3;
	static int LETTER = 0;
	static int SUBLETTER = 1;
	static int ANGLE = 2;
	/**
	 * Labels per side, filled by paintPatientPosition. The array lives across paints, so an entry
	 * not written in the current paint keeps its earlier value; the switches below write only
	 * LETTER for RIGHT and BOTTOM.
	 */
	String[][] patientPosition = new String[4][3];

	/**
	 * Slice orientation read from the image in init; paintPatientPosition draws nothing when it is
	 * null.
	 */
	OrientationOfSlice orientation;

	/**
	 * Line height and descent of the Graphics font, set in paintAnnotation and measured again at
	 * the start of paintPatientPosition; the LUT bar edges and several label positions are
	 * multiples of them.
	 */
	int fontHeight;
	int fontDescent;

	/**
	 * Set to true again at the start of every orientation paint, so every branch below rewrites
	 * its ANGLE entry.
	 */
	boolean showAngles = true;

	/**
	 * The position, subscript, scale-bar and warning fonts are built in init from fontName and the
	 * suggested size; the subscript and warning fonts are two points smaller.
	 */
	Font patientPositionTextFont;
	Font patientPositionSubscriptFont;
	Font patientDataTextFont;
	Font patientDataContrastFont;
	Font scaleBarTextFont;
	Font scaleBarWarningFont;

	/**
	 * Copy of the rectangle passed to paintAnnotation; label and ruler positions are computed from
	 * its width and height only, not from its x and y.
	 */
	public Rectangle viewport;
	private ImageModel image;
	/**
	 * Passed to the built-in text layers; custom layers are not given it.
	 */
	private boolean isPrinting;

	/**
	 * Text size FontManager suggests for the current viewport, recomputed on every init.
	 */
	int suggestedFontSize;
	/**
	 * Assigned in init, so it is null until the first paint reaches init.
	 */
	private String fontName;

	/**
	 * Asks FontManager for a font on each call, sized from the current viewport; like the two
	 * getters below it depends on fontName and viewport from a paint.
	 */
	public Font getTextFont() {
		return FontManager.create(getFontName(), Font.BOLD, FontManager
				.suggestTextFontSize(viewport));
	}

	public Font getContrastFont() {
		return FontManager.create(getFontName(), Font.BOLD, FontManager
				.suggestContrastFontSize(viewport));
	}

	public Font getBiggerFont() {
		return FontManager.create(getFontName(), Font.BOLD, FontManager
				.suggestBiggerFontSize(viewport));
	}

	/**
	 * Switches for the four painters run by paintAnnotation; the constructor turns all four on,
	 * and only the first three have setters here.
	 */
	private boolean displayPatientData;
	private boolean displayPatientPosition;
	private boolean displayScaleBar;
	private boolean displayLutBar;

	@SuppressWarnings("unchecked")
	private Constructor customAnnotationLayerConstructor = null;

	/**
	 * DICOM header of the image, refreshed by paintPatientData and exposed through getTags; null
	 * until the first paint that draws patient data.
	 */
	private DicomObject tags;

	/**
	 * Copy of the paint rectangle that paintAnnotation passes to
	 * ImageAttributes.calcViewingBounds; exposed through getImageRect.
	 */
	Rectangle imageRect;

	/**
	 * True for CR, RF and XA images; adds the approximate-size warning under the horizontal ruler
	 * and raises the bottom orientation letter by one text line.
	 */
	private boolean displaySizeWarning;

	int minTextFontSize;
	int maxTextFontSize;

	/**
	 * Viewer context captured on each paint and used only to log exceptions; it may be null, so
	 * every log call checks it first.
	 */
	private NoahContext ctx;

	public ImageInfoAnnotation() {
		displayPatientData = true;
		displayPatientPosition = true;
		displayScaleBar = true;
		displayLutBar = true;
	}

	/**
	 * The class needs a public constructor taking an ImageInfoAnnotation and a Color. Otherwise
	 * the error is logged and the custom layer is cleared, so the modality-based layers are used.
	 * ctx is only set during a paint, so failures before the first paint are not logged.
	 */
	@SuppressWarnings("unchecked")
	public void setCustomPatientAnnotation(Class annotationClass) {
		try {
			@SuppressWarnings("unchecked")
			Constructor constructor = annotationClass
					.getConstructor(ImageInfoAnnotation.class, Color.class);
			customAnnotationLayerConstructor = constructor;
		} catch (Exception e) {
			// A null class also ends here, since calling getConstructor on it throws
			// NullPointerException.
			if(ctx!=null) ctx.logException(e);
			customAnnotationLayerConstructor = null;
		}
	}

	/**
	 * Takes effect on the next paint; patient data is also skipped whenever the image's attributes
	 * report text as hidden.
	 */
	public void setPatientDataVisibility(boolean visibleFlag) {
		displayPatientData = visibleFlag;
	}

	public void setPatientPositionVisibility(boolean visibFlag) {
		displayPatientPosition = visibFlag;
	}

	public void setScaleBarVisibility(boolean visibFlag) {
		displayScaleBar = visibFlag;
	}

	@Override
	public String getLayer() {
		return LAYER;
	}

	/**
	 * Converts radians to whole degrees and folds angles above 90 to their supplement, so 100 and
	 * 80 degrees print alike. Example: 2.0 rad is 114.6 degrees, folded to 65.4, giving " 65°"
	 * with a leading space; 0.01 rad is 0.57 degrees and gives an empty string, as do pi (folded
	 * to 0) and any negative angle.
	 */
	public String getDegreesString(double radians) {

		double degrees = Math.toDegrees(radians);

		if (degrees > 90.00) {
			degrees = 180.00 - degrees;
		}

		if (degrees < 1.0)
			return "";

		return String.format(" %.0f\u00B0", degrees);

	}

	/**
	 * Ruler length left after removing the top and bottom fractions, each truncated on its own.
	 * Example: height 500 gives 500 - 150 - 150 = 200.
	 */
	protected int getMaxVerticalBarHeight(Rectangle viewport) {
		int topEdge = (int) (viewport.height * SCALEBAR__VERTICAL_TOP);
		int bottomEdge = (int) (viewport.height * SCALEBAR__VERTICAL_BOTTOM);

		return viewport.height - topEdge - bottomEdge;
	}

	/**
	 * Subtracts a margin taken from the height fraction and one taken from the width fraction.
	 * Example: width 600 and height 500 give 600 - 150 - 180 = 270.
	 */
	protected int getMaxHorizontalBarHeight(Rectangle viewport) {
		int vertMargin = (int) (viewport.height * SCALEBAR__VERTICAL_BOTTOM);
		int horzMargin = (int) (viewport.width * SCALEBAR__HORIZONTAL_RIGHT);

		return viewport.width - vertMargin - horzMargin;
	}

	/**
	 * Precondition: image must be a DicomImageModel, since both casts throw ClassCastException
	 * otherwise and only NoahException is caught. A NoahException while reading the modality is
	 * logged and leaves displaySizeWarning at its previous value, and the fonts are still built.
	 */
	public void init() {
		try {

			DicomImageModel imageModel = (DicomImageModel) image;
			String modality = imageModel.getImageDefinition().getString(
					Tag.Modality);

			// Only CR, RF and XA get the approximate-size warning; a missing modality turns it
			// off.
			if (modality != null
					&& (modality.equals("CR") || modality.equals("RF") || modality
							.equals("XA"))) {
				displaySizeWarning = true;
			} else {
				displaySizeWarning = false;
			}
		} catch (NoahException e) {
			if(ctx!=null) ctx.logException(e);
		}

		suggestedFontSize = FontManager.suggestTextFontSize(viewport);
		// Font name used by every font this class builds, including those returned by the public
		// getters.
		fontName = "Tahoma";

		// Read again on each paint, so the letters follow the image passed to the latest paint.
		orientation = ((DicomImageModel) image).getOrientation();
		patientPositionTextFont = FontManager.create(fontName, Font.BOLD,
				suggestedFontSize);
		patientPositionSubscriptFont = FontManager.create(fontName, Font.BOLD,
				suggestedFontSize - 2);

		scaleBarTextFont = FontManager.create(fontName, Font.BOLD,
				suggestedFontSize);
		scaleBarWarningFont = FontManager.create(fontName, Font.ITALIC,
				suggestedFontSize - 2);

	}

	/*************************************************************************
	 * Orientation Letter Rendering
	 */
	private void paintPatientPosition(Graphics2D g, ImageAnnotationColors parms) {
		    // Every part of the orientation labels is drawn in this label colour.
		    Color textColor = parms.getLabelColor();
			// Without an orientation the method returns at the else branch and draws nothing, not
			// even the orientation description.
			if (orientation != null
					&& orientation.getOrientationDescription() != "Undefined") {
				// These metrics come from the font g holds on entry, which earlier painters may
				// have changed, not from patientPositionTextFont; they place all four labels.
				fontHeight = g.getFontMetrics().getHeight();
				fontDescent = g.getFontMetrics().getDescent();

				showAngles = true;

				Double[] from;
				Double[] to;

				// Index 0 of each array is the angle that selects the main letter, compared
				// against the head, face and left angles; index 1 selects the secondary letter.
				from = orientation.getSliceXorientationAngles();
				to = orientation.getSliceYorientationAngles();

				// Print Slice direction "X" orientation
				switch (orientation.getSliceXPartitionSubvolume()) {

				// The subvolume index 0 to 7 selects the letters; inside a case the main letter
				// follows the axis whose angle equals from[0], head first, then face, otherwise
				// left. Cases 2, 3, 6 and 7 put S on the left for the head axis, the others I;
				// cases 0 to 3 put P on the left for the face axis, 4 to 7 A; cases 0, 3, 4 and 7
				// put R on the left otherwise, the others L. Any other index leaves LEFT and RIGHT
				// unchanged.
				case 0:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "I";
						patientPosition[RIGHT][LETTER] = "S";
						// The secondary letter is written only for a non-zero tilt; which letter
						// depends on whether from[1] matches the other named angle.
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "P";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						// getDegreesString gives a non-empty string only for a non-zero angle, so
						// a non-empty ANGLE always comes with a SUBLETTER written in the same
						// branch; the drawing code draws the secondary letter only when ANGLE is
						// non-empty.
						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "P";
						patientPosition[RIGHT][LETTER] = "A";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "R";
						patientPosition[RIGHT][LETTER] = "L";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 1:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "I";
						patientPosition[RIGHT][LETTER] = "S";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "L";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "P";
						patientPosition[RIGHT][LETTER] = "A";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "L";
						patientPosition[RIGHT][LETTER] = "R";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				// Case 2 differs from case 0 in the main letters of the head and left branches and
				// in two secondary letters; each case carries its own table and needs separate
				// checking when edited.
				case 2:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "S";
						patientPosition[RIGHT][LETTER] = "I";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "P";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "P";
						patientPosition[RIGHT][LETTER] = "A";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "L";
						patientPosition[RIGHT][LETTER] = "R";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 3:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "S";
						patientPosition[RIGHT][LETTER] = "I";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "P";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "P";
						patientPosition[RIGHT][LETTER] = "A";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "R";
						patientPosition[RIGHT][LETTER] = "L";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 4:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "I";
						patientPosition[RIGHT][LETTER] = "S";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "A";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "A";
						patientPosition[RIGHT][LETTER] = "P";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "R";
						patientPosition[RIGHT][LETTER] = "L";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "A";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 5:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "I";
						patientPosition[RIGHT][LETTER] = "S";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "P";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "A";
						patientPosition[RIGHT][LETTER] = "P";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "L";
						patientPosition[RIGHT][LETTER] = "R";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "I";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 6:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "S";
						patientPosition[RIGHT][LETTER] = "I";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "A";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "A";
						patientPosition[RIGHT][LETTER] = "P";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "L";
						patientPosition[RIGHT][LETTER] = "R";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;

				case 7:
					if (from[0] == orientation.sliceXvector_patientHead_angle) {
						patientPosition[LEFT][LETTER] = "S";
						patientPosition[RIGHT][LETTER] = "I";
						if (orientation.sliceXvector_patientHead_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientFace_angle)
								patientPosition[LEFT][SUBLETTER] = "P";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientHead_angle);

					} else if (from[0] == orientation.sliceXvector_patientFace_angle) {
						patientPosition[LEFT][LETTER] = "A";
						patientPosition[RIGHT][LETTER] = "P";
						if (orientation.sliceXvector_patientFace_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientFace_angle);

					} else {
						patientPosition[LEFT][LETTER] = "R";
						patientPosition[RIGHT][LETTER] = "L";
						if (orientation.sliceXvector_patientLeft_angle != 0) {
							if (from[1] == orientation.sliceXvector_patientHead_angle)
								patientPosition[LEFT][SUBLETTER] = "S";
							else
								patientPosition[LEFT][SUBLETTER] = "A";
						}

						if (showAngles)
							patientPosition[LEFT][ANGLE] = getDegreesString(orientation.sliceXvector_patientLeft_angle);

					}
					break;
				default:
					break;
				}

				// Print Slice direction "Y" orientation
				switch (orientation.getSliceYPartitionSubvolume()) {

				// Same letter table as the X switch, case for case and branch for branch, but
				// driven by the Y angles in to[] and written to TOP and BOTTOM.
				case 0:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "I";
						patientPosition[BOTTOM][LETTER] = "S";
						// As for X, the secondary letter appears only for a non-zero tilt and is
						// picked by to[1].
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "P";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						// The invariant from the X switch holds here too: a non-empty TOP angle
						// comes with a TOP secondary letter.
						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "P";
						patientPosition[BOTTOM][LETTER] = "A";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "R";
						patientPosition[BOTTOM][LETTER] = "L";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 1:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "I";
						patientPosition[BOTTOM][LETTER] = "S";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "L";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "P";
						patientPosition[BOTTOM][LETTER] = "A";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "L";
						patientPosition[BOTTOM][LETTER] = "R";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 2:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "S";
						patientPosition[BOTTOM][LETTER] = "I";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "P";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "P";
						patientPosition[BOTTOM][LETTER] = "A";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "L";
						patientPosition[BOTTOM][LETTER] = "R";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 3:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "S";
						patientPosition[BOTTOM][LETTER] = "I";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "P";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "P";
						patientPosition[BOTTOM][LETTER] = "A";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "R";
						patientPosition[BOTTOM][LETTER] = "L";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 4:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "I";
						patientPosition[BOTTOM][LETTER] = "S";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "A";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "A";
						patientPosition[BOTTOM][LETTER] = "P";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "R";
						patientPosition[BOTTOM][LETTER] = "L";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "A";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 5:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "I";
						patientPosition[BOTTOM][LETTER] = "S";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "P";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "A";
						patientPosition[BOTTOM][LETTER] = "P";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "L";
						patientPosition[BOTTOM][LETTER] = "R";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "I";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 6:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "S";
						patientPosition[BOTTOM][LETTER] = "I";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "A";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "A";
						patientPosition[BOTTOM][LETTER] = "P";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "L";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "L";
						patientPosition[BOTTOM][LETTER] = "R";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "P";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;

				case 7:
					if (to[0] == orientation.sliceYvector_patientHead_angle) {
						patientPosition[TOP][LETTER] = "S";
						patientPosition[BOTTOM][LETTER] = "I";
						if (orientation.sliceYvector_patientHead_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientFace_angle)
								patientPosition[TOP][SUBLETTER] = "P";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientHead_angle);

					} else if (to[0] == orientation.sliceYvector_patientFace_angle) {
						patientPosition[TOP][LETTER] = "A";
						patientPosition[BOTTOM][LETTER] = "P";
						if (orientation.sliceYvector_patientFace_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "R";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientFace_angle);

					} else {
						patientPosition[TOP][LETTER] = "R";
						patientPosition[BOTTOM][LETTER] = "L";
						if (orientation.sliceYvector_patientLeft_angle != 0) {
							if (to[1] == orientation.sliceYvector_patientHead_angle)
								patientPosition[TOP][SUBLETTER] = "S";
							else
								patientPosition[TOP][SUBLETTER] = "A";
						}

						if (showAngles)
							patientPosition[TOP][ANGLE] = getDegreesString(orientation.sliceYvector_patientLeft_angle);

					}
					break;
				default:
					break;
				}

				// region, width_TOP and width_LEFT are aliases of TOP and LEFT; verticalCorner is
				// set to each side in turn below.
				int region = TOP;

				// Now burn in the orientation letters
				int verticalCorner = LEFT;

				int width_TOP = TOP;
				int width_LEFT = LEFT;

				// Gather the widths of the orientation labels so we can
				// optimally position them
				int width_LETTER = g.getFontMetrics().stringWidth(
						patientPosition[width_TOP][LETTER]);

				// A null part counts as zero width, but the main letter is measured without a
				// check, so TOP must have a LETTER by now. The widths are measured before the font
				// is set below, with the font g holds on entry.
				int width_SUBLETTER = 0;
				if (patientPosition[width_TOP][SUBLETTER] != null)
					width_SUBLETTER = g.getFontMetrics().stringWidth(
							patientPosition[width_TOP][SUBLETTER]);

				int width_ANGLE = 0;
				if (patientPosition[width_TOP][ANGLE] != null)
					width_ANGLE = g.getFontMetrics().stringWidth(
							patientPosition[width_TOP][ANGLE]);

				// Centres the whole top label. Example: viewport width 512 and parts 10, 8 and 30
				// pixels wide give left = (512 - 48) / 2 = 232.
				int left = (viewport.width - (width_LETTER + width_SUBLETTER + width_ANGLE)) / 2;
				// Baseline one text line below half the margin. Example: fontHeight 16 gives
				// windowMargins 13 and a baseline at 6 + 16 = 22.
				int top = (windowMargins / 2) + fontHeight;

				// Render the top label of the image plane
				g.setFont(patientPositionTextFont);

				drawShadowedText(g, patientPosition[region][LETTER], left, top, textColor);

				// The angle goes after the main letter plus the room the secondary letter needs;
				// the secondary letter is then drawn in the smaller font one pixel right of and
				// one pixel below the main letter. With an empty angle neither is drawn.
				if ((patientPosition[region][ANGLE] != null)
						&& !patientPosition[region][ANGLE].equals("")) {
					drawShadowedText(g, patientPosition[region][ANGLE], left + width_LETTER + width_SUBLETTER, top,
							textColor);

					g.setFont(patientPositionSubscriptFont);

					drawShadowedText(g, patientPosition[region][SUBLETTER], left + width_LETTER + 1, top + 1, textColor);

					g.setFont(patientPositionTextFont);

				}

				// The left label starts at the margin, so only its letter and secondary-letter
				// widths are needed to place the angle.
				verticalCorner = LEFT;
				width_LETTER = g.getFontMetrics().stringWidth(patientPosition[width_LEFT][LETTER]);

				if (patientPosition[width_LEFT][SUBLETTER] != null)
					width_SUBLETTER = g.getFontMetrics().stringWidth(patientPosition[width_LEFT][SUBLETTER]);

				left = windowMargins;
				// Baseline that centres the text vertically. Example: height 512, fontHeight 16
				// and descent 4 give (512 + 16) / 2 - 4 = 260.
				top = (viewport.height + fontHeight) / 2 - fontDescent;

				drawShadowedText(g, patientPosition[verticalCorner][LETTER], left, top, textColor);

				if (patientPosition[verticalCorner][ANGLE] != null && !patientPosition[verticalCorner][ANGLE].equals("")) {

					drawShadowedText(g, patientPosition[verticalCorner][ANGLE], left + width_LETTER + width_SUBLETTER,
							top, textColor);

					g.setFont(patientPositionSubscriptFont);

					drawShadowedText(g, patientPosition[verticalCorner][SUBLETTER], left + width_LETTER + 1, top + 1,
							textColor);

					g.setFont(patientPositionTextFont);

				}

				// The right label is right-aligned so its full width ends two margins in from the
				// right edge; unset parts are measured as zero.
				verticalCorner = RIGHT;

				width_LETTER = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][LETTER]);

				if (patientPosition[verticalCorner][SUBLETTER] != null)
					width_SUBLETTER = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][SUBLETTER]);

				else
					width_SUBLETTER = 0;

				if (patientPosition[verticalCorner][ANGLE] != null)
					width_ANGLE = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][ANGLE]);

				else
					width_ANGLE = 0;

				// Example: width 512, a 10-pixel letter with no other parts and margins of 13 give
				// 512 - 10 - 26 = 476.
				left = viewport.width - (width_LETTER + width_SUBLETTER + width_ANGLE) - (windowMargins * 2);

				top = (viewport.height + fontHeight) / 2 - fontDescent;

				drawShadowedText(g, patientPosition[verticalCorner][LETTER], left, top, textColor);

				if ((patientPosition[verticalCorner][ANGLE] != null)
						&& !patientPosition[verticalCorner][ANGLE].equals("")) {
					drawShadowedText(g, patientPosition[verticalCorner][ANGLE],
							left + width_LETTER + width_SUBLETTER, top, textColor);

					g.setFont(patientPositionSubscriptFont);

					drawShadowedText(g, patientPosition[verticalCorner][SUBLETTER], left + width_LETTER + 1, top + 1, textColor);

					g.setFont(patientPositionTextFont);
				}
				// The bottom label is centred like the top one, with unset parts measured as zero.
				verticalCorner = BOTTOM;
				width_LETTER = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][LETTER]);

				if ((patientPosition[verticalCorner][SUBLETTER] != null))
					width_SUBLETTER = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][SUBLETTER]);
				else
					width_SUBLETTER = 0;

				if ((patientPosition[verticalCorner][ANGLE] != null))
					width_ANGLE = g.getFontMetrics().stringWidth(patientPosition[verticalCorner][ANGLE]);
				else
					width_ANGLE = 0;

				left = (viewport.width - (width_LETTER + width_SUBLETTER + width_ANGLE)) / 2;
				// Two margins above the bottom edge, plus one line of the position font when the
				// size warning is shown. Example: height 512, margins 13 and no warning give a
				// baseline at 486.
				top = viewport.height - (windowMargins * 2)
						- (displaySizeWarning ? g.getFontMetrics(
								patientPositionTextFont).getHeight() : 0);

				g.setFont(patientPositionTextFont);

				drawShadowedText(g, patientPosition[verticalCorner][LETTER], left, top, textColor);

				if ((patientPosition[verticalCorner][ANGLE] != null)
						&& !patientPosition[verticalCorner][ANGLE].equals("")) {
					drawShadowedText(g, patientPosition[verticalCorner][ANGLE], left + width_LETTER + width_SUBLETTER,
							top, textColor);

					g.setFont(patientPositionSubscriptFont);

					drawShadowedText(g, patientPosition[verticalCorner][SUBLETTER], left + width_LETTER + 1, top + 1, textColor);

					g.setFont(patientPositionTextFont);
				}

				// The orientation description is right-aligned two margins from the edge, on the
				// same baseline as the top label.
				String label = orientation.getOrientationDescription();
				if (label != null) {
					width_LETTER = g.getFontMetrics().stringWidth(label);
					drawShadowedText(g, label,
							viewport.width - width_LETTER
									- (windowMargins * 2), (windowMargins / 2)
									+ fontHeight, textColor);
				}

			} else {
				return;
			}
	}

	/***********************************************************************
	 * Image Overlay Rendering
	 */

	@Override
	public synchronized void paintAnnotation(JImagingViewer viewer,
			ImageModel image, Graphics2D g2, Rectangle rect,
			boolean isPrinting, ImageAnnotationColors parms) {
		
		// Only the logger comes from the viewer, so a null viewer just turns logging off for this
		// paint.
		this.ctx = viewer==null?null:viewer.getClientContext();
		this.image = image;
		// viewport and imageRect are separate copies of rect; only imageRect is passed to
		// calcViewingBounds.
		this.viewport = (Rectangle) rect.clone();
		this.isPrinting = isPrinting;

		// init must run first: it builds patientPositionTextFont, which the metrics below come
		// from, and sets the orientation, the size-warning flag and the font name the painters
		// use.
		init();
		g2.setFont(patientPositionTextFont);
		fontHeight = g2.getFontMetrics().getHeight();
		fontDescent = g2.getFontMetrics().getDescent();
		// Example: a font height of 16 gives 5 + 8 = 13; integer division drops the half of an odd
		// height.
		windowMargins = 5 + (g2.getFontMetrics().getHeight() / 2);
		
		imageRect = (Rectangle) rect.clone();
		this.image.getAttributes().calcViewingBounds(imageRect, true, null);

		// Runs patient text, rulers, orientation letters and LUT bar in that order; later painters
		// draw over earlier ones and inherit the font, colour and stroke they leave on g2.
		if (displayPatientData && image.getAttributes().isTextVisible())
			paintPatientData(g2, parms);
		if (displayScaleBar)
			paintScaleBar(g2, parms);
		if (displayPatientPosition)
			paintPatientPosition(g2, parms);
		if (displayLutBar)
			paintLutBar(g2, parms);
	}

	private void paintPatientData(Graphics2D g2, ImageAnnotationColors parms) {
		g2.setFont(patientDataTextFont);

		try {
			DicomImageModel imageModel = (DicomImageModel) image;
			// Stored in the field so text layers can read the header through getTags.
			tags = imageModel.getImageDefinition();

			String modality = tags.getString(Tag.Modality);

			// Images without a modality get no patient text at all, not even from a custom layer.
			if (modality == null)
				return;

			Color textColor = parms.getTextColor();

			BasicAnnotationLayer annotation = null;

			// The built-in layer is chosen by modality, with ElvoviaAnnotationLayer for any other
			// modality. A custom layer set through setCustomPatientAnnotation replaces this choice
			// for every modality.
			if (customAnnotationLayerConstructor == null) {
				if (modality.equals("MR"))
					annotation = new MRannotationLayer(this, isPrinting,
							textColor);
				else if (modality.equals("CT"))
					annotation = new CTannotationLayer(this, isPrinting,
							textColor);
				else if (modality.equals("US"))
					annotation = new USannotationLayer(this, isPrinting,
							textColor);
				else if (modality.equals("CR"))
					annotation = new CRannotationLayer(this, isPrinting,
							textColor);
				else if (modality.equals("XA"))
					annotation = new XAannotationLayer(this, isPrinting,
							textColor);
				else if (modality.equals("RF"))
					annotation = new RFannotationLayer(this, isPrinting,
							textColor);
				else
					annotation = new ElvoviaAnnotationLayer(this, isPrinting,
							textColor);

			} else {
				// Custom layers get this object and the text colour only; reflection failures,
				// like any other exception here, are logged and nothing is drawn.
				annotation = (BasicAnnotationLayer) customAnnotationLayerConstructor
						.newInstance(this, textColor);
			}

			annotation.drawTextLayer(g2);
		} catch (Exception e) {
			// Any failure, including a non-DICOM image failing the cast, is logged when a context
			// exists and otherwise dropped; the later painters still run.
			if(ctx!=null) ctx.logException(e);
		}
	}

	/**
	 * Draws the text once in the given colour and leaves that colour set on g2; being final, every
	 * label drawn through it behaves this way.
	 */
	public final void drawShadowedText(Graphics2D g2, String text, int x, int y,
			Color textColor) {
		g2.setColor(textColor);
		g2.drawString(text, x, y);
	}

	private void paintLutBar(Graphics2D g2, ImageAnnotationColors parms) {

		// No bar is drawn when the image returns no table.
		ImageModelLUT imageLUT = image.getImageLUT(true);

		if (imageLUT == null)
			return;

		Color rulerColor = parms.getRulerColor();
		Stroke oldStroke = g2.getStroke();
		g2.setStroke(SCALEBAR__LINE_STROKE);
		Color oldColor = g2.getColor();

		// The edges start nine text lines in from the top and bottom. Example: height 600 and
		// fontHeight 16 give 144 to 456, a 312-pixel bar.
		lutBarTopEdge = 9 * fontHeight;
		lutBarBottomEdge = viewport.height - (9 * fontHeight);
		int maxVerticalBarHeight = lutBarBottomEdge - lutBarTopEdge;

		// Fall back to proportional edges when the bar would be too short
		if (maxVerticalBarHeight < 100) {
			// Example: height 300 with fontHeight 16 gives 144 to 156, only 12 pixels, so the
			// edges become 112 and 187 and the bar is 75 tall; the fallback is taken even when it
			// is not longer.
			lutBarTopEdge = ((int) (viewport.height * LUTBAR__VERTICAL_TOP));
			lutBarBottomEdge = (int) (viewport.height - (viewport.height * LUTBAR__VERTICAL_BOTTOM));
			maxVerticalBarHeight = lutBarBottomEdge - lutBarTopEdge;
		}

		// Midpoint for the middle tick and label, rounded down. Example: 144 + 312 / 2 = 300.
		int middleLutBar = lutBarTopEdge + maxVerticalBarHeight / 2;

		// The bar is 15 pixels wide.
		drawLutBar(g2, imageLUT, 15, lutBarTopEdge, middleLutBar,
				lutBarBottomEdge, rulerColor);

	}

	protected void drawLutBar(Graphics2D g2, ImageModelLUT imageLUT, int width, int topEdge,
			int middle, int bottomEdge, Color lColor) {

		Font oldFont = g2.getFont();
		// Labels use three quarters of the ruler font size, e.g. 12 becomes 9.
		g2.setFont(scaleBarTextFont.deriveFont(scaleBarTextFont.getSize() * 3.0f / 4.0f));

		g2.setColor(lColor);

		// The bar's left side is 1.8 text lines from the viewport's left. Example: fontHeight 16
		// gives 28, so with width 15 the bar spans x = 28 to 43.
		int edge = (int) ((double) fontHeight * 1.8);

		int leftX = edge;
		int rightX = edge + width;

		// Read after setColor(lColor), so restoring it below brings back lColor for the frame,
		// ticks and labels, not the caller's colour.
		Color oldColor = g2.getColor();

		int[] bgrLUT = imageLUT.getLUTTable();
		int maxValue = imageLUT.getMaxEntryValue();
		int minValue = imageLUT.getMinEntryValue();
		int signBitIndexBegin = imageLUT.getSignOffset();
		
		// Never below 1; when max equals min every row reads startIndex except the top row, which
		// reads startIndex + 1.
		int lutSize = Math.max(maxValue - minValue, 1);
		int startIndex = minValue + signBitIndexBegin;
		int idx;
		int heightRange = bottomEdge - topEdge;

		Color tempColor;

		// Paints one line per pixel row from bottom to top, stepping linearly through the table.
		// Example: min -1024, max 3071, sign offset 1024 and a range of 200 rows: the bottom row
		// reads entry 0, the row 100 up reads 4095 * 100 / 200 = 2047, the top row reads 4095.
		for (int y = bottomEdge; y >= topEdge; y--) {
			idx = (startIndex + (lutSize * (bottomEdge - y) / heightRange));
			// Each table entry passes through UITools.bgrTorgb before it becomes a Color.
			tempColor = new Color(UITools.bgrTorgb(bgrLUT[idx]));
			g2.setColor(tempColor);
			g2.drawLine(leftX, y, rightX, y);
		}

		g2.setColor(oldColor);

		// The top and bottom frame lines reach half a margin past the bar, level with the max and
		// min labels.
		g2.drawLine(leftX, topEdge, rightX + (this.windowMargins / 2), topEdge); // top
		g2.drawLine(leftX, bottomEdge, rightX + (this.windowMargins / 2), bottomEdge); // bottom
		g2.drawLine(leftX, topEdge, leftX, bottomEdge); // left
		g2.drawLine(rightX, topEdge, rightX, bottomEdge); // right

		// Ticks and labels appear only when the table spans more than one value; otherwise only
		// the coloured bar and frame are drawn.
		if (maxValue != minValue) {

			int shortTickLength = this.windowMargins / 3;

			// Middle tick
			g2.drawLine(rightX, middle, rightX + shortTickLength, middle);
			// Upper half tick
			g2.drawLine(rightX, topEdge + ((middle - topEdge) / 2), rightX + shortTickLength, topEdge + ((middle - topEdge) / 2));
			// Lower half tick
			g2.drawLine(rightX, bottomEdge - ((middle - topEdge) / 2), rightX + shortTickLength, bottomEdge - ((middle - topEdge) / 2));

			// Label values. Example: min 0 and max 255 give middle 127, half step (255 - 127) / 2
			// = 64, so labels 255, 191, 127, 63 and 0; integer division can make the steps
			// slightly uneven.
			int tempMiddle = minValue + (maxValue - minValue) / 2;
			int tempHalf = (maxValue - tempMiddle) / 2;
			int highHalfValue = tempMiddle + tempHalf;
			int lowHalfValue = tempMiddle - tempHalf;

			// A third of the line height is added to each tick y, lowering the baseline so the
			// text sits roughly centred on its tick.
			int baseline = g2.getFontMetrics().getHeight() / 3;

			// Labels start one margin right of the bar, past the ticks, which are a third of a
			// margin long.
			g2.drawString("" + maxValue, rightX + this.windowMargins, topEdge + baseline);
			g2.drawString("" + highHalfValue, rightX + this.windowMargins, topEdge + ((middle - topEdge) / 2) + baseline);
			g2.drawString("" + tempMiddle, rightX + this.windowMargins, middle + baseline);
			g2.drawString("" + lowHalfValue, rightX + this.windowMargins, bottomEdge - ((middle - topEdge) / 2) + baseline);
			g2.drawString("" + minValue, rightX + this.windowMargins, bottomEdge + baseline);
		}

		// Only the font is restored; g2's colour stays lColor.
		g2.setFont(oldFont);

	}

	private void paintScaleBar(Graphics2D g2, ImageAnnotationColors parms) {

		Color rulerColor = parms.getRulerColor();

		ImageAttributes ia = image.getAttributes();

		// Skip if the pixel spacing is unknown
		if ((ia.getPixelWidth() == 0 || ia.getPixelHeight() == 0))
			return;

		// Stroke and colour are saved here and restored at the end of a full run.
		Stroke oldStroke = g2.getStroke();
		g2.setStroke(SCALEBAR__LINE_STROKE);
		Color oldColor = g2.getColor();

		// Example: a viewport 500 high gives edges 150 and 350, so at most 200 pixels of vertical
		// ruler; width 600 gives 180 and 420.
		scaleBarTopEdge = (int) (viewport.height * SCALEBAR__VERTICAL_TOP);
		scaleBarBottomEdge = (int) (viewport.height - (viewport.height * SCALEBAR__VERTICAL_BOTTOM));
		int maxVerticalBarHeight = scaleBarBottomEdge - scaleBarTopEdge;

		/*
		 * calculate edges for horizontal scale ruler
		 */
		scaleBarLeftEdge = (int) (viewport.width * SCALEBAR__HORIZONTAL_LEFT);
		scaleBarRightEdge = (int) (viewport.width - (viewport.width * SCALEBAR__HORIZONTAL_RIGHT));
		int maxHorizontalBarHeight = scaleBarRightEdge - scaleBarLeftEdge;

		/*
		 * Compute ruler dimensions
		 */

		// Height first
		float verticalBarHeightFCM = (float) ia.screenToImageDY(maxVerticalBarHeight);
		// screenToImageDY converts the ruler length into image distance; an infinite result leaves
		// both rulers undrawn.
		if (Float.isInfinite(verticalBarHeightFCM))
			return;
		// The distance is divided by 10 and floored to the whole number printed before "cm".
		// Example: 87.3 gives 8 with 7.3 left over.
		float verticalBarHeightCM = (float) Math
				.floor(verticalBarHeightFCM / 10.0f);
		// The leftover is divided by the pixel height to get image pixels, converted back to
		// screen pixels and rounded by adding 0.5 before truncating. Example: leftover 7.3 with
		// pixel height 0.5 is 14.6 pixels; if imageToScreenDY returns 16.8 the remainder is 17.
		float remainderVerticalBarHeightFCM = (int) (0.5 + ia
				.imageToScreenDY((verticalBarHeightFCM - verticalBarHeightCM
						* 10.0f) / ia.getPixelHeight()));

		// Horizontal barwidth
		float horizontalBarWidthFCM = (float) ia
				.screenToImageDX(maxHorizontalBarHeight);
		if (Float.isInfinite(horizontalBarWidthFCM))
			return;
		float horizontalBarWidthCM = (float) Math
				.floor(horizontalBarWidthFCM / 10.0f);
		float remainderHorizontalBarFCM = (int) (0.5 + ia
				.imageToScreenDX((horizontalBarWidthFCM
						- horizontalBarWidthCM * 10.0f) / ia.getPixelWidth()));

		/*
		 * Draw ruler
		 */
		drawVerticalRuler(g2, (int) (verticalBarHeightCM),
				(int) (scaleBarTopEdge + remainderVerticalBarHeightFCM / 2.0f),
				(int) (scaleBarBottomEdge - remainderVerticalBarHeightFCM / 2.0f),
				viewport.width - SCALEBAR__VERT_MARGIN, rulerColor);

		// Each ruler is shortened by half the remainder at both ends, so its length matches the
		// whole-centimetre count and it stays centred in its span. Example: edges 150 and 350 with
		// remainder 17 become 158 and 341 after the int casts.
		drawHorizontalRuler(g2, (int) (horizontalBarWidthCM),
				(int) (scaleBarLeftEdge + remainderHorizontalBarFCM / 2.0f),
				(int) (scaleBarRightEdge - remainderHorizontalBarFCM / 2.0f),
				viewport.height - SCALEBAR__HORZ_MARGIN, rulerColor);

		g2.setColor(oldColor);
		g2.setStroke(oldStroke);

	}

	protected void drawVerticalRuler(Graphics2D g2, int cm, int yTop,
			int yBottom, int xEdge, Color lColor) {

		// Lines first, then the label right-aligned to the ruler and one text line below its
		// bottom end.
		g2.setFont(scaleBarTextFont);

		drawVerticalRulerLines(g2, cm, yTop, yBottom, xEdge, lColor);

		String label = cm + "cm";
		int xPixels = g2.getFontMetrics().stringWidth(label);
		int baseline = yBottom;

		// When less than a centimetre fits, the label reads "<1cm" and hangs below the full-span
		// line, whose end is scaleBarBottomEdge rather than yBottom.
		if (cm == 0) {
			label = "<1cm";
			xPixels = g2.getFontMetrics().stringWidth(label);
			baseline = scaleBarBottomEdge;
		}

		g2.setColor(lColor);

		g2.drawString(label, xEdge - xPixels, baseline
				+ g2.getFontMetrics().getHeight());

	}

	protected void drawHorizontalRuler(Graphics2D g2, int cm, int xLeft,
			int xRight, int yEdge, Color lColor) {

		g2.setFont(scaleBarTextFont);

		// The warning is centred on the ruler at yEdge, then yEdge moves up one warning-font line
		// so the ruler and its label sit above it. Example: a 200-pixel span and a warning 120
		// wide give x = xLeft + 40.
		if (displaySizeWarning) {

			g2.setFont(scaleBarWarningFont);
			int xPixels = g2.getFontMetrics().stringWidth(
					SCALEBAR__SIZE_WARNING);
			int tempXpos = xLeft + ((xRight - xLeft) - xPixels) / 2;
			drawShadowedText(g2, SCALEBAR__SIZE_WARNING, tempXpos, yEdge, lColor);
			yEdge -= (g2.getFontMetrics().getHeight());

			g2.setFont(scaleBarTextFont);

		}
		drawHorizontalRulerLines(g2, cm, xLeft, xRight, yEdge, lColor);

		// The label sits on the ruler's own line, 5 pixels right of its end; with cm 0 it follows
		// the full-span line to scaleBarRightEdge.
		String label = cm + "cm";
		int xPos = xRight;

		if (cm == 0) {
			label = "<1cm";
			xPos = scaleBarRightEdge;
		}

		g2.setColor(lColor);
		g2.drawString(label, xPos + SCALEBAR__HORZ_TEXT_FROM_RULER, yEdge);

	}

	protected void drawVerticalRulerLines(Graphics2D g2, int cm, int yTop,
			int yBottom, int xEdge, Color lColor) {

		g2.setColor(lColor);
		// A base line with end caps reaching one and a half margins to the left; with cm 0 only a
		// bare line over the full scale-bar span.
		if (cm > 0) {
			g2.drawLine(xEdge, yTop, xEdge, yBottom); // base
			g2.drawLine(xEdge - 3 * windowMargins / 2, yTop, xEdge - 1, yTop); // top
			g2.drawLine(xEdge - 3 * windowMargins / 2, yBottom, xEdge - 1, yBottom); // bottom

			/*
			 * Determine if it's sufficient to draw the 1/2cm ticks
			 */

			float distanceBetweenCM = (float) ((yBottom - yTop) / (cm * 2.0));
			// distanceBetweenCM is the gap between half-centimetre marks, span / (2 * cm).
			// Example: span 160 and cm 8 give 10, so both tick kinds show; span 80 gives 5, so
			// only full-cm ticks show; below 5 no inner ticks show.
			boolean halfCMticks = false;
			boolean fullCMticks = false;
			if (distanceBetweenCM >= SCALEBAR__DISTANCE_BETWEEN_CM_THRESHOLD) {
				halfCMticks = true;
			}
			if (distanceBetweenCM * 2f >= SCALEBAR__DISTANCE_BETWEEN_CM_AND_HCM_THRESHOLD)
				fullCMticks = true;

			int tickLength = this.windowMargins;
			float tickYPos = yTop;

			// Print ruler ticks
			boolean oddTick = true;
			// Marks 1 to 2 * cm - 1: odd marks are half-cm ticks half a margin long, even marks
			// are full-cm ticks a whole margin long, and the caps cover both ends. Example: cm 8
			// gives 15 marks, 8 half and 7 full. Positions accumulate as floats and are truncated
			// per line, so rounding does not build up.
			for (int i = 1; i < cm * 2; i++) {
				tickLength = oddTick ? this.windowMargins / 2 : this.windowMargins;
				tickYPos += distanceBetweenCM;

				if ((oddTick)
						&& halfCMticks == true)
					g2.drawLine(xEdge - tickLength, ((int) (tickYPos)), xEdge - 1, (int) (tickYPos));
				else if ((!oddTick)
						&& fullCMticks == true) {
					g2.drawLine(xEdge - tickLength, (int) (tickYPos), xEdge - 1, (int) (tickYPos));
				}
				oddTick = !oddTick;
			}
		} else {
			// Without a whole centimetre the line spans the stored scale-bar edges, ignoring yTop
			// and yBottom.
			g2.drawLine(xEdge, scaleBarTopEdge, xEdge, scaleBarBottomEdge);
		}

	}

	protected void drawHorizontalRulerLines(Graphics2D g2, int cm, int xLeft,
			int xRight, int yEdge, Color lColor) {

		g2.setColor(lColor);
		// Same layout as the vertical ruler turned on its side: caps and ticks rise above yEdge,
		// odd marks half a margin long and even marks a whole margin.
		if (cm > 0) {
			g2.drawLine(xLeft, yEdge, xRight, yEdge); // base
			g2.drawLine(xLeft, yEdge - 3 * windowMargins / 2, xLeft, yEdge - 1); // left
			g2.drawLine(xRight, yEdge - 3 * windowMargins / 2, xRight, yEdge - 1); // right

			/*
			 * Determine if it's sufficient to draw the 1/2cm ticks
			 */

			float distanceBetweenCM = (float) ((xRight - xLeft) / (cm * 2.0));
			boolean halfCMticks = false;
			boolean fullCMticks = false;
			if (distanceBetweenCM >= SCALEBAR__DISTANCE_BETWEEN_CM_THRESHOLD)
				halfCMticks = true;
			if (distanceBetweenCM * 2f >= SCALEBAR__DISTANCE_BETWEEN_CM_AND_HCM_THRESHOLD)
				fullCMticks = true;

			int tickLength = this.windowMargins;
			float tickXPos = xLeft;

			// Print ruler ticks
			boolean oddTick = true;
			for (int i = 1; i < cm * 2; i++) {
				tickLength = oddTick ? this.windowMargins / 2 : this.windowMargins;
				tickXPos += distanceBetweenCM;

				if ((oddTick)
						&& halfCMticks == true)
					g2.drawLine(((int) (tickXPos)), yEdge - tickLength, ((int) (tickXPos)), yEdge - 1);
				else if ((!oddTick)
						&& fullCMticks == true) {
					g2.drawLine(((int) (tickXPos)), yEdge - tickLength, ((int) (tickXPos)), yEdge - 1);
				}
				oddTick = !oddTick;
			}
		} else {
			// As for the vertical ruler, the bare line uses the stored left and right edges
			// instead of xLeft and xRight.
			g2.drawLine(scaleBarLeftEdge, yEdge, scaleBarRightEdge, yEdge);
		}

	}

	/**
	 * The overlay cannot be picked, has no bounds or position, and ignores scale, move and
	 * translate requests, so it stays fixed to the viewport.
	 */
	@Override
	public boolean pickableAt(JImageView view, ImageModel image, int dx, int dy) {
		return false;
	}

	@Override
	public Rectangle2D.Double getBounds() {
		return null;
	}

	@Override
	public double getPositionX() {
		return 0;
	}

	@Override
	public double getPositionY() {
		return 0;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void scale(JImageView view, ImageModel image, double d, double e) {
		// not movable
	}

	@Override
	public void setPosition(JImageView view, ImageModel image, double dx, double dy) {
		// not movable
	}

	@Override
	public void translate(JImageView view, ImageModel image, double dx, double dy) {
		// not movable
	}

	/**
	 * Visible when there is no image, or when the caller is not excluding helper annotations; with
	 * an image and forHelperExclusion set it reports hidden.
	 */
	@Override
	public boolean isVisible(ImageModel image, boolean forHelperExclusion) {
		return image==null || !forHelperExclusion;
	}

	/**
	 * null until the first paint runs init.
	 */
	public String getFontName() {
		return fontName;
	}
	
	public DicomObject getTags() {
		return tags;
	}
	
	/**
	 * The image from the latest paint, or null before any paint.
	 */
	public ImageModel getImage() {
		return image;
	}
	
	public Rectangle getImageRect() {
		return imageRect;
	}

	/**
	 * Padding from the latest paint, 5 plus half the text height; zero before any paint.
	 */
	public int getWindowMargins() {
		return windowMargins;
	}
}
