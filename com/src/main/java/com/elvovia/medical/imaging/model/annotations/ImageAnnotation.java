/*
 * Declares the contract every image annotation meets for identity, geometry, input handling,
 * painting, hit testing and cleanup. In the arrow and ruler implementations, a press sets one of
 * the mode constants below, drags act on that mode, and the release returns it to IDLE.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.ImageIcon;

public abstract interface ImageAnnotation extends Serializable, Cloneable {
    public static final String MEASUREMENTS_LAYER = "Measurements";
    public static final String MPR_LAYER = "MPR";
    /**
     * Interaction modes read through getMode. IDLE is used between gestures and CREATE while
     * drawing a new annotation. RESIZE_1 and RESIZE_2 drag a single handle, MOVE moves the whole
     * shape and MOVE_CENTER moves the label alone.
     */
    public static final int IDLE = 0;
    public static final int CREATE = 1;
    public static final int RESIZE_1 = 2;
    public static final int RESIZE_2 = 3;
    public static final int MOVE = 4;
    public static final int MOVE_CENTER = 5;
    /**
     * The arrow and ruler never enter ROTATE; the arrow hides its label in this mode.
     */
    public static final int ROTATE = 6;
    
    public abstract Object getID();
    
    public abstract Object getOriginalID();
    
    public abstract boolean isNew();
    
    public abstract void setIsNew(boolean isNew);
    
    public abstract String getName();
    
    public abstract int nameToNumber();
    
    public abstract ImageIcon getActiveIndicator(JImageView view);
    
    public abstract void setName(String name);
    
    public abstract String getLayer();
    
    public abstract boolean isValid();
    
    public abstract boolean isSelected(JImagingViewer viewer);
    
    public abstract ImageAnnotation copy();
    
    public abstract ImageAnnotation dublicate();
    
    public abstract double getPositionX();
    
    public abstract double getPositionY();
    
    /**
     * The arrow's position is its tip and the ruler's its midpoint; setPosition shifts the whole
     * shape so that point lands on (x, y).
     */
    public abstract void setPosition(JImageView view,
            ImageModel model, double x, double y);
    
    public abstract Rectangle2D.Double getBounds();
    
    public abstract void translate(JImageView view,
            ImageModel model, double dx, double dy);
    
    public abstract void scale(JImageView view,
            ImageModel model, double dx, double dy);
    
    public abstract boolean keyReleased(JImageView view,
            ImageModel model, Graphics2D g2d,
            int keyCode, int modifiers);
    
    public abstract void mouseMoved(JImageView view,
            ImageModel model, Graphics2D g2d,
            int x, int y);
    
    /**
     * Events arrive as a press, then drags, then a release; x and y are view coordinates that
     * implementations convert to image space.
     */
    public abstract void mousePressed(JImageView view,
            ImageModel model, Graphics2D g2d,
            int x, int y, int buttons, int clickCount,
            boolean extendSelection);
    
    public abstract void mouseDragged(JImageView view,
            ImageModel model, Graphics2D g2d,
            int x, int y, int modifiers);
    
    public abstract void mouseReleased(JImageView view,
            ImageModel model, Graphics2D g2d,
            int x, int y, int modifiers);
    
    public abstract void paintAnnotation(JImagingViewer viewer,
            ImageModel model, Graphics2D g2d,
            Rectangle clip, boolean hideHandles,
            ImageAnnotationColors colors);

    /**
     * Hit test in view coordinates; the arrow and ruler use a 4-pixel tolerance.
     */
    public abstract boolean pickableAt(JImageView view,
            ImageModel model, int x, int y);
    
    public abstract boolean isVisible(ImageModel model, boolean visible);
    
    public abstract void setVisible(boolean visible);
    
    /**
     * Returns a cursor name, or null when the point misses the annotation.
     */
    public abstract String getCursorVariant(JImageView view,
            ImageModel model, int x, int y, int modifiers);
    
    public abstract int getMode();
    
    public abstract void setMode(JImageView view,
            ImageModel model, int mode);
    
    public abstract void refresh(ImageModel model);
    
    public abstract ImageAnnotation clone();
    
    public abstract void cleanUp(ImageModel model);
    
    /**
     * The implementations here drop cached label data in dispose.
     */
    public abstract void dispose();
}
