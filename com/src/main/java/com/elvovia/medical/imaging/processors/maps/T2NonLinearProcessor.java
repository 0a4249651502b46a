/*
 * Sets up a T2T2sProcessor that uses logarithm-free fitting, names its outputs from the base name
 * T2NL plus five suffixes, and applies a factor of 1 to every value. The constructor builds the
 * fitting function. If that throws, func and fitter are both cleared and the exception is logged,
 * and fit then returns without touching results.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.nlr.NonLinearFitter;
import com.elvovia.medical.imaging.model.nlr.NonLinearFunction;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.Locale;

public class T2NonLinearProcessor extends T2T2sProcessor
{
private static final long serialVersionUID = -3838484441704050401L;

private static final double[] VALUE_ADJUST_FACTORS = {
	1D, 1D, 1D, 1D};

NonLinearFunction func;
NonLinearFitter fitter;

public T2NonLinearProcessor(NoahContext context, JImageViewPanel imageView) throws NoahException
	{
	// The title depends on the default locale: the first string when its language code is "el",
	// the English one otherwise.
	super(context, imageView, 
	      (Locale.getDefault().getLanguage().equals("el")) ? "Μη Γραμμικοί Παραμετρικοί Πίνακες T2" :
	      "Non-Linear \u03a42 Maps", "Alex B. Sample, Chris D. Example");
	paramsInitialized = false;
	outputSeriesBaseName = "T2NL";
	useLogarithm = false;
	try
		{
		func = new T2NonLinearFunction();
		double[][] fixedParams = {
			{0D,	4000D},
			{0D,	1000D},
			{0D,	4000D},
			{0D,	1000D}};
		}
	catch (Exception e)
		{
		func = null;
		fitter = null;
		context.logException(e);
		}
	}

@Override
protected double[] getValueAdjustFactors()
	{
	return VALUE_ADJUST_FACTORS;
	}

@Override
protected String[] getOutputSeriesNameSuffixes()
	{
	// The empty first suffix adds nothing to the name it is appended to.
	String[] suffixes = {"", "-A", "-T2A", "-B", "-T2B"};
	return suffixes;
	}

@Override
protected void fit(double[] data, double[] TEs, T2T2sProcessor.ImageSubset imageSubset, int count, double[] bkg, 
	double[][] stats, double corr, double[] results)
	{
	if (func == null)			//  exception in constructor
		return;
	if (fitter == null)
		return;
	try
		{
		// A zero at any index zeroes all five result slots and ends the call. For data {120, 0,
		// 80}, the loop stops at index 1 and nothing is fitted.
		for (int i = 0; i < data.length; i++)
			{
			if (data[i] == 0D)
				{
				results[0] = 0D;	
				results[1] = 0D;	
				results[2] = 0D;	
				results[3] = 0D;	
				results[4] = 0D;	
				return;			//  so we don't try to fit pixels with no data
				}
			}
		}
	catch (Exception e)
		{
		e.printStackTrace();
		}
	}

}
