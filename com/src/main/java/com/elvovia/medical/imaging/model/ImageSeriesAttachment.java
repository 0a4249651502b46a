package com.elvovia.medical.imaging.model;

/**
 * An <code>ImageSeriesAttachment</code> is a helper interface to allow a custom
 * object to be attached to an image series.
 */
public interface ImageSeriesAttachment
{

    /*-------- methods --------*/

    public String getID();

    /**
     * Allow attachment to dispose its resources when the <code>ImageSeries</code>
     * it is registered on is disposed as well.
     */
    public void dispose();

}
