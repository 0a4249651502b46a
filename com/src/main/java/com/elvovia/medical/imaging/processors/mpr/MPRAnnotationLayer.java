/*
 * Fills the four corners of the MPR view's annotation overlay through the BasicAnnotationLayer
 * helpers. Contrast information goes to the bottom left, and image dimensions and series
 * description to the bottom right. The top left gets the series number, the fillInImageXofX text,
 * the slice location, magnification and contrast agent, and the top right the patient name.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;
import com.elvovia.medical.imaging.model.annotations.layers.BasicAnnotationLayer;

import java.awt.Color;

import org.dcm4che2.data.Tag;

/**
 * MPRAnnotationLayer represents the annotations layer for the MPR Image view.
 */
public class MPRAnnotationLayer extends BasicAnnotationLayer
{
    public MPRAnnotationLayer(ImageInfoAnnotation model, Color textColor) {
		super(model, textColor);
	}

	protected void setBottomLeftTextLines()
    {
        fillInContrastInfo( bottomLeft );
    }

    protected void setBottomRightTextLines()
    {
        fillInImageDimensions( bottomRight );
        fillInStringTag( bottomRight, Tag.SeriesDescription );
    }

    protected void setTopLeftTextLines()
    {
        fillInStringTag( topLeft, Tag.SeriesNumber, "Se : " );
        fillInImageXofX( topLeft );
        // The slice location prints with one decimal, so 12.34 shows as "Pos : 12.3".
        fillInFloatTag( topLeft, Tag.SliceLocation, "Pos : %.1f" );
        fillInImageMagnification( topLeft );
        fillInContrastAgent( topLeft );
    }

    protected void setTopRightTextLines()
    {
        fillInStringTag( topRight, Tag.PatientName );
    }
}
