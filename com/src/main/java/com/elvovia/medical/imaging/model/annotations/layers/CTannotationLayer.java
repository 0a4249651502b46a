/*
 * Builds the corner overlay text for CTannotationLayer. Each of the four overridden hooks calls
 * BasicAnnotationLayer fill-in helpers on one inherited corner target: topLeft, topRight,
 * bottomLeft or bottomRight. Unlike the other layers shown, it adds tilt and exposure time, and it
 * also adds FOV, acquisition matrix and contrast agent.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

public class CTannotationLayer extends BasicAnnotationLayer {

	public CTannotationLayer(final ImageInfoAnnotation annotation,
			final Color overlayColor) {
		// The two-argument form creates a non-printing layer, so topLeft keeps its magnification
		// line.
		this(annotation, false, overlayColor);
	}

	public CTannotationLayer(final ImageInfoAnnotation annotation,
			final boolean isPrinting, final Color overlayColor) {
		super(annotation, overlayColor);
		// isPrinting is inherited and is set only after the superclass constructor returns, so
		// code running inside that constructor does not see the value passed here.
		this.isPrinting = isPrinting;
	}

	/**
	 * The calls run top to bottom, so reordering them changes the order in which items are added
	 * to bottomLeft.
	 */
	@Override
	protected void setBottomLeftTextLines() {
		// tag (0018,0060)
		fillInStringTag(bottomLeft, 1572960, "", "kV");

		// tag (0018,1151)
		fillInStringTag(bottomLeft, 1577297, "", "mA");
		fillInSliceThicknessEtc(bottomLeft);
		// tag (0018,1120)
		fillInStringTag(bottomLeft, 1577248, "\u00B0", "Tilt: ");
		fillInExposureTime(bottomLeft);
		// from DICOM elements
		fillInContrastInfo(bottomLeft);
	}

	@Override
	protected void setBottomRightTextLines() {
		// FOV
		fillInFov(bottomRight);
		// ImageDimensions
		fillInImageDimensions(bottomRight);
		// tag (0008,103E)
		fillInStringTag(bottomRight, 528446);
		// tag (0008,1030)
		fillInStringTag(bottomRight, 528432);
		// tag (0032,4000)
		fillInStringTag(bottomRight, 3293184);
	}

	/**
	 * Under Java format rules, %.1f keeps one decimal place, so a position of -42.36 shows as Pos
	 * : -42.4.
	 */
	@Override
	protected void setTopLeftTextLines() {
		// tag (0008,1090)
		fillInStringTag(topLeft, 528528);
		// tags (0020,0010) and (0020,0011)
		fillInStringTags(topLeft, 2097168, "Ex : ",
				2097169, "Se : ");
		// x of x
		fillInImageXofX(topLeft);
		// Position, tag (0020,1041)
		fillInFloatTag(topLeft, 2101313, "Pos : %.1f");
		// Magnification is left out of printed output; every other top-left item is added either
		// way.
		if (!isPrinting) {
			fillInImageMagnification(topLeft);
		}
		fillInContrastAgent(topLeft);
	}

	@Override
	protected void setTopRightTextLines() {
		// institution name
		fillInStringTag(topRight, 524416);
		// tag (0010,0010)
		fillInStringTag(topRight, 1048592);
		fillInBasicPatientInfo(topRight);
		fillInAccessionNumber(topRight);
		// Acquisition Date + Time
		fillInAcquisitionDateTime(topRight);
		// Here the acquisition matrix goes last in topRight, whereas MRannotationLayer places it
		// in bottomRight.
		fillInAcquisitionMatrix(topRight);
	}
}
