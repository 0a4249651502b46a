/*
 * Selects and edits existing annotations in the list given at construction, and never creates new
 * ones. A press picks the annotation under the point and hands it the press, while a press on
 * empty space clears the annotation selection. The inherited release handling then finishes the
 * edit.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.event.MouseEvent;

public class SelectionModeHandler extends AnnotationModeHandler {
    public static final String NAME = "Imaging.Tools.Selection";

    public SelectionModeHandler(ImageAnnotationList list) {
        super(NAME, list);
    }

    /**
     * getAnnotations must return a list here, which holds when a list was given at construction or
     * a current image is set.
     */
    public void mousePressed(MouseEvent e) {
        JImageView view = (JImageView)e.getSource();
        if (!leftButtonDown(e.getModifiersEx()))
            return;
        int x = e.getX();
        int y = e.getY();

        ImageAnnotationList list = getAnnotations(view);
        // An annotation already under edit gets the press first and can finish on it.
        if (currentAnnotation != null) {
            currentAnnotation.mousePressed(this.view, currentImage, currentImageGraphics, x, y, e.getModifiersEx(), e.getClickCount(), isSelectionChanged());
            checkAnnotationCompletion(view);
        } else if (currentAnnotation == null || !currentAnnotation.isNew()) {
            currentAnnotation = list.pickAnnotation(view, currentImage, x, y, null);
            // An empty spot leaves nothing under edit, so the following release is ignored.
            if (currentAnnotation == null) {
                JImagingViewer viewer = view.getViewer();
                viewer.getAnnotationSelection().selectNone();
                viewer.refreshRibbons(view.getViewPanel());
            } else {
                // No completion check follows here, unlike a press on an edit in progress, so this
                // edit ends no earlier than the release.
                currentAnnotation.mousePressed(this.view, currentImage, currentImageGraphics, x, y, e.getModifiersEx(), e.getClickCount(), isSelectionChanged());
            }
        }
    }

    /**
     * Same completion rule as the base class: mode IDLE ends editing, and a new annotation is added
     * to the list only once.
     */
    protected void checkAnnotationCompletion(JImageView view) {
        ImageAnnotationList list = currentImage != null ? getAnnotations(view) : null;
        if (currentAnnotation == null) {
            if (list != null)
                list.setEditedAnnotation(null);
            return;
        }

        if (currentAnnotation.getMode() == ImageAnnotation.IDLE) {
            if (currentAnnotation.isNew()) {
                currentAnnotation.setIsNew(false);
                list.addAnnotation(currentAnnotation);
                view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.ANNOTATIONS);
            }

            list.setEditedAnnotation(null);
            currentAnnotation = null;
            view.getViewer().refreshRibbons(view.getViewPanel());
        }
    }
}
