/*
 * Paints an image model with its DICOM overlay and its annotations into a Graphics2D, for the
 * screen or for print. renderImage drives each render. First paintInit fits the image into the
 * inset-reduced area and fills the background. Then paintImage windows the pixels through a pooled
 * ImageRenderBuffer, draws them with the model's rotation and flip, and adds the overlay. Last,
 * annotations are painted as a one-pixel-offset shadow and then on top, each pass only when its
 * flag is set. paintInit must run first in every render, because it stores the model, viewport and
 * rectangles that every later step reads.
 */
package com.elvovia.medical.imaging.view.render;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageTransformation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationColors;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.util.Collection;
import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * This class will paint images on screen or as a printer.
 *
 */
public class ImageModelRenderer
{
    /**
     * The model of the current render, replaced by paintInit on each renderImage call and read by
     * every later painting step.
     */
    ImageModel      model;
    /**
     * Region of the image, in image pixels, that is shown; it is handed to
     * ImageAttributes.calcViewingBounds in paintInit and used as the drawImage source.
     */
    Rectangle       srcRect = new Rectangle();
    /**
     * Screen area, in inset-shifted coordinates, that receives the source region; the image, the
     * overlay and the image-to-screen mapping all use it.
     */
    Rectangle       destRect = new Rectangle();
    boolean         paintImage = true;
    boolean         paintAnnotations = true;
    boolean         paintAnnotationsShadow = true;
    /**
     * Paint area after insets, with its origin at the inset corner; each paintInit builds a new
     * Rectangle, and it is passed to every annotation.
     */
    Rectangle       viewport;
    /**
     * Highest colour component value for the window LUT; zero or less means take it from the
     * viewer, or use 256 when there is no viewer.
     */
    int             maxColorComponentValue = 0;
    /**
     * When false, the render buffer returns the copied pixels without applying the window or image
     * LUT.
     */
    boolean         applyWindow = true;
    /**
     * Buffer borrowed from the ImageRenderBuffer cache by updateDisplayImage and handed back in
     * paintImage after the draw, then set to null.
     */
    ImageRenderBuffer renderBuffer;

    /**
     * Changes only rendering hints on the given context: quality rendering, bilinear scaling,
     * antialiased shapes, LCD subpixel text and fractional font metrics.
     */
    public static void initGraphics(Graphics2D g2d)
    {
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                             RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                             RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                             RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                             RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public ImageModelRenderer()
    {
    }

    /**
     * Paint the image onto the 2d graphics context.
     */

    public void renderImage(JImagingViewer viewer,
                            int width, int height,
                            Insets insets,
                            Graphics2D g2d,
                            ImageModel model,
                            boolean showAllAnnotations,
                            boolean isPrintOut)
    {
        // paintInit must come first, since it stores the model and computes the viewport, destRect
        // and srcRect that paintImage and paintAnnotations read; its translate for the insets
        // stays on g2d for everything painted after it.
        paintInit(width, height, insets, g2d, model);
        paintImage(viewer, g2d);

        // paint any annotations
        if (paintAnnotationsShadow) {
            AffineTransform xform = g2d.getTransform();
            // The shadow pass draws the annotations one pixel right and down in the shadow
            // colours; putting the saved transform back makes the main pass land in place over
            // them.
            g2d.translate(1, 1);
            paintAnnotations(viewer,
                             g2d,
                             showAllAnnotations,
                             isPrintOut,
                             isPrintOut
                             ? ImageAnnotationColors.DEFAULT_COLORS_PRINT_SHADOW
                             : ImageAnnotationColors.DEFAULT_COLORS_SHADOW);
            g2d.setTransform(xform);
        }

        // Painted after the shadow so the normal colours sit on top; setPaintAnnotations sets both
        // flags together, but setPaintAnnotationsShadow can change the shadow alone.
        if (paintAnnotations) {
            paintAnnotations(viewer,
                             g2d,
                             showAllAnnotations,
                             isPrintOut,
                             isPrintOut
                             ? ImageAnnotationColors.DEFAULT_COLORS_PRINT
                             : ImageAnnotationColors.DEFAULT_COLORS);
        }
    }

    /**
     * Sets up the paint area for one render, returning early without touching the graphics when
     * the model or its attributes are null; the model field is still replaced in that case.
     */
    protected void paintInit(int width,
                             int height,
                             Insets insets,
                             Graphics2D g2d,
                             ImageModel model)
    {
        this.model = model;
        if (model == null) {
            return;
        }

        ImageAttributes attributes = model.getAttributes();
        if (attributes == null) {
            return;
        }

        initGraphics(g2d);

        attributes.getWidth();
        attributes.getHeight();

        // the insets reduce the area available for painting
        int paintWidth = width;
        int paintHeight = height;
        if (insets != null) {
            // Translating moves the origin to the inset corner, so all later drawing counts from
            // 0. Example: a width of 600 with left and right insets of 10 leaves a paint width of
            // 580.
            g2d.translate(insets.left, insets.top);
            paintWidth = width - insets.left - insets.right;
            paintHeight = height - insets.top - insets.bottom;
        }

        // paint the view background color
        viewport = new Rectangle(0, 0, paintWidth, paintHeight);
        // The current colour is saved and restored so that filling the background does not change
        // the colour later painters start with.
        Color saveColor = g2d.getColor();
        g2d.setColor(model.getBackgroundColor());
        g2d.fillRect(0, 0, paintWidth, paintHeight);
        g2d.setColor(saveColor);


        // draw the image
        destRect.x = 0;
        // destRect starts as the whole paint area before calcViewingBounds receives it together
        // with the aspect-ratio choice and srcRect.
        destRect.y = 0;
        destRect.width = paintWidth;
        destRect.height = paintHeight;

        // calculate the display bounds
        attributes.calcViewingBounds(destRect,
                                     model.preserveAspectRatio(),
                                     srcRect);
    }

    /**
     * Produces the pixels to draw by borrowing a buffer sized and typed like the source, choosing
     * a window LUT and having the buffer copy and window the pixels. Any exception is printed and
     * null is returned, while the borrowed buffer stays in renderBuffer for paintImage to give
     * back.
     */
    protected BufferedImage updateDisplayImage(JImagingViewer viewer,
                                               Graphics2D g2d)
    {
        BufferedImage image = null;

        ImageAttributes attributes = model.getAttributes();
        int w = attributes.getWidth();
        int h = attributes.getHeight();
        // The buffer is keyed by image size and source type; paintImage hands it back once the
        // image is drawn.
        renderBuffer =
            ImageRenderBuffer.getImageBuffer(w, h, model.getSource().getImageType());

        try {
            ImageModelLUT imageModelLUT = model.getImageLUT(true);
            // Priority order: a positive value set on this renderer, then the viewer's value, then
            // 256 when there is no viewer.
            int maxCompVal = this.maxColorComponentValue > 0
                             ? this.maxColorComponentValue
                             : viewer != null ? viewer.getMaxColorComponentValue() : 256;
            // Without a viewer, the window function falls back to linear.
            ImageModel.ImageWindowFunction windowFunction =
                viewer != null ? viewer.getImageWindowFunction()
                : ImageModel.ImageWindowFunction.LINEAR;
            LookupOp winLUT = null;
            // When the image LUT has entries, the window LUT comes from the other getWindowLUT
            // overload, and applyLUT passes its table, cast to ByteLookupTable, into the image
            // LUT's colour model for USHORT_GRAY sources rather than filtering with it. Otherwise
            // the LUT built from maxCompVal runs as a LookupOp filter.
            if ((imageModelLUT != null) && imageModelLUT.hasEntries()) {
                // we need a 1:1 window function
                winLUT = model.getWindowLUT(1, 256, windowFunction, false);
            } else {
                winLUT = model.getWindowLUT(maxCompVal, windowFunction, true);
            }

            // applyLUT copies the source pixels into the buffer again only when the buffer last
            // held a different model or the model asks for a repaint, so rendering the same model
            // again reuses the copied pixels.
            image = renderBuffer.applyLUT(model,
                                          this.applyWindow,
                                          winLUT,
                                          viewer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result may be the buffer's own image, used by later renders of the same size and
        // type once the buffer is handed back.
        return image;
    }


    /**
     * Draws the windowed image into destRect with rotation and flip, returns the borrowed buffer,
     * then draws the overlay. It expects paintInit to have run in this render with a non-null
     * model.
     */
    protected void paintImage(JImagingViewer viewer, Graphics2D g2d)
    {
        // paint the main image

        ImageAttributes attributes = model.getAttributes();
        if (attributes == null) {
            return;
        }

        // Each axis maps image to screen as screen = r * image + offset. Example: destRect width
        // 512 at x 0 with srcRect width 256 at x 64 gives r = 2 and offset -128, so image column
        // 64 lands on screen x 0.
        double r = (double) destRect.width / (double) srcRect.width;
        double x = destRect.x - (r * srcRect.x);
        attributes.setImageToScreenX(r, x);

        r = (double) destRect.height / (double) srcRect.height;
        x = destRect.y - (r * srcRect.y);
        attributes.setImageToScreenY(r, x);

        // get the image
        BufferedImage image = (paintImage
                               ? updateDisplayImage(viewer, g2d)
                               : null);

        // paint image onto display - transforming for rotation/flip if neccessary
        int destX = destRect.x;
        int destY = destRect.y;
        int destWidth = destRect.width;
        int destHeight = destRect.height;
        int srcWidth = srcRect.width;
        int srcHeight = srcRect.height;
        int srcX = srcRect.x;
        int srcY = srcRect.y;

        // rotate the graphics about the centre of the destination rectangle
        ImageTransformation xform = model.getAttributes().getTransformation();
        double degrees = xform.getRotationAngle();
        AffineTransform initialTransform = null;
        if (degrees != 0.0) {
            // initialTransform keeps the unrotated transform for the restore at the end; the
            // rotation is in radians, about the centre of destRect.
            AffineTransform currentTransform = g2d.getTransform();
            initialTransform = (AffineTransform) currentTransform.clone();
            currentTransform.rotate(degrees,
                                    destX + (destWidth / 2),
                                    destY + (destHeight / 2));
            g2d.setTransform(currentTransform);
        }

        // for horizontal or vertical flip we can just play around with the
        // x,y,w,h; a rotation by +/-90 degrees swaps the flip axes
        // (0 = no flip, 1 = horizontal, 2 = vertical)
        int flipDir = xform.getFlipDirection();
        // The exact comparison matches only a turn of plus or minus Math.PI / 2. After such a
        // turn, mirroring the same image axis means flipping along the other screen axis.
        if (Math.abs(degrees) == (Math.PI / 2.0)) {
            if (flipDir == ImageTransformation.FLIP_HORIZONTAL) {
                flipDir = ImageTransformation.FLIP_VERTICAL;
            } else if (flipDir == ImageTransformation.FLIP_VERTICAL) {
                flipDir = ImageTransformation.FLIP_HORIZONTAL;
            }
        }

        // With paintImage off, updateDisplayImage is not called, so no buffer is borrowed and no
        // image is drawn, while the mapping above and the overlay are still set up and painted.
        if (paintImage) {
            // Each flip swaps the destination corners on one axis, and drawImage mirrors the
            // source when a destination's first corner lies past its second. A flip value other
            // than the three handled draws nothing.
            if (flipDir == ImageTransformation.FLIP_NONE) {
                g2d.drawImage(image,
                              destX,
                              destY,
                              destX + destWidth,
                              destY + destHeight,
                              srcX,
                              srcY,
                              srcX + srcWidth,
                              srcY + srcHeight,
                              viewer);
            } else if (flipDir == ImageTransformation.FLIP_HORIZONTAL) {
                g2d.drawImage(image,
                              destX + destWidth,
                              destY,
                              destX,
                              destY + destHeight,
                              srcX,
                              srcY,
                              srcX + srcWidth,
                              srcY + srcHeight,
                              viewer);
            } else if (flipDir == ImageTransformation.FLIP_VERTICAL) {
                g2d.drawImage(image,
                              destX,
                              destY + destHeight,
                              destX + destWidth,
                              destY,
                              srcX,
                              srcY,
                              srcX + srcWidth,
                              srcY + srcHeight,
                              viewer);
            }
        }

        // Returning the buffer to the shared cache lets a later render of the same size and type
        // reuse it and its image. Until then no other render can take it, because getImageBuffer
        // removes buffers from the cache.
        if (renderBuffer != null) {
            ImageRenderBuffer.freeImageBuffer(renderBuffer);
            renderBuffer = null;
        }

        // The overlay is drawn before the rotation is undone, so it turns with the image.
        if (paintAnnotations) {
            // overlays are only painted for an unflipped image
            if (flipDir == ImageTransformation.FLIP_NONE) {
                paintOverlayData(viewer, model, g2d, viewport);
            }
        }

        // if we have had to rotate the image then we will have had to modify
        // the graphics transform. Restore it now
        if (degrees != 0.0) {
            g2d.setTransform(initialTransform);
        }
    }

    /**
     * Draws the overlay plane from the model's image definition, stretched into destRect: opaque
     * white where a bit is set and transparent elsewhere. It returns quietly when there is no
     * overlay data or too little of it. Any exception, including a model that is not a
     * DicomImageModel, is only logged, and only when the viewer supplies a context.
     */
    protected void paintOverlayData(JImagingViewer viewer,
                                    ImageModel model,
                                    Graphics2D g2d,
                                    Rectangle imageViewport)
    {
        NoahContext ctx = (viewer != null) ? viewer.getClientContext() : null;
        try {
            DicomObject imageDefinition =
                ((DicomImageModel) model).getImageDefinition();
            byte[] overlayBytes =
                imageDefinition.getBytes(Tag.OverlayData);
            if (overlayBytes == null) {
                return;
            }

            int overlayCols =
                imageDefinition.getInt(Tag.OverlayColumns);
            int overlayRows =
                imageDefinition.getInt(Tag.OverlayRows);
            // the overlay is packed one bit per pixel, so the data must hold
            // at least rows * columns bits
            long overlayBitCount = (long) overlayCols * (long) overlayRows;
            // Bits are packed eight to a byte, so the byte count rounds up, and the product is
            // taken as a long so that large dimensions cannot wrap. Example: 10 columns by 10 rows
            // need 100 bits, so at least (100 + 7) / 8 = 13 bytes.
            if (((overlayBitCount + 7) / 8) > overlayBytes.length) {
                return;
            }
            BufferedImage overlayImage =
                new BufferedImage(overlayCols,
                                  overlayRows,
                                  BufferedImage.TYPE_INT_ARGB);
            DataBufferInt dataBuffer =
                (DataBufferInt) overlayImage.getRaster().getDataBuffer();
            int[] overlayPixels = dataBuffer.getData();

            // get the origin of the image overlay
            int[] overlayOffset =
                imageDefinition.getInts(Tag.OverlayOrigin);
            int srcX, srcY;
            // DICOM gives the overlay origin as row then column, counted from 1. With two values
            // the second is used as the column and the first as the row; with any other count, the
            // first value serves for both.
            if (overlayOffset.length == 2) {
                srcX = overlayOffset[1];
                srcY = overlayOffset[0];
            } else {
                srcX = overlayOffset[0];
                srcY = overlayOffset[0];
            }
            srcX--;  // adjust to 0 based coordinates
            srcY--;

            // The three indices walk the packed data one bit per pixel, starting at the lowest bit
            // of each byte and moving to the next byte after every eighth pixel, with no padding
            // at row ends.
            int overlayByteIndex = 0;
            int overlayPixelIndex = 0;
            int maskIndex = 0;

            for (int y = 0; y < overlayRows; y++) {
                for (int x = 0; x < overlayCols; x++) {
                    int maskValue = 1 << maskIndex;  // mask value
                    boolean pixelVisible =
                        ((overlayBytes[overlayByteIndex] & maskValue) == maskValue);

                    // display all white with full alpha (255 << 24) or transparent (0)
                    overlayPixels[overlayPixelIndex] = pixelVisible ? 0xffffffff : 0;

                    // update byte and bit index
                    if (++maskIndex == 8) {
                        overlayByteIndex++;
                        maskIndex = 0;
                    }
                    overlayPixelIndex++;
                }
            }

            // The overlay is scaled into the same destRect as the image, reading a source window
            // shifted by the zero-based origin.
            int dstX = destRect.x;
            int dstY = destRect.y;
            g2d.drawImage(overlayImage,
                          dstX,
                          dstY,
                          dstX + destRect.width,
                          dstY + destRect.height,
                          srcX,
                          srcY,
                          srcX + overlayCols,
                          srcY + overlayRows,
                          viewer);
            // The overlay image is built anew on every paint, so its resources are released
            // straight after drawing.
            overlayImage.flush();

        } catch (Exception ex) {
            if (ctx != null) {
                ctx.logException(ex);
            }
        }
    }


    /**
     * Paints each visible annotation of one list except the one being edited. Visibility is
     * decided per annotation from the model and showAllAnnotations, and a failure in one
     * annotation is printed while the rest still paint.
     */
    protected void paintAnnotationList(JImagingViewer viewer,
                                       ImageAnnotationList annotationList,
                                       ImageAnnotation editedAnnotation,
                                       Graphics2D g2d,
                                       boolean showAllAnnotations,
                                       boolean isPrintOut,
                                       ImageAnnotationColors colors)
    {
        if (annotationList == null) {
            return;
        }
        Collection annotations = annotationList.getAnnotations();
        if (annotations != null) {
            ImageAnnotation annotation;
            for (Iterator iter = annotations.iterator(); iter.hasNext();) {
                annotation = (ImageAnnotation) iter.next();
                if (annotation.isVisible(model, showAllAnnotations)
                              && annotation != editedAnnotation) {
                    // don't paint the current annotation if flagged as being edited,
                    // as it will be painted last to ensure it is always on top
                    try {
                        annotation.paintAnnotation(viewer,
                                                   model,
                                                   g2d,
                                                   viewport,
                                                   isPrintOut,
                                                   colors);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Paints the image's list, then the series list, then the viewer's global list, and finally
     * the edited annotation so it ends up on top. The edited annotation comes from the image list,
     * or from the series list when the image list has none. The global list is given no edited
     * annotation, so it skips none. An exception from the edited annotation is not caught here.
     */
    protected void paintAnnotations(JImagingViewer viewer,
                                    Graphics2D g2d,
                                    boolean showAllAnnotations,
                                    boolean isPrintOut,
                                    ImageAnnotationColors colors)
    {
        // Assumes that both the model's attributes and their annotation list are non-null.
        ImageAnnotationList annotationList = model.getAttributes().getAnnotationList();
        ImageAnnotation editedAnnotation = annotationList.getEditedAnnotation();
        paintAnnotationList(viewer,
                            annotationList,
                            editedAnnotation,
                            g2d,
                            showAllAnnotations,
                            isPrintOut,
                            colors);

        ImageSeries theSeries = model.getSeries();
        if (theSeries != null) {
            annotationList = theSeries.getAnnotationList();
            if ((editedAnnotation == null) && (annotationList != null)) {
                editedAnnotation = annotationList.getEditedAnnotation();
            }
            paintAnnotationList(viewer,
                                annotationList,
                                editedAnnotation,
                                g2d,
                                showAllAnnotations,
                                isPrintOut,
                                colors);
        }
        if (viewer != null) {
            annotationList = viewer.getGlobalAnnotationList();
            if (annotationList != null) {
                paintAnnotationList(viewer,
                                    annotationList,
                                    null,
                                    g2d,
                                    showAllAnnotations,
                                    isPrintOut,
                                    colors);
            }
        }
        if (editedAnnotation != null) {
            editedAnnotation.paintAnnotation(viewer,
                                             model,
                                             g2d,
                                             viewport,
                                             isPrintOut,
                                             colors);
        }
    }

    /**
     * Returns the renderer's own rectangle, not a copy, and the next paintInit overwrites it.
     */
    public Rectangle getDestinationRect()
    {
        return destRect;
    }

    public boolean getPaintAnnotations()
    {
        return paintAnnotations;
    }

    /**
     * Also sets the shadow flag, so setPaintAnnotationsShadow must be called afterwards to change
     * the shadow alone.
     */
    public void setPaintAnnotations(boolean paint)
    {
        paintAnnotations = paint;
        paintAnnotationsShadow = paint;
    }

    /**
     * Holds the inset-reduced paint area from the last paintInit that got past its null checks; it
     * is null before the first such render.
     */
    public Rectangle getViewport()
    {
        return viewport;
    }

    /**
     * Once the rectangles are null, this renderer cannot paint again.
     */
    public void dispose()
    {
        model = null;
        destRect = srcRect = null;
    }

    public int getMaxColorComponentValue()
    {
        return maxColorComponentValue;
    }

    /**
     * A value of zero or less hands the choice back to the viewer.
     */
    public void setMaxColorComponentValue(int maxColorComponentValue)
    {
        this.maxColorComponentValue = maxColorComponentValue;
    }

    public boolean getPaintImage()
    {
        return paintImage;
    }

    public void setPaintImage(boolean paintImage)
    {
        this.paintImage = paintImage;
    }

    public boolean getApplyWindow()
    {
        return applyWindow;
    }

    /**
     * Read in each paintImage pass, so the change takes effect on the next render.
     */
    public void setApplyWindow(boolean val)
    {
        applyWindow = val;
    }

    public boolean getPaintAnnotationsShadow()
    {
        return paintAnnotationsShadow;
    }

    public void setPaintAnnotationsShadow(boolean paintAnnotationsShadow)
    {
        this.paintAnnotationsShadow = paintAnnotationsShadow;
    }
}
