/*
 * Stores an oval region of interest as two opposite corners of its bounding box in image
 * coordinates and derives its screen shape, hit tests and pixel statistics from them. Each shape
 * change checks the new corners with imagePointInRange and then calls recalculate. Screen geometry
 * is cached in transient fields that getScreenEllipse and getScreenVertices refill;
 * containsScreenPoint and screenLineIntersection read that cache, so getScreenEllipse has to have
 * run for the current view first. For statistics, ellipse and plotPoint rasterize the outline into
 * per-row lists of x positions, and calculateAverageValue reads the image pixels between those
 * positions.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.noah.common.tools.MathTools;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class OvalImageArea extends AbstractImageArea {
	private static final long serialVersionUID = 2669445593298186928L;
	/**
	 * Index 0 and 1 hold the two corners; either may be the upper-left one, since the screen,
	 * bounds and raster code all take min and abs.
	 */
	double[] ovalX;
	double[] ovalY;
	int selectedPoint = -1;
	/**
	 * Transient screen caches, rebuilt on demand after deserialization or resetCaches.
	 */
	transient Ellipse2D screenEllipse;
	transient Point2D[] screenVertices;

	public OvalImageArea() {
		super();
		ovalX = new double[2];
		ovalY = new double[2];
	}

	public void resetCaches() {
		screenEllipse = null;
		screenVertices = null;
	}

	/**
	 * No other area ever counts as lying inside this oval.
	 */
	public boolean contains(ImageModel model, ImageArea other) {
		return false;
	}

	public boolean containsPartially(ImageModel model, ImageArea other) {
		return false;
	}

	/**
	 * Both moved corners must be in range or neither moves, so the oval keeps its size instead of
	 * being squashed against the image edge.
	 */
	public void move(ImageModel model, double dx, double dy) {
		if (imagePointInRange(model, ovalX[0] + dx, ovalY[0] + dy)) {
			if (imagePointInRange(model, ovalX[1] + dx, ovalY[1] + dy)) {
				ovalX[0] += dx;
				ovalY[0] += dy;
				ovalX[1] += dx;
				ovalY[1] += dy;
				recalculate(model);
			}
		}
	}

	/**
	 * An out-of-range target is ignored, so a corner dragged past the edge stays at its last valid
	 * place.
	 */
	public void movePoint(ImageModel model, int indx, double x, double y) {
		if (imagePointInRange(model, x, y)) {
			ovalX[indx] = x;
			ovalY[indx] = y;
			recalculate(model);
		}
	}

	public void setPoints(ImageModel model, double x1, double y1, double x2, double y2) {
		if (imagePointInRange(model, x1, y1)) {
			if (imagePointInRange(model, x2, y2)) {
				ovalX[0] = x1;
				ovalY[0] = y1;
				ovalX[1] = x2;
				ovalY[1] = y2;
				recalculate(model);
			}
		}
	}

	/**
	 * Bisects the segment assuming (x1, y1) lies inside the cached ellipse and (x2, y2) outside.
	 * Each pass halves the bracket [f0, f1] and stops once successive midpoints lie at most one
	 * pixel apart; on an 8-pixel segment the steps after the first are 2 and then 1, giving a
	 * point within about a pixel of the outline. It always returns true.
	 */
	public boolean screenLineIntersection(ImageModel model, int x1, int y1, int x2, int y2, Point pt) {
		double x = 0.0, y = 0.0;
		double f0 = 0.0;
		double f1 = 1.0;
		double d = 0.0;
		do {
			double px = x;
			double py = y;
			double f = (f0 + f1) / 2.0;
			x = x1 + f * (x2 - x1);
			y = y1 + f * (y2 - y1);
			if (screenEllipse.contains(x, y)) {
				f0 = f;
			} else {
				f1 = f;
			}
			d = MathTools.distance(x, y, px, py);
		} while (d > 1.0);
		pt.x = (int) Math.round(x);
		pt.y = (int) Math.round(y);
		return true;
	}

	/**
	 * Corners are rounded to whole pixels by adding 0.5 and truncating. The same cached array is
	 * returned and overwritten on every call, so callers must not keep it.
	 */
	public Point2D[] getScreenVertices(ImageModel model) {
		if (screenVertices == null) {
			screenVertices = new Point2D.Float[] { new Point2D.Float(), new Point2D.Float() };
		}
		ImageAttributes imgAtts = model.getAttributes();
		Point2D.Double p = new Point2D.Double();
		imgAtts.imageToScreen(ovalX[0], ovalY[0], p);
		int x = (int) (p.x + 0.5);
		int y = (int) (p.y + 0.5);
		screenVertices[0].setLocation(x, y);
		p = new Point2D.Double();
		imgAtts.imageToScreen(ovalX[1], ovalY[1], p);
		x = (int) (p.x + 0.5);
		y = (int) (p.y + 0.5);
		screenVertices[1].setLocation(x, y);
		return screenVertices;
	}

	/**
	 * The frame is rebuilt from the rounded corners on every call, inside the one cached Ellipse2D
	 * instance.
	 */
	public Ellipse2D getScreenEllipse(ImageModel model) {
		if (screenEllipse == null) {
			screenEllipse = new Ellipse2D.Float();
		}

		ImageAttributes imgAtts = model.getAttributes();
		Point2D.Double p = new Point2D.Double();
		imgAtts.imageToScreen(ovalX[0], ovalY[0], p);
		int x1 = (int) (p.x + 0.5);
		int y1 = (int) (p.y + 0.5);
		p = new Point2D.Double();
		imgAtts.imageToScreen(ovalX[1], ovalY[1], p);

		int x2 = (int) (p.x + 0.5);
		int y2 = (int) (p.y + 0.5);
		screenEllipse.setFrame(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		return screenEllipse;
	}

	public boolean containsScreenPoint(int x, int y) {
		return screenEllipse.contains(x, y);
	}

	/**
	 * The tolerance is converted into image units and compared with the distance in image space.
	 * Corner 0 is tested first, so when both corners are within range it wins.
	 */
	public int pickVertex(ImageModel model, int x, int y, int sensitivity) {
		ImageAttributes imgAtts = model.getAttributes();
		Point2D.Double imgPt = new Point2D.Double();
		imgAtts.screenToImage(x, y, imgPt);
		double imgSensitivty = imgAtts.screenToImageD(sensitivity);
		if (MathTools.distance(ovalX[0], ovalY[0], imgPt.x, imgPt.y) <= imgSensitivty) {
			return 0;
		} else if (MathTools.distance(ovalX[1], ovalY[1], imgPt.x, imgPt.y) <= imgSensitivty) {
			return 1;
		}
		return -1;
	}

	/**
	 * False until getScreenEllipse has filled the cache; otherwise a corner hit or a point inside
	 * the ellipse counts.
	 */
	public boolean pickableAt(ImageModel model, int x, int y, int sensitivity) {
		if (screenEllipse == null) {
			return false;
		}
		if (pickVertex(model, x, y, sensitivity) >= 0) {
			return true;
		}
		return screenEllipse.contains(x, y);
	}

	/**
	 * Starts from the pixel-based area and subtracts the area of each area annotation that
	 * contains reports as lying inside this one.
	 */
	protected void calculateArea(ImageModel model) {
		area = calculateAreaFromPixels(model);
		// Substract the overlapping areas:
		Collection annotations = model.getAttributes().getAnnotationList().getAnnotations();
		if (annotations != null) {
			Iterator it = annotations.iterator();
			while (it.hasNext()) {
				ImageAnnotation annotation = (ImageAnnotation) it.next();
				if (annotation instanceof ImageAreaAnnotation) {
					ImageArea imageArea = ((ImageAreaAnnotation) annotation).getImageArea();
					if (contains(model, imageArea)) {
						// imageArea is substracted from this:
						area -= imageArea.getArea();
					}
				}
			}
		}
	}

	/**
	 * Corners (30, 10) and (10, 40) give x 10, y 10, width 20 and height 30.
	 */
	protected void caclulateBounds() {
		double minx = Integer.MAX_VALUE;
		double miny = Integer.MAX_VALUE;
		double maxx = Integer.MIN_VALUE;
		double maxy = Integer.MIN_VALUE;
		double[] xPoints = ovalX;
		double[] yPoints = ovalY;
		for (int i0 = 0; i0 < ovalX.length; i0++) {
			double x = xPoints[i0];
			if (x < minx) {
				minx = x;
			}
			if (x > maxx) {
				maxx = x;
			}
			double y = yPoints[i0];
			if (y < miny) {
				miny = y;
			}
			if (y > maxy) {
				maxy = y;
			}
		}
		bounds.x = minx;
		bounds.y = miny;
		bounds.width = maxx - minx;
		bounds.height = maxy - miny;
	}

	protected void calculateCenter() {
		// Midpoint of the two corners, independent of their order.
		centerX = ovalX[0] + (ovalX[1] - ovalX[0]) / 2.0;
		centerY = ovalY[0] + (ovalY[1] - ovalY[0]) / 2.0;
	}

	/**
	 * Midpoint ellipse rasterizer that records outline pixels through plotPoint. Radii are w/2 and
	 * h/2 in integer division, so w = 5 gives rx = 2 and a centre at x + 2.
	 */
	public void ellipse(int x, int y, int w, int h, int[][] spans, int y0, int[] count) {
		int x2, y2;
		int rx = w / 2;
		int ry = h / 2;
		int xc = x + rx;
		int yc = y + ry;
		int rx2 = rx * rx;
		int ry2 = ry * ry;
		int rx4 = rx2 << 2;
		int ry4 = ry2 << 2;
		// A zero radius draws a vertical or horizontal line, or a single centre point when both
		// are zero, and skips the main loops.
		if (rx == 0 || ry == 0) {
			if (rx != ry) {
				if (rx == 0) {
					for (int i0 = y; i0 <= y + h; i0++) {
						this.plotPoint(x, i0, spans, y0, count);
					}
				} else {
					for (int i1 = x; i1 <= x + w; i1++) {
						this.plotPoint(i1, y, spans, y0, count);
					}
				}
			} else {
				this.plotPoint(xc, yc, spans, y0, count);
			}
			return;
		}
		x2 = 0;
		y2 = ry;
		// Region where the outline is flatter than 45 degrees: x steps every pass and the sign of
		// limit decides when y steps down.
		int limit = 2 * ry2 + rx2 * (1 - 2 * ry);
		while (ry2 * x2 <= rx2 * y2) {
			this.plotPoint(xc + x2, yc + y2, spans, y0, count);
			this.plotPoint(xc - x2, yc + y2, spans, y0, count);
			this.plotPoint(xc + x2, yc - y2, spans, y0, count);
			this.plotPoint(xc - x2, yc - y2, spans, y0, count);
			if (limit >= 0) {
				limit += rx4 * (1 - y2);
				--y2;
			}
			limit += ry2 * (4 * x2 + 6);
			++x2;
		}
		x2 = rx;
		y2 = 0;
		// Steeper region, starting at (rx, 0): y steps every pass and x steps in when limit is
		// non-negative.
		limit = 2 * rx2 + ry2 * (1 - 2 * rx);
		while (rx2 * y2 <= ry2 * x2) {
			this.plotPoint(xc + x2, yc + y2, spans, y0, count);
			this.plotPoint(xc - x2, yc + y2, spans, y0, count);
			this.plotPoint(xc + x2, yc - y2, spans, y0, count);
			this.plotPoint(xc - x2, yc - y2, spans, y0, count);
			if (limit >= 0) {
				limit += ry4 * (1 - x2);
				--x2;
			}
			limit += rx2 * (4 * y2 + 6);
			++y2;
		}
	}

	protected void calculateAverageValue(ImageModel model) {
		// region-of-interest
		minValue = 0.0;
		maxValue = 0.0;
		averageValue = 0.0;
		variance = 0.0;
		stdDeviation = 0.0;
		// Rows and columns get a margin of 2 beyond the rounded bounds so rounded outline pixels
		// stay inside spans and valueMatrix.
		int height = (int) (Math.round(bounds.y + bounds.height) - Math.round(bounds.y)) + 2;
		if (height == 0) {
			averageValue = 0.0;
		}
		int y0 = (int) Math.round(bounds.y);
		int width = (int) (Math.round(bounds.x + bounds.width) - Math.round(bounds.x)) + 2;
		if (width == 0) {
			height = 0;
			averageValue = 0.0;
		}
		int x0 = (int) Math.round(bounds.x);
		this.createValueMatrix(width, height);
		int[][] spans = new int[height][];
		int[] count = new int[height];
		for (int i1 = 0; i1 < height; ++i1) {
			spans[i1] = new int[2];
		}
		// Corners are rounded the same way as the bounds so that plotted rows line up with y0.
		int x1 = (int) Math.round(ovalX[0]);
		int y1 = (int) Math.round(ovalY[0]);
		int x2 = (int) Math.round(ovalX[1]);
		int y2 = (int) Math.round(ovalY[1]);
		this.ellipse(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), spans, y0, count);
		Object buffer = null;
		try {
			buffer = model.getSource().getBuffer();
		} catch (Exception e3) {
			// ignore
		}
		// Without a pixel buffer the statistics stay at the zeros set above.
		if (buffer == null) {
			averageValue = 0.0;
			return;
		}
		int type = model.getSource().getImageType();
		boolean signed = model.getSource().isSigned();
		int imageWidth = model.getWidth();
		minValue = Integer.MAX_VALUE;
		maxValue = Integer.MIN_VALUE;
		double runningMean = 0.0;
		double squaredDeviationSum = 0.0;
		long pixelCount = 0;
		ImageModelLUT lut = model.getSeries().getImageLUT();
		boolean affectsROIs = lut != null ? lut.affectsROIs() : false;
		double slope = model.getSource().getValuesSlope();
		double intercept = model.getSource().getValuesIntercept();
		double scaleFactor = model.getAttributes().getValuesScaleFactor();
		double scaleOffset = model.getAttributes().getValuesScaleOffset();

		for (int row = 0; row < height; ++row) {
			// Offset of this image row in the flat row-major buffer.
			int l = (y0 + row) * imageWidth;
			int n = count[row];
			// Rows with two or more outline points are filled between consecutive sorted points.
			// For points 3, 4, 9, 10 the spans cover 3–4, then 5–9, then 10, so each of columns 3
			// to 10 is read once.
			if (n > 1) {
				if (n > 2) {
					Arrays.sort(spans[row], 0, n);
				} else if (spans[row][0] > spans[row][1]) {
					// Swap:
					int tmp = spans[row][0];
					spans[row][0] = spans[row][1];
					spans[row][1] = tmp;
				}
				for (int spanIndex = 0; spanIndex < n - 1; ++spanIndex) {
					int spanStart = spans[row][spanIndex];
					int spanEnd = spans[row][spanIndex + 1];
					// Only the first span includes its start; later spans start one past it
					// because that column ended the span before.
					for (int column = spanIndex == 0 ? spanStart : spanStart + 1; column <= spanEnd; ++column) {
						int value;
						if (type == BufferedImage.TYPE_BYTE_GRAY) {
							value = ((byte[]) buffer)[l + column] & 0xFF;
						} else if (type == BufferedImage.TYPE_USHORT_GRAY) {
							// Unsigned 16-bit values run to 65535, so they are not sign-extended.
							value = signed ? ((short[]) buffer)[l + column] : ((short[]) buffer)[l + column] & 0xFFFF;
						} else if (type == BufferedImage.TYPE_INT_RGB) {
							value = ((int[]) buffer)[l + column];
							int red = (value & 0x00FF0000) >> 16;
							int green = (value & 0x0000FF00) >> 8;
							int blue = (value & 0x000000FF);
							value = (int) Math.sqrt(red * red + green * green + blue * blue);
						} else {
							value = 0;
						}
						// The view scale is undone, then slope and intercept apply. Value 110 with
						// offset 10 and factor 2 gives 50; slope 1 and intercept -1024 then give
						// -974.
						double unscaledValue = (value - scaleOffset) / scaleFactor;
						double scaledValue = unscaledValue * slope + intercept;
						// The matrix keeps every pixel; excluded pixels are only left out of the
						// mean, variance, min and max.
						valueMatrix[row][column - x0] = scaledValue;
						if (affectsROIs) {
							// Filter out pixels that should be excluded from ROIs.
							if (lut.excludeFromROIs((short) (scaledValue + 0.5))) {
								continue;
							}
						}
						// Welford's algorithm for the running variance.
						double delta = scaledValue - runningMean;
						// runningMean is the running mean and squaredDeviationSum is the running
						// sum of squared deviations. For values 2 and 4, the mean goes 2 then 3 and
						// squaredDeviationSum goes 0 then 2.
						runningMean += delta / (pixelCount + 1);
						squaredDeviationSum += delta * (scaledValue - runningMean);
						if (scaledValue < minValue) {
							minValue = scaledValue;
						}
						if (scaledValue > maxValue) {
							maxValue = scaledValue;
						}
						++pixelCount;
					}
				}
				continue;
			}
			// A row with a single outline point contributes only that pixel; rows with no points
			// are skipped.
			if (n != 1) {
				continue;
			}
			int value;
			if (type == BufferedImage.TYPE_BYTE_GRAY) {
				value = ((byte[]) buffer)[l + spans[row][0]] & 0xFF;
			} else if (type == BufferedImage.TYPE_USHORT_GRAY) {
				value = signed ? ((short[]) buffer)[l + spans[row][0]] : ((short[]) buffer)[l + spans[row][0]] & 0xFFFF;
			} else if (type == BufferedImage.TYPE_INT_RGB) {
				value = ((int[]) buffer)[l + spans[row][0]];
				int red = (value & 0x00FF0000) >> 16;
				int green = (value & 0x0000FF00) >> 8;
				int blue = (value & 0x000000FF);
				value = (int) (Math.sqrt(red * red + green * green + blue * blue) + 0.5);
			} else {
				value = 0;
			}
			double unscaledValue = (value - scaleOffset) / scaleFactor;
			double scaledValue = unscaledValue * slope + intercept;
			int spanStart = spans[row][0];
			valueMatrix[row][spanStart - x0] = scaledValue;
			if (affectsROIs) {
				// Filter out pixels that should be excluded from ROIs.
				if (lut.excludeFromROIs((short) (scaledValue + 0.5))) {
					continue;
				}
			}
			// Update the running mean and variance.
			double delta = scaledValue - runningMean;
			runningMean += delta / (pixelCount + 1);
			squaredDeviationSum += delta * (scaledValue - runningMean);
			if (scaledValue < minValue) {
				minValue = scaledValue;
			}
			if (scaledValue > maxValue) {
				maxValue = scaledValue;
			}
			++pixelCount;
		}

		// Variance divides by pixelCount - 1 and is 0 for a single pixel; with no counted pixels
		// min and max fall back to 0.
		pixelArea = pixelCount;
		if (pixelCount > 0) {
			averageValue = runningMean;
			variance = pixelCount > 1 ? squaredDeviationSum / (pixelCount - 1) : 0.0;
			stdDeviation = Math.sqrt(variance);
		} else {
			minValue = 0.0;
			maxValue = 0.0;
		}
	}

	/**
	 * Appends x to the row's list unless it equals the last entry, so only consecutive repeats are
	 * dropped. A full row array doubles, for example from 2 to 4.
	 */
	protected void plotPoint(int x, int y, int[][] spans, int y0, int[] count) {
		int row = y - y0;
		int n = count[row];
		int[] a = spans[row];
		if (n == 0 || a[n - 1] != x) {
			if (n == a.length) {
				a = new int[2 * n];
				System.arraycopy(spans[row], 0, a, 0, n);
				spans[row] = a;
			}
			a[n] = x;
			count[row]++;
		}
	}

	/**
	 * Copies the corner arrays, the cached ellipse and the bounds so that later edits to the clone
	 * leave this area unchanged.
	 */
	public OvalImageArea clone() {
		try {
			OvalImageArea clone = (OvalImageArea) super.clone();
			clone.ovalX = ovalX.clone();
			clone.ovalY = ovalY.clone();
			clone.screenEllipse = screenEllipse != null ? (Ellipse2D) screenEllipse.clone() : null;
			clone.bounds = bounds.clone();
			return clone;
		} catch (Exception e) {
			throw new InternalError("OvalArea.clone(): " + e.getMessage());
		}
	}

	/**
	 * Releases the corners and cache before the superclass clean-up; the area holds no shape
	 * afterwards.
	 */
	public void dispose() {
		ovalX = null;
		ovalY = null;
		screenEllipse = null;
		super.dispose();
	}
}
