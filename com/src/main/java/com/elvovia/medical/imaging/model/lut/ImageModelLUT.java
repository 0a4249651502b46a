package com.elvovia.medical.imaging.model.lut;

import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.image.ByteLookupTable;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Maps each output code (source value plus signOffset) to a packed color with alpha: a gray ramp
 * over the source range, overwritten by the active entries.
 */
public class ImageModelLUT implements Serializable, Cloneable
{
	private static final long serialVersionUID = -7531209603711628503L;

	// Next Available Entry ID
    static volatile long lastID = 0;
    
    // Min/Max values from source histogram
    short minValue;
    short maxValue;
    
    // BitsPerPixel for the output image
    int bitsPerPixel;
    
    // the sign offset (if any) that must be added to the source image values
    int signOffset;
    
    // the entries in the LUT
    ArrayList<ImageModelLUTEntry> entries;
    
    // construct a new empty LUT from a source image
    public ImageModelLUT(ImageHistogram histogram, short signOffset)
    {
        // set the min/max (note that max may equal min)
    	minValue = (short)(histogram.getMin() + 0.5);
        maxValue = (short)(histogram.getMax() + 0.5);
        
        // remember the source image sign offset
        this.signOffset = signOffset;
        
        // determine a new BitsPerPixel for the output (based on the max value)
        bitsPerPixel = MathTools.closestPowerOfTwo(maxValue + signOffset + 1);
        
        // create the entry list
        entries = new ArrayList<ImageModelLUTEntry>(10);
    }
    
    // add a new entry
    public void addEntry(ImageModelLUTEntry entry)
    {
        // assign the ID
        entry.id = ++lastID;

        // clamp the ranges of the entry to the output image range
        entry.validate(bitsPerPixel);
        
        // add it
        entries.add(entry);
    }
    
    // return the number of entries
    public int getEntryCount()
    {
        return entries.size();
    }
    
    // return an entry (by 1-based index)
    public ImageModelLUTEntry getEntry(int index)
    {
        // The index is 1-based, so 0 or a value above getEntryCount() throws
        // IndexOutOfBoundsException.
        return entries.get(index - 1);
    }
    
    // remove all entries in the LUT
    public void removeAllEntries()
    {
        entries.clear();
    }

    // remove an entry from the LUT (by ID)
    public void removeEntry(long id)
    {
        int entryCount = entries.size();
        // Only the first entry with a matching ID is removed; an unknown ID changes nothing.
        for(int i=0;i < entryCount;i++)
        {
            if (entries.get(i).id == id)
            {
                entries.remove(i);
                return;
            }
        }
    }
    
    // checks to see if this LUT has any valid (active) entries
    public boolean hasEntries()
    {
        if (entries == null || entries.size() < 1)
            return false;

        for(ImageModelLUTEntry m_entry : entries)
        {
        	if (m_entry.isActive())
                return true;        		
        }
        
        return false;        
    }

    // return the full LUT as a Java Color Model object (factors in any alpha LUTs in the entries)
    public IndexColorModel getColorModel(ByteLookupTable brightnessLUT)
    {
        // return null if this LUT has no entries
        int[] lut = getLUTTable();
        if (lut == null)
            return null;

        // apply the brightness LUT to each of the colors in the LUT
        if (brightnessLUT != null)
        {
        	// Only band 0 of the brightness table is used, for all three color bytes. It is
        	// indexed directly by byte value, so it needs 256 entries. The alpha byte passes
        	// through unchanged.
        	byte [][] table = brightnessLUT.getTable();        	
            int tableElementCount = lut.length;
            
            for(int i=0;i < tableElementCount;i++)
            {
                lut[i] = UITools.rgbaToInt(table[0][(lut[i] >> 16) & 0xFF], table[0][(lut[i] >> 8) & 0xFF], table[0][lut[i] & 0xFF], (byte)((lut[i] >> 24) & 0xFF));
            }
        }
        
        // This must equal the table length from getLUTTable, which is also 1 << bitsPerPixel.
        int elementCount = 1 << bitsPerPixel;        
        // no pixel index is forced transparent; alpha comes from the LUT values
        return new IndexColorModel(bitsPerPixel, elementCount, lut, 0, true, -1, DataBuffer.TYPE_USHORT);
    }
    
    // build the RGBA lookup table from the loaded LUT entries
    public int[] getLUTTable()
    {        
        // return null if this LUT has no active entries
        if (hasEntries() == false)
            return null;
                
        int I;

        // Make a LUT buffer (with enough entries for the bit range of this image)
        int entryCount = 1 << bitsPerPixel;
        // E.g. bitsPerPixel 12 gives 4096 entries; the loops below rely on 0 <= minVal and maxVal
        // < entryCount.
        int[] lut = new int[entryCount];

        // Set the LUT entries to a neutral/grayscale spread by using the minimum/maximum range of the source image
        int range = Math.max(maxValue - minValue, 1);
      
        // add in the sign offset to the min/max values as well
      	int minVal = minValue + signOffset;
      	// E.g. a source range of -1024..3071 with signOffset 1024 covers indexes 0..4095.
      	int maxVal = maxValue + signOffset;
      	
      	// Set the LUT entries from MinimumValue down to code 0 to black
      	for(I=0;I < minVal;I++)
      	    lut[I] = 0xFF000000;
      	
      	// Set the LUT entries from MinimumValue up to MaximumValue to grayscale
      	for(I=minVal;I <= maxVal;I++)
      	{
      	    // set the color to grayscale and then build the 32-bit value for the LUT
      	    lut[I] = UITools.grayToInt((byte)((((I - minVal) * 255) / range) & 0xFF));
            // E.g. min 100, max 1123 and no offset give range 1023, so value 611 gets gray (511 *
            // 255) / 1023 = 127. The alpha byte is then forced opaque.
            lut[I] |= 0xFF000000;
      	}
      	
      	// Set the LUT entries from MaximumValue to the maximum code to White
      	for(I=maxVal + 1;I < entryCount;I++)
      	    lut[I] = 0xFFFFFFFF;
      	
      	// apply each active entry to the LUT
        for(ImageModelLUTEntry m_entry: entries)
      	{
      	    // Entries are applied in list order, so a later entry overwrites an earlier one where
      	    // their ranges overlap.
      	    if (m_entry.isActive()) m_entry.updateLUT(signOffset, lut);      		
      	}
      		
        return lut;
    }  
    
    public ImageModelLUT clone()  
    {        
    	int entryCount;
    	
    	ImageModelLUT copy = null;
    	
    	try
    	{
    	    // make the shallow copy
    		copy = (ImageModelLUT)super.clone();
    		
    	    // make a new entry list and then clone each entry
            entryCount = entries.size();
            // A new list of cloned entries, so changing the copy's entries leaves this LUT's
            // entries untouched.
            copy.entries = new ArrayList<ImageModelLUTEntry>(entryCount);
            for(int i=0;i < entryCount;i++)
                copy.entries.add(entries.get(i).clone());
    	}
        catch (Exception e)
        {
            throw new InternalError("ImageModelLUT.clone(): " + e.getMessage());
        }
        
        return copy;        
    }
 
    // public properties
    public short getMinValue()
    {
        return minValue;
    }
    
    public short getMaxValue()
    {
        return maxValue;
    }
    
    public short getMinEntryValue()
    {
        // Inactive entries count too; with no entries this returns Short.MAX_VALUE.
        short min = Short.MAX_VALUE;
    	
    	for(ImageModelLUTEntry m_entry: entries)
    	{
    		if (m_entry.getMinValue() < min)
    			min = m_entry.getMinValue();
    	}
    	
    	return min;
    }
    
    public short getMaxEntryValue()
    {
        // Inactive entries count too; with no entries this returns Short.MIN_VALUE.
        short max = Short.MIN_VALUE;
    	
    	for(ImageModelLUTEntry m_entry: entries)
    	{
    		if (m_entry.getMaxValue() > max)
    			max = m_entry.getMaxValue();    		
    	}
    	
    	return max;
    }
    
    public int getBitsPerPixel()
    {
        return bitsPerPixel;
    }
    
    // returns true if there are any ROI exclusion ranges active
    public boolean affectsROIs()
    {
        // Returns false unless at least one entry is active, but after that the ROI flags of
        // inactive entries count as well.
        if (hasEntries() == false)
            return false;
        
        int entryCount = entries.size();
        ImageModelLUTEntry tmpEntry;

        for(int i=0;i < entryCount;i++)
        {
            tmpEntry = entries.get(i);
            if (tmpEntry.getExcludeFromROIs() || tmpEntry.getIncludeInROIs())
                return true;
        }
        
        return false;
    }
    
    public boolean excludeFromROIs(short codeValue)
    {
        int entryCount = entries.size();
        ImageModelLUTEntry tmpEntry;

        for(int i=0;i < entryCount;i++)
        {
            tmpEntry = entries.get(i);
            // Only active entries count. A value is excluded if it lies in any exclude range or
            // outside any include range, and no signOffset is added to codeValue here.
            if (tmpEntry.isActive() &&
                ((tmpEntry.getExcludeFromROIs() && tmpEntry.inRange(codeValue)) || 
                 (tmpEntry.getIncludeInROIs() && !tmpEntry.inRange(codeValue))))
                return true;
        }
        
        return false;      
    }
    
    // returns the image sign offset (used for translating code values)
    public int getSignOffset()
    {
        return signOffset;
    }
  
}
