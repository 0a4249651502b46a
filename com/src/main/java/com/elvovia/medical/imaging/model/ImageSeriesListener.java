package com.elvovia.medical.imaging.model;

import java.util.ArrayList;
import java.util.EventListener;

/**
 *
 * An <code>ImageSeriesListener</code> is notified about images being added to,
 * removed from, validated or sorted within an <code>ImageSeries</code>.
 *
 */
public interface ImageSeriesListener
        extends EventListener
{
    /**
     * Event codes passed as the event argument of imageSeriesChanged.
     */
    public static final int ADDED_IMAGE       = 1;
    public static final int REMOVED_IMAGE     = 2;
    public static final int REMOVED_ALL_IMAGES = 3;
    public static final int VALIDATED_IMAGES   = 4;
    public static final int SORTED_IMAGES     = 5;
    public static final int ADDED_MULTIFRAME  = 6;

    /**
     * The two overloads carry either the single affected image or a list of images.
     */
    public void imageSeriesChanged( ImageSeries series, int event, ImageModel image );

    public void imageSeriesChanged( ImageSeries series, int event, ArrayList<ImageModel> images );

}
