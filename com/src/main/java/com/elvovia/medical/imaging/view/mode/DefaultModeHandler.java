/*
 * Turns mouse drags into zoom, pan or window changes on the current image, chosen by which buttons
 * are down during each drag. Zoom and pan are passed on to the registered zoom and pan handlers,
 * which get this handler's image and last position before each forwarded drag. A press records the
 * start, each drag measures its delta from the last sample, and release clears the sample and
 * fires the recorded aspect.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * Combined mouse mode: right drag zooms, left plus right drag pans, and middle drag changes the
 * window. Each acts only when exactly those buttons are down.
 */
public class DefaultModeHandler extends ProcessingModeHandler {
    public static final String NAME = "Imaging.Tools.Default";

    /**
     * Last sampled pointer position; zero in either coordinate means no sample, so the next drag
     * only records the position.
     */
    int lastX;
    int lastY;
    /**
     * Aspect of the last drag, sent to listeners on release; a press sets it to NONE.
     */
    int lastChangeAspect;
    boolean eventConsumed;

    public DefaultModeHandler() {
        super(NAME);
    }

    public void setCurrentImage(JImageView view, ImageModel image, Graphics2D graphics, boolean selectionChanged) {
        // Saved before super overwrites currentImage, so a switch to another image drops the
        // stored sample.
        ImageModel previousImage = currentImage;
        super.setCurrentImage(view, image, graphics, selectionChanged);
        if (image != previousImage) {
            lastX = lastY = 0;
        }
        eventConsumed = false;
    }

    public void mouseDragged(MouseEvent e) {
        // A drag with none of the handled button combinations leaves this false.
        eventConsumed = false;
        int modifiers = e.getModifiersEx();

        if (lastX != 0 && lastY != 0) {
            int deltaX = e.getX() - lastX;
            int deltaY = e.getY() - lastY;

            ImageAttributes attr = currentImage.getAttributes();

            if (rightButtonDown(modifiers)) {
                // Reuses the zoom handler and copies this handler's last position into it, so it
                // measures the delta from the same sample. The handler registered as
                // "Imaging.Tools.Zoom" must be a ZoomModeHandler.
                ZoomModeHandler zoom = (ZoomModeHandler)view.getViewer().getProcessingModeHandler("Imaging.Tools.Zoom");
                zoom.setCurrentImage(view, currentImage, currentImageGraphics, false);
                zoom.lastX = lastX;
                zoom.lastY = lastY;
                zoom.mouseDragged(e);
                lastChangeAspect = CurrentImageChangedListener.ZOOMPAN;
                eventConsumed = true;
            } else if (leftAbdRightButtonDown(modifiers)) {
                // Looked up by its NAME constant and must be a PanModeHandler; copying lastX and
                // lastY gives it the same delta as this handler.
                PanModeHandler pan = (PanModeHandler)view.getViewer().getProcessingModeHandler(PanModeHandler.NAME);
                pan.setCurrentImage(view, currentImage, currentImageGraphics, false);
                pan.lastX = lastX;
                pan.lastY = lastY;
                pan.mouseDragged(e);
                lastChangeAspect = CurrentImageChangedListener.ZOOMPAN;
                eventConsumed = true;
            } else if (middleButtonDown(modifiers)) {
                // Same 1.5-per-pixel window change as ContrastModeHandler; for example, deltaX 10
                // widens the window by 15.
                int deltaWidth = (int)(1.5 * deltaX + 0.5);
                int deltaLevel = (int)-(1.5 * deltaY + 0.5);
                int windowCenter = attr.getWindowCenter();
                int windowWidth = attr.getWindowWidth();

                // Both zero count as unset. For example, deltaX 10 and deltaY 0 from unset values
                // give center 64 and width 143.
                if (windowCenter == 0 && windowWidth == 0) {
                    windowCenter = 64;
                    windowWidth = 128;
                }

                currentImage.setWindow(windowCenter + deltaLevel, windowWidth + deltaWidth);
                currentImage.refresh(0);
                lastChangeAspect = CurrentImageChangedListener.CONTRAST;

                // Selected images get the center and width computed from the current image's
                // values, not from their own.
                ArrayList<ImageModel> selectedImages = getSelectedImages();
                if (selectedImages != null) {
                    for (ImageModel mdl : selectedImages) {
                        mdl.setWindow(windowCenter + deltaLevel, windowWidth + deltaWidth);
                        mdl.refresh(0);
                    }
                }

                eventConsumed = true;
            } else
                lastChangeAspect = CurrentImageChangedListener.NONE;
        }

        // Updated after every drag, including the first one, which only records the position.
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mousePressed(MouseEvent e) {
        eventConsumed = false;
        lastChangeAspect = CurrentImageChangedListener.NONE;
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mouseReleased(MouseEvent e) {
        eventConsumed = false;
        // Clearing the sample keeps a later drag without a press from measuring against a stale
        // position.
        lastX = lastY = 0;
        // eventConsumed is true after release only if the last drag did something.
        if (lastChangeAspect != CurrentImageChangedListener.NONE)
            eventConsumed = true;
        // Fired on every release, even when the aspect is NONE.
        view.getViewer().fireCurrentImageChanged(this, view, lastChangeAspect);
    }

    public void cleanUp(JImageView view) {
        lastX = lastY = 0;
    }

    public boolean isEventConsumed() {
        return eventConsumed;
    }
}
