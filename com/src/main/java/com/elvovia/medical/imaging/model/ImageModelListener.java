/*
 * Receives notice when an image model changes, or a rectangle in one frame.
 */
package com.elvovia.medical.imaging.model;

import java.util.EventListener;

public interface ImageModelListener extends EventListener {
    void imageModelChanged(ImageModel model);

    void imageChanged(ImageModel model, int x0, int y0, int x1, int y1, int frame);
}
