/*
 * Bundles the colors used to draw image annotations: one each for text, labels, ruler and lut bar,
 * a pair for measurements (normal and selected), plus a default color and a shadow flag. Four
 * preset sets are built once in the static initializer: a screen set and a print set, each paired
 * with a shadow set that paints every element in one dark gray. Callers pick a set and read colors
 * through the getters, and the setters let a set be filled in step by step after construction.
 */
package com.elvovia.medical.imaging.model.annotations;

import java.awt.Color;

public class ImageAnnotationColors {	
	/**
	 * These presets are shared instances, so a setter call on any of them changes it for every
	 * holder of the reference.
	 */
	public final static ImageAnnotationColors DEFAULT_COLORS;
	public final static ImageAnnotationColors DEFAULT_COLORS_SHADOW;
	public final static ImageAnnotationColors DEFAULT_COLORS_PRINT;
	public final static ImageAnnotationColors DEFAULT_COLORS_PRINT_SHADOW;
	
	/**
	 * Runs once when the class loads; each preset is constructed and then filled through its
	 * setters, so every preset has all its colors set once class initialization completes.
	 */
	static
	{
		DEFAULT_COLORS=new ImageAnnotationColors(false, Color.white);
		DEFAULT_COLORS.setTextColor(Color.white);
		DEFAULT_COLORS.setLabelColor(Color.yellow);
		DEFAULT_COLORS.setRulerColor(Color.white);
		DEFAULT_COLORS.setLutBarColor(Color.white);
		DEFAULT_COLORS.setMeasurementColor(new Color(162,255,164),Color.yellow);
		
		DEFAULT_COLORS_SHADOW=new ImageAnnotationColors(true, Color.white);
		// Shadow sets use a single gray for every element: 0x40 (64) per channel on screen, and 45
		// per channel for the print shadow below.
		Color shadowColor = new Color(0x40,0x40,0x40);
		DEFAULT_COLORS_SHADOW.setTextColor(shadowColor);
		DEFAULT_COLORS_SHADOW.setLabelColor(shadowColor);
		DEFAULT_COLORS_SHADOW.setRulerColor(shadowColor);
		DEFAULT_COLORS_SHADOW.setLutBarColor(shadowColor);
		DEFAULT_COLORS_SHADOW.setMeasurementColor(shadowColor,shadowColor);
		
		DEFAULT_COLORS_PRINT=new ImageAnnotationColors(false, Color.white);
		DEFAULT_COLORS_PRINT.setTextColor(Color.white);
		DEFAULT_COLORS_PRINT.setLabelColor(Color.white);
		DEFAULT_COLORS_PRINT.setRulerColor(Color.white);
		DEFAULT_COLORS_PRINT.setLutBarColor(Color.white);
		DEFAULT_COLORS_PRINT.setMeasurementColor(Color.white,Color.white);
		
		DEFAULT_COLORS_PRINT_SHADOW=new ImageAnnotationColors(true, Color.white);
		shadowColor = new Color(45,45,45);
		DEFAULT_COLORS_PRINT_SHADOW.setTextColor(shadowColor);
		DEFAULT_COLORS_PRINT_SHADOW.setLabelColor(shadowColor);
		DEFAULT_COLORS_PRINT_SHADOW.setRulerColor(shadowColor);
		DEFAULT_COLORS_PRINT_SHADOW.setLutBarColor(shadowColor);
		DEFAULT_COLORS_PRINT_SHADOW.setMeasurementColor(shadowColor,shadowColor);
	}
	
	/**
	 * All four presets pass white here, whatever their element colors are.
	 */
	Color defaultColor;
	/**
	 * These element colors start as null and stay null until their setters are called.
	 */
	Color textColor;
	Color labelColor;
	Color rulerColor;
	Color lutBarColor;
	Color measurementColor;
	Color selectedMeasurementColor;
	
	/**
	 * Set only by the constructor; true for the two shadow presets.
	 */
	boolean shadowColors;
	
	public ImageAnnotationColors(boolean shadowColors, Color defaultColor) {
		super();
		this.shadowColors = shadowColors;
		this.defaultColor = defaultColor;
	}

    /**
     * For DEFAULT_COLORS, selected=true gives yellow and selected=false gives the light green
     * (162,255,164).
     */
    public Color getMeasurementColor(boolean selected) {
    	return selected ? selectedMeasurementColor : measurementColor;
    }


	/**
	 * Both measurement colors are set in one call; passing null for either makes
	 * getMeasurementColor return null for that state.
	 */
	public void setMeasurementColor(Color measurementColor, Color selectedMeasurementColor) {
		this.measurementColor = measurementColor;
		this.selectedMeasurementColor = selectedMeasurementColor;
	}


	public Color getDefaultColor() {
		return defaultColor;
	}


	public void setDefaultColor(Color defaultColor) {
		this.defaultColor = defaultColor;
	}


	public Color getTextColor() {
		return textColor;
	}


	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}


	public Color getLabelColor() {
		return labelColor;
	}


	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}


	public Color getRulerColor() {
		return rulerColor;
	}


	public void setRulerColor(Color rulerColor) {
		this.rulerColor = rulerColor;
	}

	public boolean isShadowColors() {
		return shadowColors;
	}

	public Color getLutBarColor() {
		return lutBarColor;
	}
	
	public void setLutBarColor(Color lutBarcolor) {
		this.lutBarColor = lutBarcolor;
	}
}
