/*
 * Builds the sparsest corner overlay among the layers shown, by overriding BasicAnnotationLayer's
 * four corner hooks. It shows no acquisition parameters, FOV or acquisition matrix, and keeps only
 * the shared identification, position and patient items.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

public class ElvoviaAnnotationLayer extends BasicAnnotationLayer {

	public ElvoviaAnnotationLayer(final ImageInfoAnnotation annotation,
			final Color overlayColor) {
		// Defaults to a non-printing layer, so magnification stays in topLeft.
		this(annotation, false, overlayColor);
	}

	public ElvoviaAnnotationLayer(final ImageInfoAnnotation annotation,
			final boolean isPrinting, final Color overlayColor) {
		super(annotation, overlayColor);
		// isPrinting is inherited and is assigned only after the superclass constructor has run.
		this.isPrinting = isPrinting;
	}

	/**
	 * Contrast info is the only bottom-left item, because no exposure or slice values are
	 * requested.
	 */
	@Override
	protected void setBottomLeftTextLines() {
		// from DICOM elements
		fillInContrastInfo(bottomLeft);
	}

	@Override
	protected void setBottomRightTextLines() {
		// ImageDimensions
		fillInImageDimensions(bottomRight);
		// tag (0008,103E)
		fillInStringTag(bottomRight, 528446);
		// tag (0008,1030)
		fillInStringTag(bottomRight, 528432);
		// tag (0032,4000)
		fillInStringTag(bottomRight, 3293184);
	}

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
		// Printed output omits magnification; all other top-left items are added regardless.
		if (!isPrinting) {
			fillInImageMagnification(topLeft);
		}
	}

	/**
	 * Unlike CTannotationLayer, no acquisition matrix is appended after the date and time.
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
