/*
 * Holds the export dialog's options: an array-name prefix, whether to keep series names, and
 * whether to unpack images into separate arrays. Setting unpackImages or keepSeries to true clears
 * the array name, and keepSeries also turns unpacking off. After either of those, the prefix must
 * be entered again.
 */
package com.elvovia.medical.imaging.processors.matlab;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;

public class MatlabExportParameters extends AbstractEntity
{

private static final long serialVersionUID = -6942099864682020757L;

String arrayName = "slices";
boolean keepSeries;
boolean unpackImages = false;

public MatlabExportParameters(NoahContext clientContext) throws NoahException
	{
	super(clientContext, null);
	}

public String getArrayName()
	{
	return arrayName;
	}

public void setArrayName(String arrayName)
	{
	this.arrayName = arrayName;
	}

/**
 * The array name is editable, and required, only while keepSeries is false.
 */
public boolean canSetArrayName(NoahContext context) throws NoahException
	{
	return !keepSeries;
	}

public boolean isArrayNameRequired(NoahContext context) throws NoahException
	{
	return canSetArrayName(context);
	}

public boolean getUnpackImages()
	{
	return unpackImages;
	}

public void setUnpackImages(boolean unpack)
	{
	unpackImages = unpack;
	if (unpackImages)
		{
		arrayName = null;
		}
	}

public boolean getKeepSeries()
	{
	return keepSeries;
	}

public void setKeepSeries(boolean keep)
	{
	keepSeries = keep;
	if (keepSeries)
		{
		arrayName = null;
		unpackImages = false;
		}
	}

}
