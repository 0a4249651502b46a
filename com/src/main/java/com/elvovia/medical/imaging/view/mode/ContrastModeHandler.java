/*
 * Adjusts the display window of the current image, and of any selected images, by dragging:
 * horizontal motion changes the width and vertical motion the center. A press records the drag
 * origin, each drag applies the change since the previous point, and the release fires one change
 * event.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class ContrastModeHandler extends ProcessingModeHandler {
    public static final String NAME = "Imaging.Tools.Contrast";

    int lastX;
    int lastY;
    /**
     * Set to NONE by a press and to CONTRAST once a drag changes the window, so a click without
     * movement fires NONE on release.
     */
    int lastChangeAspect;

    public ContrastModeHandler() {
        super(NAME);
    }

    public void setCurrentImage(JImageView view, ImageModel image, Graphics2D graphics, boolean selectionChanged) {
        ImageModel previousImage = currentImage;
        super.setCurrentImage(view, image, graphics, selectionChanged);
        if (image != previousImage) {
            lastX = lastY = 0;
        }
    }

    public void mouseDragged(MouseEvent e) {
        // Zero in lastX and lastY means no origin. A press at column 0 or row 0 also counts as
        // none, so that drag step only records the point.
        if (lastX != 0 && lastY != 0) {
            int deltaX = e.getX() - lastX;
            int deltaY = e.getY() - lastY;
            ImageAttributes attr = currentImage.getAttributes();

            // Each delta is scaled by 1.5, then 0.5 is added and the result truncated. A drag 4
            // pixels right and 4 down gives width +6 and center (int)-6.5 = -6; 4 left gives width
            // (int)-5.5 = -5.
            int deltaWidth = (int)(1.5 * deltaX + 0.5);
            int deltaLevel = (int)-(1.5 * deltaY + 0.5);
            int windowCenter = attr.getWindowCenter();
            int windowWidth = attr.getWindowWidth();

            // A 0/0 window is treated as center 64 and width 128 before the deltas are added.
            if (windowCenter == 0 && windowWidth == 0) {
                windowCenter = 64;
                windowWidth = 128;
            }

            currentImage.setWindow(windowCenter + deltaLevel, windowWidth + deltaWidth);
            currentImage.refresh(0);
            lastChangeAspect = CurrentImageChangedListener.CONTRAST;

            ArrayList<ImageModel> selectedImages = getSelectedImages();
            if (selectedImages != null) {
                for (ImageModel mdl : selectedImages) {
                    mdl.setWindow(windowCenter + deltaLevel, windowWidth + deltaWidth);
                    mdl.refresh(0);
                }
            }
        }

        lastX = e.getX();
        lastY = e.getY();
    }

    public void mousePressed(MouseEvent e) {
        lastChangeAspect = CurrentImageChangedListener.NONE;
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mouseReleased(MouseEvent e) {
        lastX = lastY = 0;
        view.getViewer().fireCurrentImageChanged(this, view, lastChangeAspect);
    }

    public void cleanUp(JImageView view) {
        lastX = lastY = 0;
    }
}
