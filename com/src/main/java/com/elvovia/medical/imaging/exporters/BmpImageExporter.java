/*
 * Renders each exported image into a BMP file named from the prefix and the zero-padded image
 * index, for example img012.bmp. Annotations are drawn only when includeAnnotations is set.
 * exportImage works on a clone that it owns and disposes in finally, so the model passed in is not
 * disposed here. Failures go to the client context's handleException and are not rethrown from
 * this method.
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

/**
 * Exports images into BMP format
 * 
 */
public class BmpImageExporter extends AbstractImageExporter {
    private static final long serialVersionUID = 200818549491689492L;
    public static final String NAME = "Imaging.Images.ExportBmp";

    public BmpImageExporter(NoahContext userContext) throws NoahException {
        super(userContext, NAME, "Elvovia");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    @Override
    protected void exportImage(JImagingViewer viewerPanel, ImageModel imageModel, File exportDir, int imageIndex,
            ProgressReporter execCtx) throws NoahException {
        String fileName = getImageNamePrefix() + String.format("%03d", imageIndex) + ".bmp";
        File file = new File(exportDir, fileName);
        NoahContext noahContext = viewerPanel.getClientContext();
        DicomImageModel image = null;
        try {
            // The clone is the only model rendered and disposed here, leaving the caller's model
            // for the caller to dispose.
            image = (DicomImageModel) imageModel.clone(imageModel.getInstanceUID(), imageModel.getNumber(), false, false);
            image.setSeries(imageModel.getSeries());
            BufferedImage bufferedImage = getAnnotatedImage(image);
            ImageIO.write(bufferedImage, "bmp", file);
            // The file is already written, so flushing frees the image's cached resources before
            // the next image is rendered.
            bufferedImage.flush();
        } catch (Exception e) {
            noahContext.handleException(e);
        } finally {
            if (image != null) {
                image.dispose();
            }
        }

    }
}
