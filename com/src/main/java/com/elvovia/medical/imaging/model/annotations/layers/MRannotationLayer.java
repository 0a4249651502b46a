/*
 * Builds the corner overlay for MRannotationLayer through BasicAnnotationLayer's four corner
 * hooks. Bottom-left shows two timing values formatted as doubles, then a string tag, slice
 * thickness and contrast info. Uniquely here, top-left starts with magnetic field and station
 * name, and the acquisition matrix sits in bottom-right.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

public class MRannotationLayer extends BasicAnnotationLayer {

	public MRannotationLayer(final ImageInfoAnnotation annotation,
			final Color overlayColor) {
		// The two-argument form means not printing, so magnification is included.
		this(annotation, false, overlayColor);
	}

	public MRannotationLayer(final ImageInfoAnnotation annotation,
			final boolean isPrinting, final Color overlayColor) {
		super(annotation, overlayColor);
		// isPrinting is inherited and holds this value only once the superclass constructor has
		// returned.
		this.isPrinting = isPrinting;
	}

	/**
	 * %.2f always prints two decimals, so a value of 2000 renders as TR : 2000.00 ms.
	 */
	@Override
	protected void setBottomLeftTextLines() {
		// tag (0018,0080)
		fillInDoubleTag(bottomLeft, 1572992, "TR : %.2f ms");
		// tag (0018,0081)
		fillInDoubleTag(bottomLeft, 1572993, "TE : %.2f ms");
		// tag (0018,1250)
		fillInStringTag(bottomLeft, 1577552);
		// Slice thickness follows the three tag lines, so it appears after them in bottomLeft.
		fillInSliceThicknessEtc(bottomLeft);
		// from DICOM elements
		fillInContrastInfo(bottomLeft);
	}

	@Override
	protected void setBottomRightTextLines() {
		// FOV
		fillInFov(bottomRight);
		// matrix
		fillInAcquisitionMatrix(bottomRight);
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
	 * Magnetic field and station name is called first, ahead of the (0008,1090) string.
	 */
	@Override
	protected void setTopLeftTextLines() {
		fillInMagneticfieldStationName(topLeft);
		// tag (0008,1090)
		fillInStringTag(topLeft, 528528);
		// tags (0020,0010) and (0020,0011)
		fillInStringTags(topLeft, 2097168, "Ex : ",
				2097169, "Se : ");
		// x of x
		fillInImageXofX(topLeft);
		// Position, tag (0020,1041)
		fillInFloatTag(topLeft, 2101313, "Pos : %.1f");
		// Magnification is skipped when printing; the other items are unaffected.
		if (!isPrinting) {
			fillInImageMagnification(topLeft);
		}
		// Contrast agent is added last, after magnification when that is present.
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
	}

}
