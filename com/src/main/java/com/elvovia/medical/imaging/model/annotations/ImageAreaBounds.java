package com.elvovia.medical.imaging.model.annotations;

import java.awt.geom.Rectangle2D;

/**
 * Bounding box of an image area, in image coordinates.
 */
public class ImageAreaBounds extends Rectangle2D.Double {
	private static final long serialVersionUID = -2254961630357711648L;

	public ImageAreaBounds clone() {
		return (ImageAreaBounds) super.clone();
	}
}
