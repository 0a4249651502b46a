package com.elvovia.medical.imaging.model.volume;

/**
 * The Class InterSliceLinearFitter implements linear interpolation
 * between image slices.
 * 
 */
public class InterSliceLinearFitter implements InterSliceFitter {

    /** The x. */
    public double[] x;

    /** The width and height. */
    int width, height;

	/** The n. */
	int n;

    int[] kloCache;
    int[] khiCache;
    double[] tCache;
    /** One interpolated column, written back to the slices once every value is computed. */
    short[] columnCache;
    
    /**
     * Instantiates a new inter slice linear fitter.
     * 
     * @param width the width.
     * @param height the height.
     * @param sliceCount the slice count.
     */
    public InterSliceLinearFitter(int width, int height, int sliceCount){
		this.n = sliceCount;
		// One position per slice, filled through getX() in ascending order.
		this.x = new double[n];
        this.width=width; 
        this.height = height;
    }
    
	/* (non-Javadoc)
	 * @see com.elvovia.medical.imaging.model.volume.InterSliceFitter#getX()
	 */
	public double[] getX() {
		return x;
	}

    /**
     * Updates control points of the spline and calculates invariants.
     * 
     * @param pos start position.
     * @param incr step by which the position decreases.
     * @param srcSize number of positions.
     * @param hintZero unused.
     */
	public void calculateInvariants(double pos,double incr,
            int srcSize,short hintZero){

        kloCache = new int[srcSize];
        khiCache = new int[srcSize];
        tCache = new double[srcSize];
        columnCache = new short[srcSize];
        
		// The search starts at the last interval and moves only downward, so pos must decrease
		// from call to call.
		int kmin = n - 2;
		int kmax = n - 1;
		
		// interpolate: slices[j++] --> slices1[newk];
		for (int newk = 0; newk < srcSize; newk++, pos -= incr) {
			// adjust kmin and kmax before the pos
			while (pos < x[kmin] && kmin > 0) {
				kmin--;
				kmax = kmin + 1;
			}
			kloCache[newk] = kmin;
			khiCache[newk] = kmax;
			// For example, pos = 2.5 between positions 2 and 4 gives t = 0.25. A position below
			// x[0] gives a negative t and extrapolates.
			tCache[newk] = (pos - x[kmin]) / (x[kmax] - x[kmin]);
		}
	}
    
    /**
     * Interpolates a single column from 2D slices.
     * 
     * @param slices the slices.
     * @param colIndex the col index.
     * @param c0 the c0.
     */
	public void interpolateSlices(short[][] slices, int srcSize, int colIndex, short c0) {
		// Index of the last slice row, used to guard reads of row kmin+1.
		int index = slices.length - 1;
		
		final double[] tCache = this.tCache;
		final int[] kloArray = this.kloCache;
		final short[] column = this.columnCache;
		
		for (int newk = 0; newk < srcSize; newk++) {
			final double t = tCache[newk];
			final int kmin = kloArray[newk];
			double dv = slices[kmin][colIndex];
		    double v2 = (kmin<=index-1) ? slices[kmin+1][colIndex] : 0;
			double v = (dv + (v2 - dv) * t);
			// Rounds half up for non-negative values.
			short a = (short)(v + 0.5);
			
			column[newk] = a;
		}
		for (int newk = 0; newk < srcSize; newk++) {
			slices[newk][colIndex] = column[newk];
		}
	}
}
