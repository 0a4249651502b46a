/*
 * Renders each image together with its annotations and saves it as a JPEG named prefix plus a
 * zero-padded index, e.g. prefix img and index 7 give img007.jpg, while index 1234 gives
 * img1234.jpg. Rendering works on a clone of the model, which is disposed in every case.
 */
package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class JpegImageExporter extends AbstractImageExporter {

    private static final long serialVersionUID = 200818549491689492L;

    public static final String NAME = "Imaging.Images.ExportJpeg";

    public JpegImageExporter(NoahContext clientContext) throws NoahException {
        super(clientContext, NAME, "Elvovia");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    @Override
    public void exportImage(JImagingViewer imagingViewer, ImageModel imageModel, File exportFolder, int imageIndex, ProgressReporter progressReporter) throws NoahException {

        // determine the file name
        String fileName = getImageNamePrefix() + String.format("%03d", imageIndex) + ".jpg";
        File imageFile = new File(exportFolder, fileName);
        NoahContext clientContext = imagingViewer.getClientContext();
        DicomImageModel imageClone = null;
        try {

            // prepare image clone
            imageClone = (DicomImageModel) imageModel.clone(imageModel.getInstanceUID(), imageModel.getNumber(), false, false);
            // The clone is given the original's series explicitly before rendering.
            imageClone.setSeries(imageModel.getSeries());

            // write the image
            BufferedImage renderedImage = getAnnotatedImage(imageClone);
            ImageIO.write(renderedImage, "jpeg", imageFile);
            // Frees the rendered image's resources once the file is written.
            renderedImage.flush();

        } catch (Exception ex) {
            // Failures go to the client context's handler and are not thrown to the caller, so
            // this method returns normally.
            clientContext.handleException(ex);
        } finally {
            if (imageClone != null) {
                // Runs after success and failure alike; the clone is null only if cloning itself
                // failed.
                imageClone.dispose();
            }
        }

    }

}
