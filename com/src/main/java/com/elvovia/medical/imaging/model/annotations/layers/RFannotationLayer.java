/*
 * Builds the corner overlay for RFannotationLayer by overriding BasicAnnotationLayer's four corner
 * hooks. Bottom-left lists three string tags, each passed with one suffix string, before contrast
 * info. It has no FOV, acquisition matrix or series description.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

public class RFannotationLayer extends BasicAnnotationLayer {

	public RFannotationLayer(final ImageInfoAnnotation annotation,
			final Color overlayColor) {
		// Delegates with isPrinting false, so topLeft keeps magnification.
		this(annotation, false, overlayColor);
	}

	public RFannotationLayer(final ImageInfoAnnotation annotation,
			final boolean isPrinting, final Color overlayColor) {
		super(annotation, overlayColor);
		// isPrinting is an inherited field, set only after super returns.
		this.isPrinting = isPrinting;
	}

	/**
	 * Each call here passes a single extra string such as " kV", where CTannotationLayer passes an
	 * empty string and a label instead.
	 */
	@Override
	protected void setBottomLeftTextLines() {
		// tag (0018,0060)
		fillInStringTag(bottomLeft, 1572960, " kV");

		// tag (0018,1151)
		fillInStringTag(bottomLeft, 1577297, " mA");

		// tag (0018,1150)
		fillInStringTag(bottomLeft, 1577296, " ms");

		// from DICOM elements
		fillInContrastInfo(bottomLeft);
	}

	/**
	 * Unlike CT and MR, tag (0008,103E) is not requested here.
	 */
	@Override
	protected void setBottomRightTextLines() {
		// ImageDimensions
		fillInImageDimensions(bottomRight);
		// tag (0008,1030)
		fillInStringTag(bottomRight, 528432);
		// tag (0032,4000)
		fillInStringTag(bottomRight, 3293184);
	}

	/**
	 * With %.1f, a position of 7.25 prints as Pos : 7.3 under Java's half-up formatting.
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
		// Printing drops only the magnification item.
		if (!isPrinting) {
			fillInImageMagnification(topLeft);
		}
	}

	/**
	 * No acquisition matrix is added, unlike CTannotationLayer.
	 */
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
