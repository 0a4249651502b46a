/*
 * Chooses the tags that appear in each corner for this annotation layer, while
 * BasicAnnotationLayer handles all formatting, truncation and placement. Line order within each
 * setter is the order of the drawn rows.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;

public class CRannotationLayer extends BasicAnnotationLayer {

    /**
     * Constructs the layer used in text annotation of X-ray images.
     *
     * @param annManager
     * @param baseColor
     */
    public CRannotationLayer(ImageInfoAnnotation annManager, Color baseColor) {
        // Defaults to screen display, so the magnification line is included.
        this(annManager, false, baseColor);
    }


    /**
     * Constructs the layer used in text annotation of X-ray images.
     *
     * @param annManager
     * @param isPrinting
     * @param baseColor
     */
    public CRannotationLayer(ImageInfoAnnotation annManager, boolean isPrinting, Color baseColor) {
        super(annManager, baseColor);
        // Assigned after super because isPrinting is an inherited field that the constructor chain
        // leaves at false.
        this.isPrinting = isPrinting;
    }


    @Override
    protected void setBottomLeftTextLines() {
        fillInStringTag(bottomLeft, 0x180060, " kV");
        fillInStringTag(bottomLeft, 0x181151, " mA");
        fillInStringTag(bottomLeft, 0x181150, " s");
        // Window width and level are read from the image attributes when this list is first built.
        fillInContrastInfo(bottomLeft);
    }

    @Override
    protected void setBottomRightTextLines() {
        fillInImageDimensions(bottomRight);
        // This overload adds the bare tag value and skips the line when the value is empty.
        fillInStringTag(bottomRight, 0x8103E);
        fillInStringTag(bottomRight, 0x81030);
        fillInStringTag(bottomRight, 0x324000);
    }

    @Override
    protected void setTopLeftTextLines() {
        fillInStringTag(topLeft, 0x81090);
        fillInStringTags(topLeft, 0x200010, "Ex : ", 0x200011, "Se : ");
        fillInImageXofX(topLeft);
        fillInFloatTag(topLeft, 0x201041, "Pos : %.1f");
        // Magnification depends on the on-screen image size, so it is left out when printing.
        if (!isPrinting)
            fillInImageMagnification(topLeft);
    }

    @Override
    protected void setTopRightTextLines() {
        fillInStringTag(topRight, 0x80080);
        fillInStringTag(topRight, 0x100010);
        // Adds the date, sex and ID line; an unknown date shows as "?/?/??".
        fillInBasicPatientInfo(topRight);
        fillInAccessionNumber(topRight);
        fillInAcquisitionDateTime(topRight);
        fillInStringTag(topRight, 0x181403);
        fillInStringTag(topRight, 0x181402);
    }

}
