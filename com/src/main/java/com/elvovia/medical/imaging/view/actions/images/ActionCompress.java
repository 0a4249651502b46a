/*
 * Toggle ribbon action that switches the viewer's image compression level; one instance is built
 * per level key, and whether that toggle is selected decides between its level and no compression.
 */
package com.elvovia.medical.imaging.view.actions.images;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.ribbon.AbstractRibbonActionModel;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.event.ActionEvent;

public class ActionCompress extends AbstractRibbonActionModel {

    public static final String MEDIUM = "Imaging.Images.Compress.Medium";
    public static final String HIGH = "Imaging.Images.Compress.High";

    JImagingViewer viewer;
    int rows;
    int cols;

    public ActionCompress(UITheme theme, JImagingViewer viewer, String key) {
        super(theme, key, key);
        this.viewer = viewer;
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (isSelected(e)) {
            // Any key other than MEDIUM, including HIGH, selects high compression. Deselecting
            // either toggle turns compression off, whichever key this instance holds.
            if (getName().equals(MEDIUM)) {
                viewer.setCompression(JImagingViewer.COMPRESSION_MEDIUM);
            } else {
                viewer.setCompression(JImagingViewer.COMPRESSION_HIGH);
            }
        } else {
            viewer.setCompression(JImagingViewer.COMPRESSION_NONE);
        }
    }
}
