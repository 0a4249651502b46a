/*
 * Fits a cubic spline through one pixel's values across the input slices, with the slice positions
 * in x as knots, and writes the resampled values back into the slice array. The caller fills x
 * through getX and then calls calculateInvariants once. That call precomputes the bracketing
 * interval and weights for every output position, plus the per-knot ratios. The caller then calls
 * interpolateSlices for each pixel index, which first runs initSpline to get the second
 * derivatives in y2. The scratch arrays y2, u and column are reused for every pixel, so one
 * instance works on one pixel at a time.
 */
package com.elvovia.medical.imaging.model.volume;

public class InterSliceSplineFitter implements InterSliceFitter {

    public double[] x;
    int width;
    int height;
    int n;

    /**
     * After initSpline, y2 holds the second derivative at each knot, and u holds the forward-sweep
     * terms of the tridiagonal solve.
     */
    double[] y2;
    double[] u;
    private double[] column;

    /**
     * For each output slice these hold the two bracketing knot indices, the linear weights a and
     * b, the cubic terms a^3-a and b^3-b, and h^2/6, all filled by calculateInvariants.
     */
    int[] kloCache;
    int[] khiCache;
    double[] aCache;
    double[] bCache;
    double[] a3Cache;
    double[] b3Cache;
    double[] h2Cache;

    /**
     * For each knot p in 1..n-2 these hold where x[p] lies between its neighbours and the inverse
     * spacings to the next and previous knots; entries 0 and n-1 stay zero.
     */
    double[] sigCache;
    double[] idx1Cache;
    double[] idx2Cache;

    public InterSliceSplineFitter(int imageWidth, int imageHeight, int n) {
        this.n = n;
        x = new double[this.n];
        width = imageWidth;
        height = imageHeight;
        y2 = new double[this.n];
        u = new double[this.n];
        column = new double[this.n];
    }

    public double[] getX() {
        return x;
    }

    public void calculateInvariants(double zFirst, double zScale, int extraCnt, short zeroValue) {
        double zNew = zFirst;

        kloCache = new int[extraCnt];
        khiCache = new int[extraCnt];
        aCache = new double[extraCnt];
        bCache = new double[extraCnt];
        a3Cache = new double[extraCnt];
        b3Cache = new double[extraCnt];
        h2Cache = new double[extraCnt];

        // Output positions run downward from zFirst in steps of zScale, so the bracket search
        // starts at the top interval and only moves down; this needs x in ascending order and
        // zScale positive. Example: with x = {0,2,4,6} and zNew = 3, i moves from 2 to 1, giving
        // klo=1, khi=2, dh=2, a=b=0.5, a3=b3=-0.375 and h2=4/6.
        int i = n - 2;
        int k = n - 1;
        for (int zCount = 0; zCount < extraCnt; zCount++) {

            double dh;

            // Below x[0] the loop stops at i = 0, so positions before the first knot use the first
            // interval with a above 1 and b negative, which extrapolates.
            while (zNew < x[i] && i > 0) {
                k = i;
                i--;
            }

            kloCache[zCount] = i;
            khiCache[zCount] = k;
            dh = x[k] - x[i];
            h2Cache[zCount] = dh * dh / 6.0;

            // Coincident knots give dh = 0: the weights keep their default zero and h2Cache stays
            // zero, and interpolateSlices uses that zero to skip evaluation.
            if (dh != 0.0) {
                double a = (x[k] - zNew) / dh;
                aCache[zCount] = a;
                double b = (zNew - x[i]) / dh;
                bCache[zCount] = b;
                a3Cache[zCount] = a * a * a - a;
                b3Cache[zCount] = b * b * b - b;
            }

            zNew -= zScale;
        }

        sigCache = new double[n];
        idx1Cache = new double[n];
        idx2Cache = new double[n];

        for (int p = 1; p < n - 1; p++) {
            sigCache[p] = (x[p] - x[p - 1]) / (x[p + 1] - x[p - 1]);
            idx1Cache[p] = 1 / (x[p + 1] - x[p]);
            idx2Cache[p] = 1 / (x[p] - x[p - 1]);

        }

    }

    protected double fprime(short[][] slices, int idx, int p, int dp) {

        double x1 = x[0] - x[p + dp * 1];
        double x2 = x[0] - x[p + dp * 2];
        double x3 = x[0] - x[p + dp * 3];

        double a12 = x1 - x2;
        double a13 = x1 - x3;
        double a23 = x2 - x3;

        double fp = -(x1 * x2 / (a13 * a23 * x3)) * slices[p + dp * 3][idx] + x1 * x3 / (a12 * x2 * a23) * slices[p + dp * 2][idx] -
                x2 * x3 / (x1 * a12 * a13) * slices[p + dp * 1][idx] + (1 / x1 + 1 / x2 + 10 / x3) * slices[p + dp * 0][idx];

        return fp;
    }


    public void initSpline(short[][] slices, int idx) {

        double yp1, ypn;

        double[] x = this.x;
        double[] y2 = this.y2;
        double[] u = this.u;

        // end-point derivatives are fixed at zero instead of being estimated
        int zeroSlope = 1;

        yp1 = zeroSlope != 0 ? 0.0 : fprime(slices, idx, 0, 1);
        ypn = zeroSlope != 0 ? 0.0 : fprime(slices, idx, n - 1, -1);

        // A slope above 0.99e30 selects a zero second derivative at the end; any other value
        // imposes that end slope through the first row of the system.
        if (yp1 > 0.99e30) {
            y2[0] = u[0] = 0.0;
        } else {
            y2[0] = -0.5;
            u[0] = (3.0 / (x[1] - x[0])) * ((slices[1][idx] - slices[0][idx]) / (x[1] - x[0]) - yp1);
        }

        // Forward elimination over the interior knots uses the precomputed sig and inverse
        // spacings, while y2 temporarily holds the elimination factors.
        for (int i = 1; i < n - 1; i++) {
            double sig = sigCache[i];
            double p = sig * y2[i - 1] + 2.0;
            y2[i] = (sig - 1.0) / p;
            double ssi = slices[i][idx];
            u[i] = (slices[i + 1][idx] - ssi) * idx1Cache[i] - (ssi - slices[i - 1][idx]) * idx2Cache[i];
            u[i] = (6.0 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;

        }

        double qn, un;
        if (ypn > 0.99e30) {
            qn = un = 0.0;
        } else {
            qn = 0.5;
            un = (3.0 / (x[n - 1] - x[n - 2])) * (ypn - (slices[n - 1][idx] - slices[n - 2][idx]) / (x[n - 1] - x[n - 2]));
        }

        y2[n - 1] = (un - qn * u[n - 2]) / (qn * y2[n - 2] + 1.0);

        // Back substitution turns the factors in y2 into the final second derivatives, from the
        // last knot down to the first.
        for (int k = n - 2; k >= 0; k--) {
            y2[k] = y2[k] * y2[k + 1] + u[k];
        }

    }


    public void interpolateSlices(short[][] slices, int n, int idx, short zeroValue) {

        initSpline(slices, idx);

        short val;

        double[] y2 = this.y2;

        double[] column = this.column;
        // The inputs are copied first because the loop below writes outputs into rows 0..n-1 of
        // the same slices at this idx, which would otherwise overwrite knot values still needed.
        for (int p = 0; p < this.n; p++) {
            column[p] = slices[p][idx];
        }

        // Here n is the number of output slices, not the knot count this.n, and it must not exceed
        // the extraCnt given to calculateInvariants.
        for (int zCount = 0; zCount < n; zCount++) {

            int i = kloCache[zCount];
            int k = khiCache[zCount];

            if (h2Cache[zCount] != 0.0) {
                // Adding 0.5 before the cast rounds positive results, so 10.6 becomes 11, and any
                // result below zeroValue is raised to it.
                val = (short) (aCache[zCount] * column[i] + bCache[zCount] * column[k] +
                        (a3Cache[zCount] * y2[i] + b3Cache[zCount] * y2[k]) * h2Cache[zCount] + 0.5);

                if (val < zeroValue) {
                    val = zeroValue;
                }


            } else {
                val = 0;
            }

            slices[zCount][idx] = val;

        }

    }

}
