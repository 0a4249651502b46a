package com.elvovia.medical.imaging.view.render;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.SoftHashMap;

import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.lang.ref.SoftReference;

/**
 * The ImageRenderBuffer class manages a cache of BufferedImage objects used for rendering images to the screen
 * and printer.
 * The cache is a soft map of buffers keyed by image width, height and type.
 * The image pixels are copied from the model again whenever the model differs from the last one
 * or requires a repaint.
 *
 */
class ImageRenderBuffer
{
    /**
     * The key is "WxH:type", e.g. "512x512:11". Entries are soft, so the map may drop them under
     * memory pressure.
     */
    static SoftHashMap<String, ImageRenderBuffer> bufferCache = new SoftHashMap<String, ImageRenderBuffer>();
    String                    id;
    SoftReference<ImageModel> lastModel;
    BufferedImage             filterImage;
    BufferedImage             tempImage;

    static ImageRenderBuffer getImageBuffer(int w, int h, int type)
    {
        String      id = String.valueOf(w) + 'x' + String.valueOf(h) + ':' + String.valueOf(type);
        ImageRenderBuffer buffer;
        synchronized (bufferCache) {
            // Taken out of the cache until freeImageBuffer, so no two renders share a buffer.
            buffer = bufferCache.remove(id);
        }
        if (buffer == null) {
            // A new buffer enters the cache only when freeImageBuffer is called.
            buffer = new ImageRenderBuffer(id, w, h, type);
        }
        return buffer;
    }

    static void freeImageBuffer(ImageRenderBuffer buffer)
    {
        synchronized (bufferCache) {
            // This replaces any buffer already held under the same id.
            bufferCache.put(buffer.id, buffer);
        }
    }

    /**
     * 3 table components give TYPE_INT_RGB, 4 give TYPE_INT_ARGB, and anything else or no table
     * keeps defaultType.
     */
    public static int getCompatibleType(int defaultType, LookupOp winLUT)
    {
        int type = defaultType;
        if (winLUT != null) {
            LookupTable table = winLUT.getTable();
            int         numComps = table.getNumComponents();
            if (numComps == 3) {
                type = BufferedImage.TYPE_INT_RGB;
            } else if (numComps == 4) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        }
        return type;
    }

    public ImageRenderBuffer(String id, int w, int h, int type)
    {
        this.id = id;
        // create the imageBuffer used for the display image
        // note: type should be an allowable unwindowed pixel model and the
        // window lut should be compatible - i.e. dimension and type.
        filterImage = new BufferedImage(w, h, type);
        // Null lets LookupOp.filter create a compatible destination on first use; it is reused
        // afterwards.
        tempImage = null;
    }

    public BufferedImage applyLUT(ImageModel     model,
                                  boolean applyLut,
                                  LookupOp filter,
                                  ImageObserver observer)
        throws NoahException
    {
        // Pixels are recopied when there is no earlier model, its soft reference was cleared, the
        // model differs, or it asks for a repaint.
        if ((lastModel == null) || (lastModel.get() != model) || model.requiresRepaint()) {
            // the image pixels need to be copied from the image source into the
            // filter image for processing
            model.getSource().copyToImage(filterImage);
            model.setRequiresRepaint(false);
            lastModel = new SoftReference<ImageModel>(model);
        }

        BufferedImage image = filterImage;

        // apply the window LUT if requested, else return the copied image as is.
        // Note at this stage we don't apply any annotations
        if (applyLut) {
            BufferedImage sourceImage = filterImage;
            ImageModelLUT imageModelLUT = model.getImageLUT(true);
            // The image LUT path applies only to TYPE_USHORT_GRAY. The new image wraps
            // filterImage's raster rather than copying pixels.
            if ((imageModelLUT != null) &&
                imageModelLUT.hasEntries() &&
                (sourceImage.getType() == BufferedImage.TYPE_USHORT_GRAY)) {
                IndexColorModel indexCM =
                    imageModelLUT.getColorModel(filter != null ? (ByteLookupTable) filter.getTable() : null);
                image = new BufferedImage(indexCM,
                                          sourceImage.getRaster(),
                                          false,
                                          null);
            } else if (filter != null) {
                // apply the filter
                tempImage = filter.filter(sourceImage, tempImage);
                image = tempImage;
            }
        }
        return image;
    }
}
