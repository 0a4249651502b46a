/*
 * Eraser tool with no geometry of its own: it paints nothing, is never picked, always reports
 * valid, reports its position as the origin and its bounds as null, and ignores requests to move,
 * translate or scale it.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Annotation Eraser.
 */
public class AnnotationEraser extends AbstractImageAnnotation {
	private static final long serialVersionUID = 573112965440834835L;
	public static final String NAME = "Imaging.Tools.Eraser";

	@Override
	public synchronized void paintAnnotation(JImagingViewer viewer,
				ImageModel imageModel, Graphics2D graphics, Rectangle clipRect,
				boolean hideHandles, ImageAnnotationColors colors) {
			}

	@Override
	public boolean pickableAt(JImageView imagePanel, ImageModel imageModel,
	 		int x, int y) {
			return false;
		}

	@Override
	public boolean isValid() {
				// Always valid, since there is no shape that could collapse.
				return true;
			}

	@Override
	public double getPositionX() {
			return 0d;
		}

	@Override
	public double getPositionY() {
		return 0d;
	}

	@Override
	public void setPosition(JImageView imagePanel, ImageModel imageModel,
			double px, double py) {
			}

	@Override
	public Rectangle2D.Double getBounds() {
				// Null rather than an empty rectangle, so any caller using these bounds must check
				// for null.
				return null;
			}

	@Override
	public void translate(JImageView imagePanel, ImageModel imageModel,
			double dx, double dy) {
	}

	@Override
	public void scale(JImageView imagePanel, ImageModel imageModel,
			double dx, double dy) {
	}
}
