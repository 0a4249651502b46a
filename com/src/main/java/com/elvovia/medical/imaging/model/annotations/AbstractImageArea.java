package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This class is the top class for all image annotations that calculate an area.
 */
public abstract class AbstractImageArea implements ImageArea, Serializable, Cloneable  {
	private static final long serialVersionUID = 2503714369674542341L;
	long pixelArea = 0; 
	double area;
	double volume = 0;
	double minValue, maxValue, averageValue, variance, stdDeviation;
	double centerX = 0, centerY  = 0;
	ImageAreaBounds bounds = new ImageAreaBounds();
	double[][] valueMatrix;
	
	/**
	 * Check a point in image coordinates to be within image borders
	 */
	protected boolean imagePointInRange(ImageModel model, double imageX, double imageY) {
		ImageAttributes attributes = model.getAttributes();
		int width = attributes.getWidth();
		int height = attributes.getHeight();
		// Both ranges are half-open; x equal to the width is outside the image.
		return (imageX >= 0 && imageX < width && imageY >= 0 && imageY < height);
	}
	
	@Override
	public boolean isContained(ImageModel model) {
		return getContainer(model) != null;
	}
	
	@Override
	public ImageArea getContainer(ImageModel model) {
		Collection<ImageAnnotation> annotations = model.getAttributes().getAnnotationList().getAnnotations();
		if (annotations != null) {
			for (ImageAnnotation annotation:annotations) {
				if (annotation instanceof ImageAreaAnnotation) {
					ImageArea candidate = ((ImageAreaAnnotation)annotation).getImageArea();
					// Only candidates of exactly the same class count, not subclasses. The first
					// match in list order is returned.
					if (candidate != this &&		// not self
						candidate.getClass() == getClass() &&
						candidate.contains(model, this)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean isContainedPartially(ImageModel model) {
		return getPartialContainer(model) != null;
	}
	
	@Override
	public ImageArea getPartialContainer(ImageModel model) {
		Collection<ImageAnnotation> annotations = model.getAttributes().getAnnotationList().getAnnotations();
		if (annotations != null) {
			for (ImageAnnotation annotation:annotations) {
				if (annotation instanceof ImageAreaAnnotation) {
					ImageArea candidate = ((ImageAreaAnnotation)annotation).getImageArea();
					if (candidate != this &&		// not self
						candidate.getClass() == getClass() &&
						candidate.containsPartially(model, this)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get a list of areas or contours that are fully contained by this area
	 * @param model		image model
	 * @return			list of all contained areas
	 */
	protected ArrayList<ImageArea> getContainedAreas(ImageModel model) {
		ArrayList<ImageArea> areas = new ArrayList<ImageArea>();
		Collection<ImageAnnotation> annotations = model.getAttributes().getAnnotationList().getAnnotations();
		if (annotations != null) {
			for (ImageAnnotation annotation:annotations) {
				if (annotation instanceof ImageAreaAnnotation) {
					ImageArea candidate = ((ImageAreaAnnotation)annotation).getImageArea();
					if (candidate != this &&		// not self
						candidate.getClass() == getClass() &&
						contains(model, candidate)) {
						areas.add(candidate);
					}
				}
			}
		}
		return areas;
	}

	public long getPixelArea() {
		return pixelArea;
	}
	/**
	 * Calculate a real area from internal values
	 * @param model		image model for current image
	 * @return			area from pixel count and pixel dimensions
	 */
	protected double calculateAreaFromPixels(ImageModel model) {
		// Pixel count times pixel size; for example, 0.5 × 0.5 × 400 pixels gives 100.
		return model.getAttributes().getPixelHeight() * model.getAttributes().getPixelWidth() * pixelArea;
	}
	
	public double getArea() {
		return area;
	}

	public double getVolume() {
		return volume;
	}

	public void getImageCenter( Point2D.Double result ) {
		result.x = centerX;
		result.y = centerY;
	}
	@Override
	public void getScreenLabelAnchor(ImageModel model, Rectangle clip, Point anchor) {
		getScreenCenter(model, anchor);
	}

	@Override
	public void getScreenCenter(ImageModel model, Point result) {
		ImageAttributes attr = model.getAttributes();
        Point2D.Double  ulScreen = new Point2D.Double();
   	    attr.imageToScreen( centerX, centerY, ulScreen );
	    // Rounded to the nearest pixel by adding 0.5 before truncating.
	    result.x = (int) ( ulScreen.x + 0.5 );
	    result.y = (int) ( ulScreen.y + 0.5 );
	}

	public void getImageBounds(Rectangle2D.Double result) {
		result.x = bounds.x;
		result.y = bounds.y;
		result.width = bounds.width;
		result.height = bounds.height;
	}

	@Override
	public void getScreenBounds(ImageModel model, Rectangle result) {
		ImageAttributes a = model.getAttributes();
		// upper-left position
		Point2D.Double pt = new Point2D.Double();
		a.imageToScreen(bounds.x, bounds.y, pt);
		result.x = (int)(pt.x + 0.5);
		result.y = (int)(pt.y + 0.5);
		// lower-right point of rectangle -> get width and height
		pt = new Point2D.Double();
		// Width and height come from the rounded corners, so adjacent areas share edges without
		// gaps or a one-pixel drift.
		a.imageToScreen(bounds.x + bounds.width, bounds.y + bounds.height, pt);
		int x2 = (int)(pt.x + 0.5);
		int y2 = (int)(pt.y + 0.5);
		
		result.width = x2 - result.x;
		result.height = y2 - result.y;
	}


	@Override
	public void recalculate(ImageModel model) {
		// Bounds and centre come first; calculateVolume reads getArea, so it must run after
		// calculateArea.
		caclulateBounds();
		calculateCenter();
		calculateAverageValue( model);
		calculateArea( model);
		calculateVolume( model);
	}

	protected abstract void calculateAverageValue(ImageModel model);
	
	protected abstract void calculateCenter();
	
	protected abstract void caclulateBounds();
	
	protected abstract void calculateArea(ImageModel model);
	
	protected void calculateVolume(ImageModel model) {
		double pixelDepth = model.getAttributes().getPixelDepth();
		// Without a positive pixel depth the volume is 0; for example, an area of 100 with a depth
		// of 2 gives 200.
		volume = pixelDepth > 0 ? getArea() * pixelDepth : 0;
	}
	
	public double getAverageValue() {
		return averageValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getStandardDeviation() {
		return stdDeviation;
	}

	public double getVariance() {
		return variance;
	}

	public void dispose() {
		this.bounds = null; // free memory
	}

	/**
	 * Value matrix of real image values included in ROI.
	 * @return the matrix with included values, values outside of ROI are set to Double.NaN
	 */
	public double[][] getValueMatrix() {
		return valueMatrix;
	}

	/**
	 * Create a value matrix with specified dimensions, containing all fields with NaN values.
	 * (If a field is set to a valid value, it is included in the ROI...)
	 */
	protected void createValueMatrix(int width, int height) {
		// An existing matrix is reused when its dimensions match; it is always refilled with NaN,
		// so no values from an earlier pass remain.
		if (valueMatrix == null || valueMatrix.length != height || valueMatrix[0].length != width) {
			valueMatrix = new double[height][width];
		}
		for (int y=0; y<height; y++) {
			Arrays.fill(valueMatrix[y], Double.NaN);
		}
	}

}
