/*
 * A GraphicsConfiguration with no device that reports the bounds given at construction and builds
 * sRGB color models, while its transforms and compatible images come back as null.
 */
package com.elvovia.medical.imaging.test;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

public class TestGraphicsConfiguration extends GraphicsConfiguration {

	Rectangle bounds; 

	public TestGraphicsConfiguration(Rectangle bounds) {
		this.bounds = bounds;
	}

	@Override
	public AffineTransform getNormalizingTransform() {
		return null;
	}

	@Override
	public GraphicsDevice getDevice() {
		return null;
	}

	@Override
	public AffineTransform getDefaultTransform() {
		return null;
	}

	@Override
	public ColorModel getColorModel(int transparency) {
		// Every call returns a model declared TRANSLUCENT, whatever transparency is passed,
		// whereas getColorModel() declares OPAQUE; both use the int transfer type with hasAlpha
		// false.
		java.awt.color.ICC_ColorSpace cs = new java.awt.color.ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB));
		return new java.awt.image.ComponentColorModel(cs, false, true, java.awt.Transparency.TRANSLUCENT, DataBuffer.TYPE_INT);
	}

	@Override
	public ColorModel getColorModel() {
		java.awt.color.ICC_ColorSpace cs = new java.awt.color.ICC_ColorSpace(ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB));
		return new java.awt.image.ComponentColorModel(cs, false, true, java.awt.Transparency.OPAQUE, DataBuffer.TYPE_INT);
	}

	@Override
	public Rectangle getBounds() {
		return bounds;
	}

	@Override
	public BufferedImage createCompatibleImage(int width, int height) {
		return null;
	}

}
