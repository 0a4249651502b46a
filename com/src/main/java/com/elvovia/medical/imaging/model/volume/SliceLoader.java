/*
 * Background worker that copies source images iStart to iEnd inclusive into the matching rows of
 * the shared sub-slice volume. Each image is shifted by its rounded tilt so the slices line up.
 * Pixels that would come from outside the source buffer are filled with the volume's zero value.
 * Each image's pixel buffer is loaded when needed and released after copying. Tilts on the
 * OriginalSlice entries must already be computed when the worker runs.
 */
package com.elvovia.medical.imaging.model.volume;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.noah.client.rich.task.ProgressReporter;

import java.util.ArrayList;

import javax.swing.SwingWorker;

public class SliceLoader extends SwingWorker<Boolean, Object> {

    SliceVolume volume;
    ImageSeries originalStack;
    ArrayList<OriginalSlice> originalSlices;
    int iStart, iEnd;
    ProgressReporter progressReporter;


    public SliceLoader(SliceVolume volume,
                       ImageSeries originalStack,
                       ArrayList<OriginalSlice> originalSlices,
                       int iStart, int iEnd,
                       ProgressReporter progressReporter) {
        this.volume = volume;
        this.originalStack = originalStack;
        this.originalSlices = originalSlices;
        this.iStart = iStart;
        this.iEnd = iEnd;

        this.progressReporter = progressReporter;

    }

    @Override
    protected Boolean doInBackground() throws Exception {


        int n = originalSlices.size();

        int progressInc = 8;

        // Each report adds 8 slices' share of the whole stack, 25 percent when n = 32, and is sent
        // on slice indices divisible by 8.
        float progMade = progressInc * 100f / n;


        short[][] slices = volume.volumeSubSlices;
        int h = volume.imageHeight;
        int w = volume.imageWidth;
        int size = w * h;
        short zeroValue = volume.zeroValue;


        for (int i = iStart; i <= iEnd; i++) {

            if (i % progressInc == 0) {
                progressReporter.reportPercentCompleteDelta(progMade);
            }

            OriginalSlice os = originalSlices.get(i);
            DicomImageModel provider = os.image;


            // A load is forced only when the buffer is not already present, and the buffer is cast
            // to 16-bit pixels.
            short pixels[] = (short[]) provider.getSource().getBuffer(
                    !provider.isBufferLoaded());


            int srcidx;
            int dstidx = 0;

            double dx = os.tiltDx;
            double dy = os.tiltDy;

            // This rounds half away from zero: dx = 2.5 gives 3 and dx = -2.6 gives -3.
            int shift_plane_x = (int) (dx + Math.signum(dx) * 0.5);
            int shift_plane_y = (int) (dy + Math.signum(dy) * 0.5);

            // The two shifts combine into one linear offset into the source buffer, which is
            // applied to every destination index.
            srcidx = shift_plane_x + shift_plane_y * w;


            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int tmpidx = dstidx + srcidx;
                    // Offsets that land before the start or past the end of the buffer produce
                    // zeroValue.
                    if (tmpidx < 0 || tmpidx >= size) {
                        slices[i][dstidx] = zeroValue;
                    } else {
                        slices[i][dstidx] = pixels[tmpidx];
                    }
                    dstidx++;
                }
            }
            // The source buffer can be released here because its pixels now live in the volume
            // row.
            provider.disposeBuffer(false);
        }

        originalStack = null;
        return null;

    }
}
