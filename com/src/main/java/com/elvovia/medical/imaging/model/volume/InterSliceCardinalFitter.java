package com.elvovia.medical.imaging.model.volume;

/**
 * The Class InterSliceCardinalFitter implements cardinal spline interpolation
 * between image slices.
 * 
 */
public class InterSliceCardinalFitter implements InterSliceFitter {

	/** The Constant C. */
    final static double C=20.;

	/** The x0. */
	double[] x0;
	
    /** The x. */
    double[] x;
    
    /** The y. */
    double[] y;
    
    /** The width and height. */
    int width,height;
    
    /** The n. */
    int n;

    /**
     * Per-output-row values filled by calculateInvariants, which must run before
     * interpolateSlices.
     */
    int[] kloCache;
    double[] B0Cache;
    double[] B1Cache;
    double[] B1CCache;
    double[] B2Cache;
    double[] B2CCache;
    double[] B3Cache;

    
    /**
     * Instantiates a new inter slice cardinal fitter.
     * 
     * @param width the width
     * @param height the height
     * @param sliceCount the slice count
     */
    public InterSliceCardinalFitter(int width,int height, int sliceCount){
        // n becomes sliceCount+2. x0 holds the slice positions, and x and y add one mirrored point
        // at each end.
        this.n = sliceCount; x0=new double[n];this.n+=2;
        x=new double[n]; y=new double[n];
        this.width = width; this.height = height;
    }

	/* (non-Javadoc)
	 * @see com.elvovia.medical.imaging.model.volume.InterSliceFitter#getX()
	 */
	public double[] getX() {
		return x0;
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
			int srcSize, short hintZero) {

		kloCache = new int[srcSize];
		B0Cache = new double[srcSize]; 
		B1Cache = new double[srcSize];
		B1CCache = new double[srcSize];
		B2Cache = new double[srcSize];
		B2CCache = new double[srcSize];
		B3Cache = new double[srcSize];
        
        int n = this.n;
        final double[] x0 = this.x0, x = this.x;
        
		// The end positions are mirrored from the first and last two slices, so at least two
		// slices are needed.
		x[0] = x0[0] - (x0[1] - x0[0]);
		x[n - 1] = x0[n - 3] + (x0[n - 3] - x0[n - 4]);

		for (int i = 1; i < n - 1; i++) {
			x[i] = x0[i - 1];
		}
        
		// The search starts at the last interval and only moves down, so pos must decrease and x
		// must ascend.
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
			// For example, with x[kmin] = 2, x[kmax] = 4 and pos = 2.5, t = 0.25.
			double t = (pos - x[kmin]) / (x[kmax] - x[kmin]);
	        t = Math.max(t,0);

            double u = 1. - t;
            double uu = u*u, tt=t*t;
            
            B0Cache[newk] = u * uu;
            B1Cache[newk] = 3. * t * uu;
            // The tangent terms are divided by C once here, so each column only multiplies them.
            B1CCache[newk] = B1Cache[newk] / C;
            B2Cache[newk] = 3. * tt * u;               
            B2CCache[newk] = B2Cache[newk] / C;
            B3Cache[newk] = t * tt;
		}
	}
    
    /**
     * Interpolates a single column from 2D slices.
     * 
     * @param slices the slices.
     * @param colIndex the col index.
     * @param hintZero the hint zero.
     */
	public final void interpolateSlices(short[][] slices, int srcSize, int colIndex, short hintZero) {

        int n = this.n;
        double[] y = this.y;
        
        // copy one column
        y[0] = slices[0][colIndex] - (slices[1][colIndex] - slices[0][colIndex]);
        // The column is copied into y first, because the loop below writes its results back into
        // the same slices array.
        y[n - 1] = slices[n - 3][colIndex] + (slices[n-3][colIndex] - slices[n-4][colIndex]);
        for (int i = 1; i < n-1; i++) {
        	y[i] = slices[i - 1][colIndex];
        }
		final int lastIndex = y.length-1;

		final double[] B0 = B0Cache, B1 = B1Cache, B1C = B1CCache, B2 = B2Cache, B2C = B2CCache, B3 = B3Cache;
		final int[] kminArray = this.kloCache;

		for (int k0 = 0; k0 < srcSize; k0++) {
		    final int kmin = kminArray[k0];
			final double ykmin = y[kmin];
		    // Neighbours past the end of y count as 0. ykmax2 is only affected when kmin = n-2.
		    final double ykmax = (kmin<=lastIndex-1) ? y[kmin+1] : 0;
		    final double ykmax2 = (kmin<=lastIndex-2) ? y[kmin+2] : 0;
		    final double ykmin1 = (kmin>0) ? y[kmin-1] : 0;
			
			double v = y[kmin]*B0[k0] + 
			           (ykmin*B1[k0] + (ykmax - ykmin1) * B1C[k0]) +
			           (ykmax * B2[k0] - (ykmax2 - ykmin) * B2C[k0]) +
			           ykmax * B3[k0];

			// Rounds half up for non-negative values, and hintZero acts as a lower bound.
			short a = (short)(v + 0.5);
			if (a < hintZero) {
				a = hintZero; 
			}
			slices[k0][colIndex] = a;
		}
	}
}
