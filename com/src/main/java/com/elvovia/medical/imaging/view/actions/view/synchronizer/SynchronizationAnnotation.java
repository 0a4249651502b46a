package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.AbstractImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationColors;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

/**
 * Annotation marking synchronized views. It paints nothing and cannot be
 * picked.
 */
public class SynchronizationAnnotation extends AbstractImageAnnotation {
    
    private static final long serialVersionUID = 7581545294154378038L;

	/** 
     * Name that this annotation identifies with in the user preferences 
     */
    public static final String NAME = "Imaging.View.ActivateSynchronizer";

    /** 
     * Layer into which this annotation should be added 
     */
    public static final String LAYER = "Synchronizer";
    
    ImageIcon indicator;
    
    /**
     * Creates a new instance of SynchronizationAnnotation
     * 
     * @param indicator icon representing the active status of this annotation
     */
    public SynchronizationAnnotation(ImageIcon indicator) {
        this.indicator = indicator;        
    }   

    /**
     * Get the layer belonging to this annotation.
     * 
     * @return name of layer to assign this annotation to
     */
    public String getLayer() {
        return LAYER;
    }
    
    /**
     * Get image associated with this annotation when the annotation is active
     *
     * @param view view into which the cursor will be placed
     * @return ImageIcon represeting the active status of an annotation
     */
     public ImageIcon getActiveIndicator(JImageView view) {
        return indicator;
    }
        
    /**
     * Holds no shapes, so there is nothing to recompute when the model changes.
     */
    protected void updateMap(ImageModel model) {
    }
      
    /**
     * Never pickable, so clicks never select or move this annotation.
     */
    public boolean pickableAt(JImageView viewer, ImageModel model,int x, int y) {
      return false;
    }
    
    public boolean isValid() {
        return true;
    }
    
    public void setIndicator(ImageIcon indicator) {
        this.indicator = indicator;
    }
    
    public void setPosition(JImageView viewer, ImageModel model, double nx, double ny) {
    } 
    
    /**
     * Has no position of its own: the setters, translate and scale do nothing, and these getters
     * return 0.
     */
    public double getPositionX() {
        return 0;
    }
    
    public double getPositionY() {
        return 0;
    }
    
    /**
     * Null bounds, since the annotation covers no area.
     */
    public Rectangle2D.Double getBounds() {
        return null;
    }
    public void translate(JImageView viewer, ImageModel model, double nx, double ny) {
    }

    public void scale(JImageView viewer, ImageModel model, double x, double y) {
    }
    
    public void dispose() {
        super.dispose();
    }

	/**
	 * Paints nothing. Its presence in the Synchronizer layer is what marks a view as synchronized.
	 */
	public synchronized void paintAnnotation(JImagingViewer viewer, ImageModel cache,
			Graphics2D g, Rectangle bnds, boolean magnify, ImageAnnotationColors colors) {
		
	}
}
