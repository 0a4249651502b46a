/*
 * Holds a named 256-entry alpha table whose array stays null until setGradient runs. setGradient
 * fills it by linear interpolation between two points that differ only in x, going from startValue
 * toward endValue.
 */
package com.elvovia.medical.imaging.model.lut;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class ImageModelAlphaLUT implements Serializable, Cloneable 
{    	
	private static final long serialVersionUID = 2556647623390985929L;

	// name
	String name;
	
	// instance fields
	int [] lut;
    
    // a new alpha LUT with a name
    public ImageModelAlphaLUT(String name)
    {
        this.name = name;
    }
    
    // sets the LUT to a gradient between two values
    public void setGradient(int startValue, int endValue)
    {
        double t;
        
        lut = new int[256];
        
        Point3d p1 = new Point3d(startValue, 0.0, 0.0);
        Point3d p2 = new Point3d(endValue, 0.0, 0.0);
        Point3d p = new Point3d();
        
        for(int i=0;i < 256;i++)
        {
            // t never reaches 1, so entry 255 stops just short of endValue. For example, a
            // gradient from 0 to 256 gives 256*255/256 = 255 in that last slot.
            t = (double)i/256.0;
            p.interpolate(p1, p2, t);
            lut[i] = (byte)((int)(p.x + 0.5) & 0xFF);
        }
    }   
    
    public ImageModelAlphaLUT clone()  
    {                
    	ImageModelAlphaLUT entry = null;
    	
    	try
    	{
    	    // make the shallow copy
    		entry = (ImageModelAlphaLUT)super.clone();
    	}
        catch (Exception e)
        {
            throw new InternalError("ImageModelAlphaLUT.clone(): " + e.getMessage());
        }
        
        // The copy is shallow, so it shares the same lut array with this object.
        return entry;
    }

}
