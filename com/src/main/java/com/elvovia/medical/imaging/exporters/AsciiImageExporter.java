/*
 * Writes the raw pixel values of each exported image into a text file, one line per image row,
 * with values separated by single spaces and each row ended by CRLF. The base class calls
 * exportImage once per image with an index, and the index is zero-padded to three digits after the
 * prefix to form the file name: prefix "img" and index 7 give img007.txt. Only short[] pixel
 * buffers are written; any other buffer type leaves an empty file.
 */
package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.io.File;
import java.io.FileWriter;

/**
 * Exports raw pixel values of images into text files
 * 
 */
public class AsciiImageExporter extends AbstractImageExporter {
    private static final long serialVersionUID = 200818549491689492L;
    public static final String NAME = "Imaging.Images.ExportAscii";

    public AsciiImageExporter(NoahContext userContext) throws NoahException {
        super(userContext, NAME, "Elvovia");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    @Override
    protected void exportImage(JImagingViewer viewerPanel, ImageModel image, File exportDir, int imageIndex,
            ProgressReporter execCtx) throws NoahException {
        // %03d pads to at least three digits but never truncates, so index 1000 gives img1000.txt.
        String fileName = getImageNamePrefix() + String.format("%03d", imageIndex) + ".txt";
        File file = new File(exportDir, fileName);
        FileWriter textFile = null;
        try {
            textFile = new FileWriter(file);
            ImageAttributes attributes = image.getAttributes();
            int w = attributes.getWidth();
            int h = attributes.getHeight();
            Object buffer = image.getSource().getBuffer();
            if (buffer instanceof short[]) {
                short[] data = (short[]) buffer;
                // index walks the flat buffer row by row, so pixel (x, y) is data[y * w + x]; for
                // w = 3, pixel (1, 2) is data[7].
                int index = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++, index++) {
                        textFile.write(String.valueOf(data[index]));
                        // The separator goes only between values, so no line ends with a trailing
                        // space.
                        if (x < w - 1) {
                            textFile.write((int) ' ');
                        }
                    }
                    textFile.write("\r\n");
                }
            }
            // Closing inside the try turns a failed flush into a NoahException; the close in
            // finally is then a second close whose errors are ignored.
            textFile.close();
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        } finally {
            if (textFile != null) {
                try {
                    textFile.close();
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    protected boolean usesAnnotations() {
        // False keeps the annotations checkbox out of the parameter view, because raw pixel values
        // ignore any rendering.
        return false;
    }
}
