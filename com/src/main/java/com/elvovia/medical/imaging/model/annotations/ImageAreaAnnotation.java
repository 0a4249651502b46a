/*
 * An annotation that exposes its ImageArea, which pickAnnotation reads when comparing overlapping
 * hits.
 */
package com.elvovia.medical.imaging.model.annotations;

public interface ImageAreaAnnotation extends ImageAnnotation{
	public ImageArea getImageArea();
}
