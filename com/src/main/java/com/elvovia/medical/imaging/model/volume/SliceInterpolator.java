/*
 * Background worker that resamples the shared sub-slice volume for the image rows from yStart to
 * yEnd inclusive. It calls the fitter once per pixel, passing that pixel's linear index into every
 * slice.
 */
package com.elvovia.medical.imaging.model.volume;

import com.elvovia.noah.client.rich.task.ProgressReporter;

import javax.swing.SwingWorker;

public class SliceInterpolator extends SwingWorker<Boolean, Object> {
    int number;
    SliceVolume volume;
    InterSliceFitter fitter;
    int yStart, yEnd;
    ProgressReporter progressReporter;


    public SliceInterpolator(int number, SliceVolume volume,
                             InterSliceFitter fitter, int yStart, int yEnd,
                             ProgressReporter progressReporter) {
        this.number = number;
        this.volume = volume;
        this.fitter = fitter;
        this.yStart = yStart;
        this.yEnd = yEnd;
        this.progressReporter = progressReporter;
    }

    protected Boolean doInBackground() throws Exception {

        int w = volume.imageWidth;
        int h = volume.imageHeight;
        short zeroValue = volume.zeroValue;
        short[][] slices = volume.volumeSubSlices;
        int zCount = slices.length;
        int progressInc = 8;
        // Each report adds the share of 8 rows out of the full image height, 1.5625 percent for h
        // = 512, and is sent on rows divisible by 8.
        float progMade = progressInc * 100f / h;


        try {
            // Starts at the index of the first pixel of row yStart and then runs continuously
            // through each row of the band.
            int idx = yStart * w;
            for (int y = yStart; y <= yEnd; y++) {

                if (y % progressInc == 0) {
                    progressReporter.reportPercentCompleteDelta(progMade);
                }


                for (int x = 0; x < w; x++) {
                    fitter.interpolateSlices(slices, zCount, idx, zeroValue);
                    idx++;
                }

            }


        } catch (Exception exc) {
            // The exception is rethrown after printing so the failure surfaces to whoever inspects
            // the worker's result.
            exc.printStackTrace();
            throw exc;
        }

        return true;
    }

}
