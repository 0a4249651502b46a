/*
 * Holds a named window center and width that a user can pick, and gathers the presets available
 * for the image shown in a view. The gathered list puts presets attached to the image ahead of
 * those configured for its modality type, and it skips any preset whose name is already in the
 * list.
 */
package com.elvovia.medical.imaging.model;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.common.NoahContext;

import java.io.Serializable;
import java.util.ArrayList;

import org.dcm4che2.data.Tag;

/**
 *
 * The <code>ImageWindowPreset</code> class defines a name and pair of
 * window level/width values that are easy to select for the user.
 *
 */
public class ImageWindowPreset
        implements Serializable
{
    private static final long serialVersionUID = -559246629076306343L;

    /*-------- constants --------*/

    public static final String DEFAULT_NAME = "modality";

    /*-------- members --------*/

    String name;

    int windowCenter, windowWidth;

    /*-------- static methods --------*/

    protected static boolean containsPreset( ArrayList<ImageWindowPreset> list, ImageWindowPreset preset ) {
        // Matches by name only, so two presets with the same name but different values count as
        // the same preset.
        for (ImageWindowPreset other : list)
            if (other.getName().equals(preset.getName()))
                return true;
        return false;
    }

    /**
     * Appends to result, which may already hold entries; nothing is added when the view shows no
     * image. Earlier entries win on a name clash, so attached presets take priority over modality
     * presets.
     */
    public static void getAvailableWindowPresets( JImageView view, ArrayList<ImageWindowPreset> result ) {
        ImageModel image = view.getCurrentImage();
        if (null==image)
            return;

        // First of all: add attached presets first:
        for (ImageWindowPreset preset : image.getAttributes().getWindowPresets())
            if (!containsPreset(result,preset))
                result.add(preset);

        // Then complement with presets of the image's modality type (if any):
        NoahContext ctx = view.getViewPanel().getViewer().getClientContext();
        // Any failure here, including an image that is not a DicomImageModel, is logged, and the
        // presets already added are kept.
        try {
            String modalityID = ((DicomImageModel)image).getImageDefinition().getString(Tag.Modality);
            if (null!=modalityID) {
                ImageWindowPreset[] presets = PtsModalityType.getImageWindowPresets(ctx,modalityID);
                if (null!=presets) {
                    for (int i=0; i<presets.length; i++) {
                        ImageWindowPreset preset = presets[i];
                        if (!containsPreset(result,preset))
                            result.add(preset);
                    }
                }
            }
        }
        catch ( Exception e ) {
            ctx.logException(e);
        }
    }

    /*-------- constructors --------*/

    public ImageWindowPreset( String name, int windowCenter, int windowWidth ) {
        this.name = name;
        this.windowCenter = windowCenter;
        this.windowWidth = windowWidth;
    }

    /*-------- methods --------*/

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getWindowCenter() {
        return windowCenter;
    }

    public void setWindowCenter( int windowCenter ) {
        this.windowCenter = windowCenter;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth( int windowWidth ) {
        this.windowWidth = windowWidth;
    }

    public String toString() {
        // Falls back to DEFAULT_NAME when no name is set.
        return null!=name ? name : DEFAULT_NAME;
    }

}
