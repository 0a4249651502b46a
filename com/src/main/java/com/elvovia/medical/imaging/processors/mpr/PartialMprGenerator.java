/*
 * Renders one horizontal band of a resliced view of a slice volume. It runs as a background worker
 * and writes into output buffers the caller supplies. doInBackground turns the slab thickness into
 * a count of parallel planes centred on the main plane. Each plane is shifted along the plane
 * normal and passed to one renderer: a trilinear reslice that averages when there is more than one
 * plane, a maximum or minimum projection, or a transfer-function colour blend. Every renderer
 * reads the same fields and touches only rows yStart to yEnd. MIP, MinIP and colour results build
 * on whatever each buffer already holds, so the caller must prepare the buffers before the worker
 * runs.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.volume.SliceVolume;
import com.elvovia.noah.common.NoahContext;

import javax.swing.SwingWorker;
import javax.vecmath.Vector3d;

/**
 * Each instance covers one band of rows. The Boolean result, read through the SwingWorker API, is
 * FALSE after a null plane, a cancellation, a failed renderer or an exception.
 */
public class PartialMprGenerator extends SwingWorker<Boolean, Object> {

    /**
     * Used by the renderers to log exceptions they catch.
     */
    NoahContext ctx;

    SliceVolume volume;

    /**
     * Rendering mode: 1 trilinear reslice, 2 MIP, 3 MinIP, 4 colour blend. doInBackground can
     * downgrade 2 and 3 to 1.
     */
    int algorithm;

    /**
     * Slab thickness, in the same units as the volume's pixel depth, since doInBackground divides
     * one by the other.
     */
    float sliceThickness;

    /**
     * Four corners p1 to p4 in world units. The left edge of the view runs from p1 to p4 and the
     * right edge from p2 to p3.
     */
    Rectangle3d mainPlane;

    /**
     * Packed ARGB colours indexed by gray value. Only mode 4 reads it.
     */
    int[] transferFunctionLUT;

    /**
     * Gray output, row-major with a row stride of viewWidth. It is written in place by modes 1 to
     * 3.
     */
    short[] outBuffer;

    /**
     * Running average when mode 1 combines more than one slab plane.
     */
    float[] outBufferFloat;

    /**
     * Packed RGB output for mode 4. The blend reads the existing value as the background, so the
     * array's prior contents matter.
     */
    int[] outBufferColor;

    int viewWidth, viewHeight;

    /**
     * Inclusive row range of this band. Every renderer loops j from yStart up to and including
     * yEnd.
     */
    int yStart, yEnd;

    /**
     * A value of 1 selects the reduced-resolution path. Any other value renders at full
     * resolution.
     */
    int renderLevel;

    /**
     * Spacing, in both rows and columns, between computed samples when rendering at reduced
     * resolution.
     */
    int resolutionReductionFactor;

    static int threadId = 0;

    /**
     * Stores the arguments as given. The arrays are held by reference, so every write made by the
     * worker lands in the caller's own buffers.
     */
    public PartialMprGenerator(NoahContext theContext, SliceVolume aVolume, int anAlgorithm,
                               float aSliceThickness, Rectangle3d aPlane, int[] aTransferFunctionLUT,
                               short[] anOutBuffer, int[] anOutBufferColor, float[] anOutBufferFloat,
                               int aViewWidth, int aViewHeight, int aStartLine, int anEndLine,
                               int aResolutionReductionFactor, int aRenderLevel) {
        ctx = theContext;
        volume = aVolume;
        algorithm = anAlgorithm;
        sliceThickness = aSliceThickness;
        mainPlane = aPlane;
        transferFunctionLUT = aTransferFunctionLUT;
        outBuffer = anOutBuffer;
        outBufferColor = anOutBufferColor;
        outBufferFloat = anOutBufferFloat;
        viewWidth = aViewWidth;
        viewHeight = aViewHeight;
        yStart = aStartLine;
        yEnd = anEndLine;
        resolutionReductionFactor = aResolutionReductionFactor;
        renderLevel = aRenderLevel;
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        // Without a plane there is nothing to resample.
        if (mainPlane == null) {
            return Boolean.FALSE;
        }
        try {
            int finalReductionFactor;
            boolean finalReduceResolution;

            // At render level 1 the slab is sampled more coarsely and pixels are repeated.
            // Otherwise every pixel and every slice step is computed.
            if (renderLevel == 1) {
                finalReductionFactor = resolutionReductionFactor;
                finalReduceResolution = true;
            } else {
                finalReductionFactor = 1;
                finalReduceResolution = false;
            }

            // algorithms: 1 = trilinear MPR, 2 = MIP, 3 = MinIP, 4 = volume rendering
            float sliceStep = volume.getPixelDepth() * finalReductionFactor;
            // Example: pixel depth 1.0 and reduction factor 2 at level 1 give a sliceStep of 2.0,
            // so a thickness of 5 yields (int) 2.5 = 2 planes. At another level the step is 1.0,
            // which yields 5 planes. Any thickness below one step still yields a single plane
            // after the max.
            int numSlices = (int) (sliceThickness / sliceStep);
            numSlices = Math.max(numSlices, 1);
            // A single plane has nothing to project, so MIP and MinIP fall back to the plain
            // reslice. Mode 4 keeps its colour blend even for one plane. An algorithm value
            // outside 1 to 4 matches no branch below, so nothing is drawn and TRUE is returned.
            int finalAlgorithm = (numSlices <= 1 && algorithm != 4) ? 1 :
                    algorithm;

            Vector3d offset = new Vector3d();
            int step = 1;
            // Because numSlices is at least 1 here, normalizer always equals numSlices. It becomes
            // the divisor that turns the per-plane sums into an average.
            int normalizer = (numSlices == 1) ? 1 : numSlices;
            if (normalizer < 1) {
                normalizer = 1;
            }
            // Planes are processed in increasing i, one at a time on this thread. For mode 4 this
            // means each later plane is blended over the earlier ones.
            for (int i = 0; i < numSlices; i += step) {
                // Centres the slab on the main plane using integer division. With 5 planes the
                // offsets are -2, -1, 0, 1 and 2 steps along the normal. With 4 planes they are
                // -2, -1, 0 and 1 steps, one step off centre.
                offset.scale(sliceStep * (i - numSlices / 2), mainPlane.normal);
                // Each plane works on a copy, so mainPlane itself is never moved by the
                // translation.
                Rectangle3d aPlane = new Rectangle3d(mainPlane);
                aPlane.translate(offset);
                // Any renderer returning false, from cancellation, a null buffer or a caught
                // exception, stops the whole slab and makes the result FALSE.
                if (finalAlgorithm == 1) {
                    if (!generateTrilinearMPR(i, normalizer, aPlane, finalReduceResolution)) {
                        return Boolean.FALSE;
                    }
                } else if (finalAlgorithm == 2) {
                    if (!generateTrilinearMIP(aPlane, finalReduceResolution)) {
                        return Boolean.FALSE;
                    }
                } else if (finalAlgorithm == 3) {
                    if (!generateTrilinearMinIP(aPlane, finalReduceResolution)) {
                        return Boolean.FALSE;
                    }
                } else if (finalAlgorithm == 4) {
                    if (!generateTrilinearVR(aPlane, finalReduceResolution)) {
                        return Boolean.FALSE;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions that escape the renderers, for example from the plane copy, are printed
            // and turned into FALSE rather than thrown from the worker.
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Copies rows yStart to yEnd of the stored sub-slice planeNumber straight into outBuffer,
     * without interpolation. The source row stride is the volume width and the destination stride
     * is viewWidth, so the view must be no wider than the volume. A plane number outside the array
     * gives false. An exception is logged, and the method still returns true.
     */
    public boolean generateVolumeSlice(int planeNumber) {
        if (outBuffer == null) {
            return false;
        }
        try {
            int volumeWidth = volume.getImageWidth();
            int w = viewWidth;
            int i = yStart * w;
            int viewInnerLoop = 0;
            w = viewWidth + viewInnerLoop;
            short[][] vol = volume.getVolumeSubSlices();
            if (vol == null) {
                return false;
            }
            // Valid plane numbers run from 0 to vol.length - 1.
            if (planeNumber >= 0 && planeNumber < vol.length) {
                short[] slice = vol[planeNumber];
                int volumeLine;
                for (int j = yStart; j <= yEnd; j++) {
                    if (isCancelled()) {
                        return false;
                    }
                    // normal loop without subsampling
                    volumeLine = j * volumeWidth;
                    // Column k of view row j takes column k of volume row j. Because the view and
                    // the volume share row indices, the band rows must also exist in the volume.
                    for (int k = viewInnerLoop; k < w; k++) {
                        outBuffer[i + k] = slice[volumeLine + k];
                    }
                    i += viewWidth;
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ctx.logException(e);
            return true;
        }
    }

    /**
     * Resamples aPlane by trilinear interpolation into this worker's band. With subVolumes equal
     * to 1 the short result goes straight into outBuffer. With more than one, each plane adds
     * value / subVolumes to outBufferFloat, and plane 0 overwrites instead of adding so earlier
     * renders are discarded. After all planes each pixel holds the mean. For example, planes
     * giving 100, 120, 80 and 100 add 25 + 30 + 20 + 25 = 100.
     */
    public boolean generateTrilinearMPR(int planeNumber, int subVolumes, Rectangle3d aPlane, boolean reduceResolution) {
        if (outBuffer == null) {
            return false;
        }
        try {
            int volumeWidth = volume.getImageWidth();
            int volumeHeight = volume.getImageHeight();
            int w = viewWidth;
            float volWidthRat = volume.getPixelWidth();
            float volHeightRat = volume.getPixelHeight();
            float volDepthRat = volume.getPixelDepth();
            // Dividing world coordinates by pixel spacing gives fractional voxel indices. For
            // example, x = 10 with a pixel width of 0.5 becomes index 20.
            float xs1 = (float) aPlane.p1.x / volWidthRat;
            float ys1 = (float) aPlane.p1.y / volHeightRat;
            float zs1 = (float) aPlane.p1.z / volDepthRat;
            // Per-row movement of the left edge, in voxels. For example, a p1-to-p4 drop of 256 in
            // y over 512 view rows with a pixel height of 0.5 gives 256 / 512 / 0.5 = 1 voxel per
            // row.
            float xs1r = (float) ((aPlane.p4.x - aPlane.p1.x) / viewHeight) / volWidthRat;
            float ys1r = (float) ((aPlane.p4.y - aPlane.p1.y) / viewHeight) / volHeightRat;
            float zs1r = (float) ((aPlane.p4.z - aPlane.p1.z) / viewHeight) / volDepthRat;
            float xs2 = (float) aPlane.p2.x / volWidthRat;
            float ys2 = (float) aPlane.p2.y / volHeightRat;
            float zs2 = (float) aPlane.p2.z / volDepthRat;
            float xs2r = (float) ((aPlane.p3.x - aPlane.p2.x) / viewHeight) / volWidthRat;
            float ys2r = (float) ((aPlane.p3.y - aPlane.p2.y) / viewHeight) / volHeightRat;
            float zs2r = (float) ((aPlane.p3.z - aPlane.p2.z) / viewHeight) / volDepthRat;
            // Jumps the output offset and both edge points forward to row yStart, so a band
            // starting mid-view samples the same positions a full render would.
            int lineOffset = yStart * w;
            float xs1OuterLoop = xs1 + yStart * xs1r;
            float ys1OuterLoop = ys1 + yStart * ys1r;
            float zs1OuterLoop = zs1 + yStart * zs1r;
            float xs2OuterLoop = xs2 + yStart * xs2r;
            float ys2OuterLoop = ys2 + yStart * ys2r;
            float zs2OuterLoop = zs2 + yStart * zs2r;
            int viewInnerLoop = 0;
            int x1, y1, z1, x2, y2;
            w = viewWidth + viewInnerLoop;
            short[][] vol = volume.getVolumeSubSlices();
            if (vol == null) {
                return false;
            }
            int volDepth = vol.length;
            float xs, ys, zs;
            float fx, fy, fz, f;
            float v000, v001, v010, v011, v110, v100, v101, v111;
            // Value given to averaged pixels whose sample point falls outside the volume.
            short zeroValue = volume.getZeroValue();
            // Cancellation is checked once per row, so a cancel takes effect only at the next row
            // boundary.
            for (int j = yStart; j <= yEnd; j++) {
                if (isCancelled()) {
                    return false;
                }
                xs = xs1OuterLoop;
                ys = ys1OuterLoop;
                zs = zs1OuterLoop;
                // Each row is sampled from the left edge toward the right edge in viewWidth equal
                // steps. The last column stops one step short of the right edge point.
                float xsStep = (xs2OuterLoop - xs1OuterLoop) / this.viewWidth;
                float ysStep = (ys2OuterLoop - ys1OuterLoop) / this.viewWidth;
                float zsStep = (zs2OuterLoop - zs1OuterLoop) / this.viewWidth;
                // With factor 2, rows yStart, yStart + 2 and so on are computed and each odd row
                // copies the row above it. The band's first row always satisfies the modulo test,
                // so the copy never reads above yStart.
                if (reduceResolution && (j - yStart) % resolutionReductionFactor != 0) {
                    // reduced resolution: repeat the previous line
                    if (subVolumes == 1) {
                        System.arraycopy(outBuffer, lineOffset - viewWidth, outBuffer, lineOffset, viewWidth);
                    } else {
                        System.arraycopy(outBufferFloat, lineOffset - viewWidth, outBufferFloat, lineOffset, viewWidth);
                    }
                } else {
                    for (int k = viewInnerLoop; k < w; k++) {
                        x1 = (int) xs;
                        y1 = (int) ys;
                        z1 = (int) zs;
                        // The upper limits are dimension - 1 because the interpolation also reads
                        // x1 + 1, y1 + 1 and slice z1 + 1. Without the - 1 those reads would go
                        // past the end of the volume. The lower limits test the coordinates
                        // themselves, because the casts truncate toward zero: -0.5 gives 0.
                        if (!(xs >= 0 && x1 < volumeWidth - 1 && ys >= 0 && y1 < volumeHeight - 1 && zs >= 0 && z1 < volDepth - 1)) {
                            //outside the slices
                            if (subVolumes > 1) {
                                // Plane 0 resets the accumulator even for outside points, so no
                                // value from an earlier render survives in the average.
                                if (planeNumber == 0) {
                                    outBufferFloat[lineOffset + k] = (float) zeroValue / subVolumes;
                                } else {
                                    outBufferFloat[lineOffset + k] += (float) zeroValue / subVolumes;
                                }
                            }
                        } else if (reduceResolution && (k - viewInnerLoop) % resolutionReductionFactor != 0) {
                            // take pixel one pixel before
                            if (subVolumes == 1) {
                                // Column k copies column k - 1, which may itself be a copy, so
                                // every run of factor columns repeats its first computed sample.
                                // The sample position still advances below, keeping later computed
                                // columns in place.
                                outBuffer[lineOffset + k] = outBuffer[lineOffset + k - 1];
                            } else {
                                outBufferFloat[lineOffset + k] = outBufferFloat[lineOffset + k - 1];
                            }
                        } else {
                            // trilinear interpolation between the eight neighbouring voxels
                            short[] slice = vol[z1];
                            short[] nextSlice = vol[z1 + 1];

                            // Fractional parts of the position in the cell, each in [0, 1), since
                            // the bounds check ensures the coordinates are not negative.
                            fx = xs - x1;
                            fy = ys - y1;
                            fz = zs - z1;

                            x2 = x1 + 1;
                            y2 = y1 + 1;
                            int line1 = y1 * volumeWidth;
                            int line2 = y2 * volumeWidth;

                            // The digits of each name give the x, y, z neighbour offsets: the
                            // first picks x2 over x1, the second line2 over line1, and the third
                            // nextSlice over slice.
                            v000 = slice[line1 + x1];
                            v001 = nextSlice[line1 + x1];
                            v010 = slice[line2 + x1];
                            v011 = nextSlice[line2 + x1];
                            v100 = slice[line1 + x2];
                            v101 = nextSlice[line1 + x2];
                            v110 = slice[line2 + x2];
                            v111 = nextSlice[line2 + x2];

                            // Expanded form of trilinear interpolation. At fx = fy = fz = 0 only
                            // v000 remains, and at fx = 1 with fy = fz = 0 the terms reduce to
                            // v100. The result therefore lies between the smallest and largest of
                            // the eight values.
                            f = (v100 - v000) * fx + (v010 - v000) * fy + (v001 - v000) * fz
                                    + (v110 - v100 - v010 + v000) * fx * fy + (v011 - v010 - v001 + v000) * fy * fz
                                    + (v101 - v100 - v001 + v000) * fx * fz
                                    + (v111 + v100 + v010 + v001 - v110 - v101 - v011 - v000) * fx * fy * fz
                                    + v000;
                            // Because f stays within the range of the eight short values, the cast
                            // cannot overflow. It truncates toward zero, so 99.7 becomes 99 and
                            // -3.6 becomes -3.
                            short value = (short) f;

                            // The short is averaged after truncation, so each plane contributes an
                            // integer value divided by subVolumes.
                            if (subVolumes == 1) {
                                outBuffer[lineOffset + k] = value;

                            } else {

                                if (planeNumber == 0) {
                                    outBufferFloat[lineOffset + k] = (float) value / subVolumes;
                                } else {
                                    outBufferFloat[lineOffset + k] += (float) value / subVolumes;
                                }
                            }
                        }
                        // The position advances on every column, whether a pixel was computed,
                        // copied or skipped.
                        xs += xsStep;
                        ys += ysStep;
                        zs += zsStep;
                    }
                }
                // Moves the output offset and both edge points one row down, whether the row was
                // computed or copied.
                lineOffset += viewWidth;
                xs1OuterLoop = xs1OuterLoop + xs1r;
                ys1OuterLoop = ys1OuterLoop + ys1r;
                zs1OuterLoop = zs1OuterLoop + zs1r;
                xs2OuterLoop = xs2OuterLoop + xs2r;
                ys2OuterLoop = ys2OuterLoop + ys2r;
                zs2OuterLoop = zs2OuterLoop + zs2r;
            }

            // True means every row of the band was handled without cancellation.
            return true;
        } catch (Exception e) {
            // Any exception, such as an index past the end of a buffer, is logged and reported as
            // false. doInBackground then stops the slab.
            ctx.logException(e);
            return false;
        }
    }

    /**
     * Maximum intensity projection for one slab plane. Each computed sample replaces the outBuffer
     * pixel only if it is larger, so doInBackground's repeated calls keep the maximum over all
     * planes. The first comparison is against whatever outBuffer held before the worker ran.
     * Sampling, band offsets and resolution reduction follow generateTrilinearMPR.
     */
    public boolean generateTrilinearMIP(Rectangle3d aPlane, boolean reduceResolution) {
        if (outBuffer == null) {
            return false;
        }
        try {
            int volumeWidth = volume.getImageWidth();
            int volumeHeight = volume.getImageHeight();
            int w = viewWidth;
            float volWidthRat = volume.getPixelWidth();
            float volHeightRat = volume.getPixelHeight();
            float volDepthRat = volume.getPixelDepth();
            float xs1 = (float) aPlane.p1.x / volWidthRat;
            float ys1 = (float) aPlane.p1.y / volHeightRat;
            float zs1 = (float) aPlane.p1.z / volDepthRat;
            float xs1r = (float) ((aPlane.p4.x - aPlane.p1.x) / viewHeight) / volWidthRat;
            float ys1r = (float) ((aPlane.p4.y - aPlane.p1.y) / viewHeight) / volHeightRat;
            float zs1r = (float) ((aPlane.p4.z - aPlane.p1.z) / viewHeight) / volDepthRat;
            float xs2 = (float) aPlane.p2.x / volWidthRat;
            float ys2 = (float) aPlane.p2.y / volHeightRat;
            float zs2 = (float) aPlane.p2.z / volDepthRat;
            float xs2r = (float) ((aPlane.p3.x - aPlane.p2.x) / viewHeight) / volWidthRat;
            float ys2r = (float) ((aPlane.p3.y - aPlane.p2.y) / viewHeight) / volHeightRat;
            float zs2r = (float) ((aPlane.p3.z - aPlane.p2.z) / viewHeight) / volDepthRat;
            int lineOffset = yStart * w;
            float xs1OuterLoop = xs1 + yStart * xs1r;
            float ys1OuterLoop = ys1 + yStart * ys1r;
            float zs1OuterLoop = zs1 + yStart * zs1r;
            float xs2OuterLoop = xs2 + yStart * xs2r;
            float ys2OuterLoop = ys2 + yStart * ys2r;
            float zs2OuterLoop = zs2 + yStart * zs2r;
            int viewInnerLoop = 0;
            int x1, y1, z1, x2, y2;
            w = viewWidth + viewInnerLoop;
            short[][] vol = volume.getVolumeSubSlices();
            int volDepth = vol.length;
            float xs, ys, zs;
            float fx, fy, fz, f;
            float v000, v001, v010, v011, v110, v100, v101, v111;
            for (int j = yStart; j <= yEnd; j++) {
                if (isCancelled()) {
                    return false;
                }
                xs = xs1OuterLoop;
                ys = ys1OuterLoop;
                zs = zs1OuterLoop;
                float xsStep = (xs2OuterLoop - xs1OuterLoop) / this.viewWidth;
                float ysStep = (ys2OuterLoop - ys1OuterLoop) / this.viewWidth;
                float zsStep = (zs2OuterLoop - zs1OuterLoop) / this.viewWidth;
                if (reduceResolution && (j - yStart) % resolutionReductionFactor != 0) {
                    // reduced resolution: repeat the previous line
                    System.arraycopy(outBuffer, lineOffset - viewWidth, outBuffer, lineOffset, viewWidth);
                } else {
                    for (int k = viewInnerLoop; k < w; k++) {
                        x1 = (int) xs;
                        y1 = (int) ys;
                        z1 = (int) zs;
                        // Sample points outside the volume leave the pixel as it was, so they
                        // never affect the maximum.
                        if (!(xs >= 0 && x1 < volumeWidth - 1 && ys >= 0 && y1 < volumeHeight - 1 && zs >= 0 && z1 < volDepth - 1)) {
                            //outside the slices
                        } else if (reduceResolution && (k - viewInnerLoop) % resolutionReductionFactor != 0) {
                            // take pixel one pixel before
                            outBuffer[lineOffset + k] = outBuffer[lineOffset + k - 1];
                        } else {
                            // trilinear interpolation between the eight neighbouring voxels
                            short[] slice = vol[z1];
                            short[] nextSlice = vol[z1 + 1];

                            fx = xs - x1;
                            fy = ys - y1;
                            fz = zs - z1;

                            x2 = x1 + 1;
                            y2 = y1 + 1;
                            int line1 = y1 * volumeWidth;
                            int line2 = y2 * volumeWidth;

                            v000 = slice[line1 + x1];
                            v001 = nextSlice[line1 + x1];
                            v010 = slice[line2 + x1];
                            v011 = nextSlice[line2 + x1];
                            v100 = slice[line1 + x2];
                            v101 = nextSlice[line1 + x2];
                            v110 = slice[line2 + x2];
                            v111 = nextSlice[line2 + x2];

                            f = (v100 - v000) * fx + (v010 - v000) * fy + (v001 - v000) * fz
                                    + (v110 - v100 - v010 + v000) * fx * fy + (v011 - v010 - v001 + v000) * fy * fz
                                    + (v101 - v100 - v001 + v000) * fx * fz
                                    + (v111 + v100 + v010 + v001 - v110 - v101 - v011 - v000) * fx * fy * fz
                                    + v000;
                            short value = (short) f;

                            // A sample equal to the stored value leaves the pixel as it is.
                            if (value > outBuffer[lineOffset + k])
                                outBuffer[lineOffset + k] = value;
                        }
                        xs += xsStep;
                        ys += ysStep;
                        zs += zsStep;
                    }
                }
                lineOffset += viewWidth;
                xs1OuterLoop = xs1OuterLoop + xs1r;
                ys1OuterLoop = ys1OuterLoop + ys1r;
                zs1OuterLoop = zs1OuterLoop + zs1r;
                xs2OuterLoop = xs2OuterLoop + xs2r;
                ys2OuterLoop = ys2OuterLoop + ys2r;
                zs2OuterLoop = zs2OuterLoop + zs2r;
            }
            return true;
        } catch (Exception e) {
            ctx.logException(e);
            return false;
        }
    }

    /**
     * Minimum intensity projection, with the same sampling as generateTrilinearMIP. A computed
     * sample replaces the outBuffer pixel only if it is smaller, so across the slab each pixel
     * keeps the lowest value seen, starting from the buffer's prior contents. Points outside the
     * volume leave the pixel untouched.
     */
    public boolean generateTrilinearMinIP(Rectangle3d aPlane, boolean reduceResolution) {
        if (outBuffer == null) {
            return false;
        }
        try {
            int volumeWidth = volume.getImageWidth();
            int volumeHeight = volume.getImageHeight();
            int w = viewWidth;
            float volWidthRat = volume.getPixelWidth();
            float volHeightRat = volume.getPixelHeight();
            float volDepthRat = volume.getPixelDepth();
            float xs1 = (float) aPlane.p1.x / volWidthRat;
            float ys1 = (float) aPlane.p1.y / volHeightRat;
            float zs1 = (float) aPlane.p1.z / volDepthRat;
            float xs1r = (float) ((aPlane.p4.x - aPlane.p1.x) / viewHeight) / volWidthRat;
            float ys1r = (float) ((aPlane.p4.y - aPlane.p1.y) / viewHeight) / volHeightRat;
            float zs1r = (float) ((aPlane.p4.z - aPlane.p1.z) / viewHeight) / volDepthRat;
            float xs2 = (float) aPlane.p2.x / volWidthRat;
            float ys2 = (float) aPlane.p2.y / volHeightRat;
            float zs2 = (float) aPlane.p2.z / volDepthRat;
            float xs2r = (float) ((aPlane.p3.x - aPlane.p2.x) / viewHeight) / volWidthRat;
            float ys2r = (float) ((aPlane.p3.y - aPlane.p2.y) / viewHeight) / volHeightRat;
            float zs2r = (float) ((aPlane.p3.z - aPlane.p2.z) / viewHeight) / volDepthRat;
            int lineOffset = yStart * w;
            float xs1OuterLoop = xs1 + yStart * xs1r;
            float ys1OuterLoop = ys1 + yStart * ys1r;
            float zs1OuterLoop = zs1 + yStart * zs1r;
            float xs2OuterLoop = xs2 + yStart * xs2r;
            float ys2OuterLoop = ys2 + yStart * ys2r;
            float zs2OuterLoop = zs2 + yStart * zs2r;
            int viewInnerLoop = 0;
            int x1, y1, z1, x2, y2;
            w = viewWidth + viewInnerLoop;
            short[][] vol = volume.getVolumeSubSlices();
            int volDepth = vol.length;
            float xs, ys, zs;
            float fx, fy, fz, f;
            float v000, v001, v010, v011, v110, v100, v101, v111;
            volume.getZeroValue();
            for (int j = yStart; j <= yEnd; j++) {
                if (isCancelled()) {
                    return false;
                }
                xs = xs1OuterLoop;
                ys = ys1OuterLoop;
                zs = zs1OuterLoop;
                float xsStep = (xs2OuterLoop - xs1OuterLoop) / this.viewWidth;
                float ysStep = (ys2OuterLoop - ys1OuterLoop) / this.viewWidth;
                float zsStep = (zs2OuterLoop - zs1OuterLoop) / this.viewWidth;
                if (reduceResolution && (j - yStart) % resolutionReductionFactor != 0) {
                    // reduced resolution: repeat the previous line
                    System.arraycopy(outBuffer, lineOffset - viewWidth, outBuffer, lineOffset, viewWidth);
                } else {
                    for (int k = viewInnerLoop; k < w; k++) {
                        x1 = (int) xs;
                        y1 = (int) ys;
                        z1 = (int) zs;
                        if (!(xs >= 0 && x1 < volumeWidth - 1 && ys >= 0 && y1 < volumeHeight - 1 && zs >= 0 && z1 < volDepth - 1)) {
                            //outside the slices
                        } else if (reduceResolution && (k - viewInnerLoop) % resolutionReductionFactor != 0) {
                            outBuffer[lineOffset + k] = outBuffer[lineOffset + k - 1];
                        } else {
                            // trilinear interpolation between the eight neighbouring voxels
                            short[] slice = vol[z1];
                            short[] nextSlice = vol[z1 + 1];

                            fx = xs - x1;
                            fy = ys - y1;
                            fz = zs - z1;

                            x2 = x1 + 1;
                            y2 = y1 + 1;
                            int line1 = y1 * volumeWidth;
                            int line2 = y2 * volumeWidth;

                            v000 = slice[line1 + x1];
                            v001 = nextSlice[line1 + x1];
                            v010 = slice[line2 + x1];
                            v011 = nextSlice[line2 + x1];
                            v100 = slice[line1 + x2];
                            v101 = nextSlice[line1 + x2];
                            v110 = slice[line2 + x2];
                            v111 = nextSlice[line2 + x2];

                            f = (v100 - v000) * fx + (v010 - v000) * fy + (v001 - v000) * fz
                                    + (v110 - v100 - v010 + v000) * fx * fy + (v011 - v010 - v001 + v000) * fy * fz
                                    + (v101 - v100 - v001 + v000) * fx * fz
                                    + (v111 + v100 + v010 + v001 - v110 - v101 - v011 - v000) * fx * fy * fz
                                    + v000;
                            short value = (short) f;

                            // Only strictly smaller samples overwrite, so duplicates keep the
                            // stored value.
                            if (value < outBuffer[lineOffset + k])
                                outBuffer[lineOffset + k] = value;
                        }
                        xs += xsStep;
                        ys += ysStep;
                        zs += zsStep;
                    }
                }
                lineOffset += viewWidth;
                xs1OuterLoop = xs1OuterLoop + xs1r;
                ys1OuterLoop = ys1OuterLoop + ys1r;
                zs1OuterLoop = zs1OuterLoop + zs1r;
                xs2OuterLoop = xs2OuterLoop + xs2r;
                ys2OuterLoop = ys2OuterLoop + ys2r;
                zs2OuterLoop = zs2OuterLoop + zs2r;
            }
            return true;
        } catch (Exception e) {
            ctx.logException(e);
            return false;
        }
    }

    /**
     * Colours each interpolated sample through transferFunctionLUT and alpha-blends it over the
     * colour already in outBufferColor. Across the slab's planes, taken in increasing order, this
     * layers later planes over earlier ones. Sampling, band offsets and resolution reduction
     * follow generateTrilinearMPR. Only outBufferColor is checked for null, because this method
     * writes nothing else.
     */
    public boolean generateTrilinearVR(Rectangle3d aPlane, boolean reduceResolution) {
        if (outBufferColor == null) {
            return false;
        }
        try {
            int volumeWidth = volume.getImageWidth();
            int volumeHeight = volume.getImageHeight();
            int w = viewWidth;
            float volWidthRat = volume.getPixelWidth();
            float volHeightRat = volume.getPixelHeight();
            float volDepthRat = volume.getPixelDepth();
            float xs1 = (float) aPlane.p1.x / volWidthRat;
            float ys1 = (float) aPlane.p1.y / volHeightRat;
            float zs1 = (float) aPlane.p1.z / volDepthRat;
            float xs1r = (float) ((aPlane.p4.x - aPlane.p1.x) / viewHeight) / volWidthRat;
            float ys1r = (float) ((aPlane.p4.y - aPlane.p1.y) / viewHeight) / volHeightRat;
            float zs1r = (float) ((aPlane.p4.z - aPlane.p1.z) / viewHeight) / volDepthRat;
            float xs2 = (float) aPlane.p2.x / volWidthRat;
            float ys2 = (float) aPlane.p2.y / volHeightRat;
            float zs2 = (float) aPlane.p2.z / volDepthRat;
            float xs2r = (float) ((aPlane.p3.x - aPlane.p2.x) / viewHeight) / volWidthRat;
            float ys2r = (float) ((aPlane.p3.y - aPlane.p2.y) / viewHeight) / volHeightRat;
            float zs2r = (float) ((aPlane.p3.z - aPlane.p2.z) / viewHeight) / volDepthRat;
            int lineOffset = yStart * w;
            float xs1OuterLoop = xs1 + yStart * xs1r;
            float ys1OuterLoop = ys1 + yStart * ys1r;
            float zs1OuterLoop = zs1 + yStart * zs1r;
            float xs2OuterLoop = xs2 + yStart * xs2r;
            float ys2OuterLoop = ys2 + yStart * ys2r;
            float zs2OuterLoop = zs2 + yStart * zs2r;
            int viewInnerLoop = 0;
            int x1, y1, z1, x2, y2;
            w = viewWidth + viewInnerLoop;
            short[][] vol = volume.getVolumeSubSlices();
            int volDepth = vol.length;
            float xs, ys, zs;
            float fx, fy, fz, f;
            float v000, v001, v010, v011, v110, v100, v101, v111;
            int colG, colB, colY;

            int[] tFLUT = transferFunctionLUT;
            // Highest valid LUT index. Gray values are clamped into [0, lutMaxIndex].
            int lutMaxIndex = tFLUT.length - 1;

            for (int j = yStart; j <= yEnd; j++) {
                if (isCancelled()) {
                    return false;
                }
                xs = xs1OuterLoop;
                ys = ys1OuterLoop;
                zs = zs1OuterLoop;
                float xsStep = (xs2OuterLoop - xs1OuterLoop) / this.viewWidth;
                float ysStep = (ys2OuterLoop - ys1OuterLoop) / this.viewWidth;
                float zsStep = (zs2OuterLoop - zs1OuterLoop) / this.viewWidth;
                if (reduceResolution && (j - yStart) % resolutionReductionFactor != 0) {
                    // reduced resolution: repeat the previous line
                    System.arraycopy(outBufferColor, lineOffset - viewWidth, outBufferColor, lineOffset, viewWidth);
                } else {
                    for (int k = viewInnerLoop; k < w; k++) {
                        x1 = (int) xs;
                        y1 = (int) ys;
                        z1 = (int) zs;
                        if (!(xs >= 0 && x1 < volumeWidth - 1 && ys >= 0 && y1 < volumeHeight - 1 && zs >= 0 && z1 < volDepth - 1)) {
                            //outside the slices
                        } else if (reduceResolution && (k - viewInnerLoop) % resolutionReductionFactor != 0) {
                            outBufferColor[lineOffset + k] = outBufferColor[lineOffset + k - 1];
                        } else {
                            // trilinear interpolation between the eight neighbouring voxels
                            short[] slice = vol[z1];
                            short[] nextSlice = vol[z1 + 1];

                            fx = xs - x1;
                            fy = ys - y1;
                            fz = zs - z1;

                            x2 = x1 + 1;
                            y2 = y1 + 1;
                            int line1 = y1 * volumeWidth;
                            int line2 = y2 * volumeWidth;

                            v000 = slice[line1 + x1];
                            v001 = nextSlice[line1 + x1];
                            v010 = slice[line2 + x1];
                            v011 = nextSlice[line2 + x1];
                            v100 = slice[line1 + x2];
                            v101 = nextSlice[line1 + x2];
                            v110 = slice[line2 + x2];
                            v111 = nextSlice[line2 + x2];

                            f = (v100 - v000) * fx + (v010 - v000) * fy + (v001 - v000) * fz
                                    + (v110 - v100 - v010 + v000) * fx * fy + (v011 - v010 - v001 + v000) * fy * fz
                                    + (v101 - v100 - v001 + v000) * fx * fz
                                    + (v111 + v100 + v010 + v001 - v110 - v101 - v011 - v000) * fx * fy * fz
                                    + v000;

                            // f is the gray scaled value, need to color with tFLUT

                            int colorIndex = (int) f;
                            // The cast truncates toward zero before clamping, so f = -5.2 gives -5
                            // and then 0. With a 4096-entry table, f = 5000 gives 4095.
                            if (colorIndex > lutMaxIndex)
                                colorIndex = lutMaxIndex;
                            else if (colorIndex < 0)
                                colorIndex = 0;

                            // Each entry is unpacked below as alpha in bits 24 to 31 and red,
                            // green and blue in the lower three bytes.
                            int lutValue = tFLUT[colorIndex];

                            int colA = lutValue >> 24 & 0xff;
                            int colR = lutValue >> 16 & 0xff;
                            colG = lutValue >> 8 & 0xff;
                            colB = lutValue & 0xff;

                            // next we need to get the previous pixel values according to alpha

                            colY = outBufferColor[lineOffset + k];

                            int ccR, ccG, ccB;
                            // Only the RGB bytes of the existing pixel are read. Its top byte is
                            // ignored.
                            ccR = colY >> 16 & 0xff;
                            ccG = colY >> 8 & 0xff;
                            ccB = colY & 0xff;

                            int aValR, aValG, aValB;
                            // Per-channel blend with alpha in 0 to 255: a = 255 takes the LUT
                            // colour and a = 0 keeps the old one. For example, a = 128, red 200
                            // over red 0 gives 25600 / 255 = 100 with integer division.
                            aValR = (colA * colR + ((255 - colA) * ccR)) / 255;
                            aValG = (colA * colG + ((255 - colA) * ccG)) / 255;
                            aValB = (colA * colB + ((255 - colA) * ccB)) / 255;

                            // The repacked pixel has a zero top byte, since no alpha is written
                            // back.
                            int pixelValue = (aValR & 0xff) << 16 | (aValG & 0xff) << 8 | (aValB) & 0xff;

                            // The pixel is replaced with the blend, which then becomes the
                            // background for the next plane's sample at this position.
                            outBufferColor[lineOffset + k] = pixelValue;
                        }
                        xs += xsStep;
                        ys += ysStep;
                        zs += zsStep;
                    }
                }
                lineOffset += viewWidth;
                xs1OuterLoop = xs1OuterLoop + xs1r;
                ys1OuterLoop = ys1OuterLoop + ys1r;
                zs1OuterLoop = zs1OuterLoop + zs1r;
                xs2OuterLoop = xs2OuterLoop + xs2r;
                ys2OuterLoop = ys2OuterLoop + ys2r;
                zs2OuterLoop = zs2OuterLoop + zs2r;
            }
            return true;
        } catch (Exception e) {
            ctx.logException(e);
            return false;
        }
    }

}
