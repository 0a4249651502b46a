/*
 * Renders one projected image of a slice volume into an image's pixel buffer by splitting its rows
 * among parallel tasks. Each generate call first cancels the previous tasks and waits on them. It
 * then resets the buffer the tasks will write into and starts one task per slot over its own band
 * of rows. After waiting for all of them, it copies the result into the image's buffer and
 * refreshes the image. The task slots and work buffers are fields reused across calls, and
 * generate is synchronized so only one call uses them at a time.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.apps.pacs.client.preferences.MprPreferencesData;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.volume.SliceVolume;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.SystemTools;

import java.util.concurrent.atomic.AtomicInteger;

public class MprGenerator extends Thread {
    public static final boolean DEBUG_VOLUME = false;

    /**
     * Shared by all instances, so each generator's thread name gets its own number, starting at 1.
     */
    static AtomicInteger counter = new AtomicInteger(1);

    /**
     * Algorithm codes for generate: DVR writes int color pixels, and the other three write short
     * values.
     */
    public static final int ALGORITHM_MPR = 1;
    public static final int ALGORITHM_MIP = 2;
    public static final int ALGORITHM_MinIP = 3;
    public static final int ALGORITHM_DVR = 4;

    JImagingViewer viewer;

    SliceVolume volume;

    /**
     * Work buffers kept between calls; each is replaced only when range exceeds 1 and its length
     * no longer matches the image buffer.
     */
    short[] tempOutBuffer;
    int[] tempOutBufferColor;
    float[] tempOutBufferFloat;

    /**
     * Two task slots per available processor; every generate call refills all of them.
     */
    PartialMprGenerator[] partial;

    public MprGenerator(JImagingViewer viewer, SliceVolume volume) {
        super("MprGenerator" + counter.getAndIncrement());
        this.viewer = viewer;
        this.volume = volume;
        partial = new PartialMprGenerator[SystemTools.availableProcessors() * 2];
    }

    /**
     * Cancels every task before waiting on any, so they all stop together; exceptions thrown by
     * get are ignored.
     */
    protected void cancelPrevious() {
        int length = partial.length;

        for (int t = 0; t < length; t++) {
            if (partial[t] != null) {
                partial[t].cancel(true);
            }
        }

        try {
            for (int t = 0; t < length; t++) {
                if (partial[t] != null) {
                    partial[t].get();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when every task returned true, and only then writes the image buffer and
     * refreshes it. Range is depth over pixel depth: depth 5.0 with pixel depth 2.0 gives range 2,
     * so a separate work buffer is used.
     */
    public synchronized boolean generate(int imageIndex, DicomImageModel image,
                                         int[] transferFunctionLUT, Rectangle3d arrayRectPlaneSource, int algorithm, float depth0, int renderLevel) {

        // Earlier tasks must be stopped before the shared buffers they write into are reset below.
        cancelPrevious();

        // Render level 2 forces the depth to one voxel, so range becomes 1 and a single slice is
        // sampled.
        boolean perpendicular = renderLevel == 2;
        if (perpendicular) {
            depth0 = volume.getPixelDepth();
        }

        boolean completed = true;

        try {
            int height = image.getHeight();

            float depth = depth0;
            if (perpendicular) {
                depth = volume.getPixelDepth();
            }
            int range = (int) (depth / volume.getPixelDepth());
            short[] targetBuffer = null;
            short[] tempBuffer = null;

            int[] targetColorBuffer = null;
            int[] tempColorBuffer = null;

            if (algorithm != ALGORITHM_DVR) {
                targetBuffer = (short[]) image.getSource().getBuffer();
                // With range above 1, tasks accumulate into a separate buffer, so the image keeps
                // its old pixels until a completed result is copied over. With range 1 or less,
                // tasks write straight into the image buffer.
                if ((range > 1) && ((tempOutBuffer == null) || (tempOutBuffer.length != targetBuffer.length))) {
                    tempOutBuffer = targetBuffer.clone();
                }

                tempBuffer = ((range > 1) ? tempOutBuffer : targetBuffer);

                // MPR over more than one slice sums into floats, which are rounded into the image
                // after all tasks finish.
                if ((algorithm == ALGORITHM_MPR) && (range > 1) && (tempOutBufferFloat == null || tempOutBufferFloat.length != targetBuffer.length)) {
                    tempOutBufferFloat = new float[image.getWidth() * image.getHeight()];
                }

            } else {
                targetColorBuffer = (int[]) image.getSource().getBuffer();
                if ((range > 1) && ((tempOutBufferColor == null) || (tempOutBufferColor.length != targetColorBuffer.length))) {
                    tempOutBufferColor = targetColorBuffer.clone();
                }

                tempColorBuffer = ((range > 1) ? tempOutBufferColor : targetColorBuffer);
            }

            // Resets whichever buffer the tasks will write into, with the start value chosen by
            // algorithm and range.
            short backgr = volume.getZeroValue();
            if ((algorithm == ALGORITHM_MIP) && (range > 1)) {
                for (int w = 0; w < tempBuffer.length; w++) {
                    tempBuffer[w] = backgr;
                }
            } else if ((algorithm == ALGORITHM_MinIP) && (range > 1)) {
                // 32767 marks pixels not yet reached by the minimum projection
                for (int w = 0; w < tempBuffer.length; w++) {
                    tempBuffer[w] = 32767;
                }
            } else if ((algorithm == ALGORITHM_MPR) && (range > 1)) {
                for (int w = 0; w < tempBuffer.length; w++) {
                    tempBuffer[w] = backgr;
                }
                for (int w = 0; w < tempOutBufferFloat.length; w++) {
                    tempOutBufferFloat[w] = backgr;
                }
            } else if ((algorithm == ALGORITHM_DVR)) {
                // DVR always clears its color buffer, whether that is the work buffer or the
                // image's own.
                for (int w = 0; w < tempColorBuffer.length; w++) {
                    tempColorBuffer[w] = 0;
                }

            } else {
                for (int w = 0; w < tempBuffer.length; w++) {
                    tempBuffer[w] = backgr;
                }
            }

            // Read once per call and passed unchanged to every task.
            int resolutionReduction = MprPreferencesData.get().getResolutionReduction();
            int nThreads = partial.length;
            // Rows are split evenly. For example, height 512 with 16 slots gives inc 32, and task
            // t covers rows 32t to 32t+31; the last task also takes the rows left over.
            int inc = height / nThreads;
            // When height is below the slot count, inc is 0. For height 10 with 16 slots, every
            // task but the last gets end row -1, an empty band, and the last covers rows 0 to 9.
            int tempHeight = 0;
            for (int t = 0; t < nThreads; t++) {
                partial[t] = new PartialMprGenerator(viewer.getClientContext(), volume, algorithm, depth, arrayRectPlaneSource, transferFunctionLUT, tempBuffer, tempColorBuffer, tempOutBufferFloat, image.getWidth(), image.getHeight(), tempHeight, t == nThreads - 1 ? height - 1 : tempHeight + inc - 1, resolutionReduction, renderLevel);
                partial[t].execute();
                tempHeight += inc;
            }

            try {
                for (int t = 0; t < nThreads; t++) {
                    // Waits on every task, so none is still writing into the shared buffers when
                    // a later call resets them; a task that is missing or returned false fails
                    // the call.
                    if ((partial[t] == null) || !partial[t].get()) {
                        completed = false;
                    }
                }

                if (completed) {
                    if (range > 1) {
                        if (algorithm == ALGORITHM_MPR) {
                            int g = tempOutBufferFloat.length;
                            for (int w = 0; w < g; w++) {
                                // Rounds to the nearest integer, so 12.6 becomes 13.
                                targetBuffer[w] = (short) Math.round(tempOutBufferFloat[w]);
                            }
                        } else if (algorithm == ALGORITHM_MinIP) {
                            int g = tempBuffer.length;
                            for (int w = 0; w < g; w++) {
                                short t = tempOutBuffer[w];
                                // Pixels still at 32767 were never lowered by any task and fall
                                // back to the volume's zero value.
                                targetBuffer[w] = (t == 32767) ? backgr : t;
                            }
                        } else if (algorithm != ALGORITHM_DVR) {
                            // MIP with range above 1 takes its maxima straight from the work
                            // buffer.
                            System.arraycopy(tempOutBuffer, 0, targetBuffer, 0, targetBuffer.length);
                        } else {
                            System.arraycopy(tempOutBufferColor, 0, targetColorBuffer, 0, targetColorBuffer.length);
                        }
                    }
                    image.refresh(renderLevel);
                }

                return completed;
            } catch (Exception ex) {
                // An exception while waiting or copying makes the call return false without
                // refreshing the image.
                completed = false;
            }

        } catch (Exception ex) {
            completed = false;
            // Failures before or while starting the tasks are printed and also return false.
            ex.printStackTrace();
        }

        return completed;
    }

    public SliceVolume getVolume() {
        return volume;
    }

    /**
     * Stops the running tasks, interrupts this thread and drops the viewer. A later generate call
     * then fails at viewer.getClientContext, and the outer catch makes it return false.
     */
    public void dispose() {
        cancelPrevious();
        interrupt();
        viewer = null;
    }
}
