package com.elvovia.medical.imaging.model.lut;

import java.io.Serializable;

public class ImageModelLUTEntry implements Serializable, Cloneable 
{
	private static final long serialVersionUID = 1855285142457129009L;

	/**
	 * Not serialized, so a deserialized entry has ID 0 until addEntry assigns a new one.
	 */
	transient long id;
    
    boolean active;
    String name;
    short minValue;
    short maxValue;
    ImageModelColorLUT colorLUT;
    int alpha;
    ImageModelAlphaLUT alphaLUT;
    boolean excludeFromROIs;
    boolean includeInROIs;
    
    public ImageModelLUTEntry(String name)
    {
        active = true;
        this.name = name;

        // set some defaults
        alpha = 100; 
    }   
    
    // update the captured LUT with this entry
    public void updateLUT(int signOffset, int[] lut)
    {
        // Overwrites lut from minValue + signOffset up to maxValue + signOffset with the color LUT
        // stretched over that span. This needs a colorLUT whose table has 256 entries and a stop
        // index inside lut.
        if (active == false)
            return;

      	// build an initial alpha value for the LUT entries (scale to 0-255)
      	int a = (int)(alpha*255.0/100.0 + 0.5);
      	
      	// determine the range of this entry
      	int startI = minValue + signOffset;
      	int stopI = maxValue + signOffset;
      	
      	if (startI < 0) startI = 0;      	
      	int R = stopI - startI;
      	// Keeping R at least 1 avoids division by zero when min equals max. Since i - startI never
      	// exceeds R, the index stays in 0..255; e.g. range 0..1023 gives R 1023, and the last code
      	// maps to 255. Only the low 8 bits of A survive the shift by 24, so negative values from
      	// the alpha LUT still give 0..255.
      	if (R < 1) R = 1;

      	// build the LUT based on this entry
      	for(int i=startI;i <= stopI;i++)
      	{
     	    // Interpolate an Index value on the value as it falls/lies between this entry's MinimumValue and MaximumValue         	
     	    int I = ((255 * (i - startI)) / R);

     	    // set the alpha from this LUT entry's alpha LUT or from a fixed value
            int A = (alphaLUT != null) ? alphaLUT.lut[I] : a;
            
     	    // now apply the alpha, red, green and blue from the color LUT as one packed value     	    
            lut[i] = colorLUT.lut[I] | (A << 24);
      	} 
    }    
    
    // public properties
    public long getID()
    {
    	return id;
    }
    
    public void setID(long id)
    {
        this.id = id;
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
    }
   
    // checks if a code value falls into the range of this entry (used for ROI application)
    public boolean inRange(short codeValue)
    {
        return (codeValue >= minValue && codeValue <= maxValue);               
    }
    
    public short getMinValue()
    {
        return minValue;
    }
   
    public void setMinValue(short value)
    {
        minValue = value;
        // Raises maxValue if needed so min <= max holds; setMaxValue does the reverse.
        if (maxValue < minValue)
            maxValue = minValue;		
    }
    
    public short getMaxValue()
    {
        return maxValue;
    }
    
    public void setMaxValue(short value)
    {
        maxValue = value;
        if (minValue > maxValue)
            minValue = maxValue;
    }
    
    public String getName()
    {
        return name;
    }
   
    public void setName(String value)
    {
        name = value;
    }
    
    public ImageModelColorLUT getColorLUT()
    {
        return colorLUT;
    }
    
    public void setColorLUT(ImageModelColorLUT value)
    {
        colorLUT = value;
    }
    
    public ImageModelAlphaLUT getAlphaLUT()
    {
        return alphaLUT;
    }
    
    public void setAlphaLUT(ImageModelAlphaLUT value)
    {
        alphaLUT = value;
    }
    
    public ImageModelLUTEntry clone()  
    {        
    	ImageModelLUTEntry entry = null;    	
    	
    	try
    	{
    	    // make the shallow copy
    		entry = (ImageModelLUTEntry)super.clone();
    		
    		// now clone any reference members
            entry.colorLUT = (colorLUT != null) ? colorLUT.clone() : null;
            // The color and alpha LUTs are cloned so the copy does not share them; the ID is
            // copied as is.
            entry.alphaLUT = (alphaLUT != null) ? alphaLUT.clone() : null;
    	}
        catch (Exception e)
        {
            throw new InternalError("ImageModelLUTEntry.clone(): " + e.getMessage());
        }
        
        return entry;
    }
    
    // make sure the values for this entry are within the specified range of the output image
    public void validate(int bitsPerPixel)
    {
        // E.g. bitsPerPixel 12 gives a limit of 2048, and both ends are clamped into 0..2048.
        int maxValueLimit = 1 << (bitsPerPixel - 1);
        
        minValue = (short)Math.min(Math.max(0, minValue), maxValueLimit);
        maxValue = (short)Math.min(Math.max(0, maxValue), maxValueLimit);
        
        // Swapping keeps min <= max after clamping.
        if (maxValue < minValue)
        {
            short tmp = minValue;
            minValue = maxValue;
            maxValue = tmp;
        }
    }
    
    public int getAlpha()
    {
        return alpha;
    }
    
    public void setAlpha(int value)
    {
        // A percentage 0..100 that updateLUT scales to 0..255 with rounding; e.g. 50 becomes 128.
        alpha = Math.min(100, Math.max(0, value));
    }
    
    public boolean getExcludeFromROIs()
    {
        return excludeFromROIs;
    }
    
    public void setExcludeFromROIs(boolean value)
    {
        excludeFromROIs = value;
    }
    
    public boolean getIncludeInROIs()
    {
        return includeInROIs;
    }
    
    public void setIncludeInROIs(boolean value)
    {
        includeInROIs = value;
    }
    
}
