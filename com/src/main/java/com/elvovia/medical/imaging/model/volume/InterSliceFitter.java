package com.elvovia.medical.imaging.model.volume;

/**
 * Implements inter-slice interpolation.
 */
public interface InterSliceFitter {
	
    /**
     * Update control points of the spline and calculates invariants.
     */
	void calculateInvariants(double pos,double incr, int srcSize, short hintZero);
    
    /**
     * Interpolates a single column from 2D slices.
     */
	void interpolateSlices(short[][] slices, int srcSize, int k0, short hintZero);
	
	/**
	 * Returns x values of the points from which
	 * the interpolation is done.
	 * @return array which should be filled with x values of the points.
	 */
	public double[] getX();
}
