/*
 * Holds one set of view settings for a whole series: window, zoom and pan, pixel depth,
 * transformation, text visibility and hidden annotation layers. The settings are copied from one
 * image model and pushed to others. The first applyTo or initialize captures them from a model,
 * and later applyTo calls write them to each model unless images are independent. Window values
 * are only pushed once a copy has seen them change, and they are rescaled to the target model's
 * pixel depth.
 */
package com.elvovia.medical.imaging.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code>ImageSeriesAttributes</code> class represents the image attributes
 * stored for an <code>ImageSeries</code>. As a Series can hold one or more
 * individual image instances, it is possible to either apply the attributes
 * to all instances simultaneously or to attach them to a certain instance only.
 *
 */
public class ImageSeriesAttributes
        implements Serializable, Cloneable
{
    private static final long serialVersionUID = -3325232108515225275L;

    /*-------- members --------*/

    boolean initialized = false;

    // Windowing:
    int windowCenter;
    int windowWidth;

    // Zooming:
    double zoomFactor;
    double panX;
    double panY;

    /**
     * Pixel depth of the model the window values were taken from; applyTo scales window values
     * from this depth to the depth of the target model.
     */
    int bitsPerPixelComponent;

    ImageTransformation transformation;

    boolean textVisible = true;
    /**
     * Null until a layer is first hidden; null means no layer is hidden.
     */
    HashSet<String> hiddenAnnotationLayers = null;

    /**
     * When true, applyTo leaves models unchanged after the first capture.
     */
    boolean independentImages;

    /**
     * Set by copyFrom when a stored window differs from a newly copied one; until then applyTo
     * does not touch the model's window.
     */
    boolean applyWindow = false;

    /*-------- methods --------*/

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize( ImageModel model ) {
        copyFrom(model);
        initialized = true;
    }

    public void copyFrom( ImageModel model ) {
        ImageAttributes attrs = model.getAttributes();
        // A stored value of zero counts as no window yet, so the first copy never sets
        // applyWindow. For example, a stored center of 40 and a model center of 60 sets it.
        // Nothing in copyFrom resets the flag.
        if ((0!=windowCenter && windowCenter!=attrs.getWindowCenter()) ||
            (0!=windowWidth  && windowWidth!=attrs.getWindowWidth())) {
            applyWindow = true;
        }
        windowCenter = attrs.getWindowCenter();
        windowWidth = attrs.getWindowWidth();
        zoomFactor = attrs.getZoomFactor();
        panX = attrs.getPanX();
        panY = attrs.getPanY();
        // Without a model source, the depth from an earlier copy is kept.
        if (null!=model.modelSource)
            bitsPerPixelComponent = model.modelSource.getBitsPerPixelComponent();
        // Copies into the existing or lazily created transformation rather than replacing that
        // object.
        getTransformation().apply(attrs.getTransformation());
        textVisible = attrs.isTextVisible();
        hiddenAnnotationLayers = attrs.getHiddenAnnotationLayers();
    }

    public ImageTransformation getTransformation() {
        if (null==transformation)
            transformation = new ImageTransformation();
        return transformation;
    }

    public boolean isTextVisible() {
        return this.textVisible;
    }

    public void setTextVisible( boolean textVisible ) {
        this.textVisible = textVisible;
    }

    public void toggleAnnotationLayerHidden( String layer ) {
        setAnnotationLayerHidden(layer,!isAnnotationLayerHidden(layer));
    }

    public boolean isAnnotationLayerHidden( String layer ) {
        return null==hiddenAnnotationLayers ? false : hiddenAnnotationLayers.contains(layer);
    }

    public Set<String> getHiddenAnnotationLayers() {
        // Returns a copy, so callers cannot change the stored set through it.
        return null!=hiddenAnnotationLayers ? (HashSet<String>)hiddenAnnotationLayers.clone() : null;
    }

    /**
     * Unhiding a layer while no set exists does nothing, so the set is only created when a layer
     * is hidden.
     */
    public void setAnnotationLayerHidden( String layer, boolean hidden ) {
        if (null==hiddenAnnotationLayers) {
            if (!hidden)
                return;
            hiddenAnnotationLayers = new HashSet<String>();
        }
        if (hidden)
            hiddenAnnotationLayers.add(layer);
        else
            hiddenAnnotationLayers.remove(layer);
    }

    public void applyTo( ImageModel model ) {
        // The first call captures from the model instead of applying, so the first image seen
        // defines the series settings.
        if (!initialized) {
            copyFrom(model);
            initialized = true;
        }
        else if (independentImages)
            return;
        else {
            int bits = bitsPerPixelComponent;
            int bpp = model.modelSource!=null ? model.modelSource.getBitsPerPixelComponent() : bits;

            // Center and width scale alike. For a stored depth of 12 bits and a model depth of 16:
            // scale = 65536/4096 = 16.0.
            double scale = (1l<<bpp)/(double)(1l<<bits);

            ImageAttributes attrs = model.getAttributes();
            if (applyWindow)
                attrs.setWindow((int)((double)windowCenter*scale),(int)((double)windowWidth*scale));
            attrs.setZoomPan(zoomFactor,panX,panY);
            // The transformation is only applied when one exists; DICOM models then reselect their
            // raw image data to match it.
            if (null!=this.transformation) {
                attrs.getTransformation().apply(transformation);
                // Select corresponding "raw" image data:
                if (model instanceof DicomImageModel)
                    ((DicomImageModel)model).applyImageTransformation();
            }
            model.getAttributes().setTextVisible(textVisible);
            model.getAttributes().setHiddenAnnotationLayers(hiddenAnnotationLayers);
        }
    }

    /**
     * Only the transformation is copied deeply; all other fields come from the shallow
     * Object.clone. Because the class is Cloneable, the catch is not expected to run.
     */
    public ImageSeriesAttributes clone() {
        try {
            ImageSeriesAttributes clone = (ImageSeriesAttributes)super.clone();
            clone.transformation = null!=this.transformation ? this.transformation.clone() : null;
            return clone;
        }
        catch ( Exception e ) {
            throw new InternalError("ImageSeriesAttributes.clone(): "+e.getMessage());
        }
    }

    public int getWindowCenter() {
        return this.windowCenter;
    }

    public int getWindowWidth() {
        return this.windowWidth;
    }

    public double getZoomFactor() {
        return this.zoomFactor;
    }

    public double getPanX() {
        return this.panX;
    }

    public double getPanY() {
        return this.panY;
    }

    public boolean getIndependentImages() {
        return independentImages;
    }

    public void setIndependentImages( boolean flag ) {
        this.independentImages = flag;
    }

    public int getBitsPerPixelComponent() {
        return bitsPerPixelComponent;
    }

    public void setBitsPerPixelComponent( int bits ) {
        this.bitsPerPixelComponent = bits;
    }

    public boolean getApplyWindow() {
        return applyWindow;
    }

    public void setApplyWindow( boolean flag ) {
        this.applyWindow = flag;
    }

}
