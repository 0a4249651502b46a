/*
 * Implements a drag-to-zoom tool for the image viewer. A press stores the pointer position in
 * lastX/lastY. Each drag then turns the vertical movement since the last event into a new zoom
 * factor for the current image and every selected image. A release clears the stored position and
 * fires one ZOOMPAN change event. Changing the image or calling cleanUp also clears the position,
 * so the next drag starts fresh.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public class ZoomModeHandler extends ProcessingModeHandler {
  final static public String NAME = "Imaging.Tools.Zoom";
  
  /**
   * Previous pointer position; zero in either coordinate is treated as "no start position", so a
   * drag step from such a point only records the new position.
   */
  int lastX, lastY;
  
  public ZoomModeHandler() {
    super(NAME);
  }
  
  public void setCurrentImage(JImageView view, ImageModel image, Graphics2D g2d, boolean selectionChanged) {
    // Taken before calling super so the comparison uses the image held on entry to this method.
    boolean imageChanged = image != currentImage;
    super.setCurrentImage(view, image, g2d, selectionChanged);
    // zeroize start position if image has changed
    if (imageChanged) {
      lastX = lastY = 0;
    }
  }
  
  public void mouseDragged(MouseEvent e) {
    if (lastX != 0 && lastY != 0) {
      int dy = e.getY() - lastY;
      
      double currentFactor = currentImage.getAttributes().getZoomFactor();
      
      // Each pixel of vertical movement changes the factor by 1/32 of its current value: factor 2
      // dragged down 16 px gives 2 - 16*2/32 = 1, dragged up 16 px gives 3.
      double newFactor = currentFactor - dy * currentFactor / 32;
      // Factors above 32 or not above zero are ignored, but the position below is still updated.
      if (newFactor > 0 && newFactor <= 32) {
        currentImage.setZoomFactor(newFactor);
        currentImage.refresh(0);
        
        // current image has changed, scale all selected images
        ArrayList<ImageModel> selectedImages = getSelectedImages();
        // Selected images get the same absolute factor as the current image, not a relative change
        // of their own factor.
        if (selectedImages != null) {
          for (ImageModel image2 : selectedImages) {
            image2.setZoomFactor(newFactor);
            image2.refresh(0);
          }
        }
      }
    }
    // Recorded on every drag event, so the next event measures only the movement since this one.
    lastX = e.getX();
    lastY = e.getY();
  }
  
  public void mousePressed(MouseEvent e) {
    lastX = e.getX();
    lastY = e.getY();
  }
  
  public void mouseReleased(MouseEvent e) {
    lastX = lastY = 0;
    // Listeners are told once per gesture, after the drag, rather than on every drag event.
    view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.ZOOMPAN);
  }
  
  public void cleanUp(JImageView view) {
    lastX = lastY = 0;
  }
}
