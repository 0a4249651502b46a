/*
 * Declares a region on an image. It covers recalculation against an ImageModel, pixel, area and
 * value statistics, containment tests against other areas or the model, and screen geometry for
 * hit tests and label placement.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageModel;

import java.awt.Point;
import java.awt.Rectangle;

public interface ImageArea {	
	
    public abstract void recalculate(ImageModel model);
	

	public abstract long getPixelArea();	
    public abstract double getArea();
    public abstract double getVolume();
  
    public abstract double getMinValue();
    public abstract double getMaxValue();
    public abstract double getAverageValue();
    public abstract double getStandardDeviation();
    public abstract double getVariance();
    
    public abstract boolean contains(ImageModel model, ImageArea otherArea);
    public abstract boolean containsPartially(ImageModel model, ImageArea otherArea);
    
    public abstract boolean isContained(ImageModel model);
    public abstract ImageArea getContainer(ImageModel model);   
    /**
     * ImageAnnotationList.pickAnnotation uses this to decide whether a later hit replaces an
     * earlier one.
     */
    public abstract boolean isContainedPartially(ImageModel model);
    public abstract ImageArea getPartialContainer(ImageModel model);   
    
    
    public abstract boolean screenLineIntersection(ImageModel model, int x1, int y1, int x2,
			int y2, Point screenPoint);
    public  boolean containsScreenPoint(int x, int y);



    /**
     * These void methods return their result through the Point or Rectangle argument, so the
     * caller supplies the object.
     */
    public abstract void getScreenLabelAnchor(ImageModel model, Rectangle bounds, Point anchor);    

    public abstract void getScreenCenter(ImageModel model, Point center);

    public abstract void getScreenBounds(ImageModel model, Rectangle bounds);

	public abstract double[][] getValueMatrix();

}
