/*
 * Moves the current image, and any selected images, by dragging, with the same press, drag and
 * release sequence as contrast adjustment. The release fires a ZOOMPAN change.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class PanModeHandler extends ProcessingModeHandler {
    public static final String NAME = "Imaging.Tools.Pan";
    
    int lastX;
    int lastY;

    public PanModeHandler() {
        super(NAME);
    }

    public void setCurrentImage(JImageView view, ImageModel image, Graphics2D graphics, boolean selectionChanged) {
        ImageModel previousImage = currentImage;
        super.setCurrentImage(view, image, graphics, selectionChanged);
        if (image != previousImage)
            lastX = lastY = 0;
    }

    public void mouseDragged(MouseEvent e) {
        // Zero coordinates mean no drag origin, as after a release, a clean-up or an image change.
        if (lastX != 0 && lastY != 0) {
            int deltaX = e.getX() - lastX;
            int deltaY = e.getY() - lastY;

            ImageAttributes a = currentImage.getAttributes();
            double panX = a.getPanX();
            double panY = a.getPanY();
            double zf = a.getZoomFactor();

            // Screen deltas are divided by the zoom factor to give image units: at zoom 2, a
            // 10-pixel drag moves the pan by 5.
            currentImage.setPan(panX + deltaX / zf, panY + deltaY / zf);
            currentImage.refresh(0);

            ArrayList<ImageModel> selectedImages = getSelectedImages();
            if (selectedImages != null) {
                for (ImageModel mdl : selectedImages) {
                    // Each selected image gets the pan computed from the current image, not from
                    // its own offset, so all of them end at the same position.
                    mdl.setPan(panX + deltaX / zf, panY + deltaY / zf);
                    mdl.refresh(0);
                }
            }
        }

        lastX = e.getX();
        lastY = e.getY();
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mouseReleased(MouseEvent e) {
        lastX = lastY = 0;
        view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.ZOOMPAN);
    }

    public void cleanUp(JImageView view) {
        lastX = lastY = 0;
    }
}
