package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

/**
 * Represents US layer.
 */
public class USannotationLayer extends BasicAnnotationLayer {

	/** Serial version UID */
	private static final long serialVersionUID = -4718187549380936229L;

	/**
	 * Constructor.
	 * 
	 * @param annotation The annotation.
	 * @param overlayColor The color of overlay.
	 */
	public USannotationLayer(final ImageInfoAnnotation annotation,
			final Color overlayColor) {
		this(annotation, false, overlayColor);
	}

	/**
	 * Constructor.
	 * 
	 * @param annotation The annotation.
	 * @param isPrinting {@code true} if printing.
	 * @param overlayColor The color of overlay.
	 */
	public USannotationLayer(final ImageInfoAnnotation annotation,
			final boolean isPrinting, final Color overlayColor) {
		super(annotation, overlayColor);
		this.isPrinting = isPrinting;
	}

	/**
	 * The bottom left holds only contrast info, with no kV, mA or exposure lines.
	 */
	@Override
	protected void setBottomLeftTextLines() {
		// from DICOM elements
		fillInContrastInfo(bottomLeft);
	}

	/**
	 * Unlike CT and MR, the bottom right has no series description (0008,103E).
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
	 * The position is rounded to one decimal, so -12.34 shows as "Pos : -12.3".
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
		// Printed overlays leave out magnification.
		if (!isPrinting) {
			fillInImageMagnification(topLeft);
		}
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
