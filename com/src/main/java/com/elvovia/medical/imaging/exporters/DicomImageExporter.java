/*
 * Writes each exported image as a .dcm file named from the prefix and a three-digit index. The
 * overridden hook builds the file name and deletes any existing file. The public exportImage then
 * asks ImageStreamServlet.copyImage to copy the stored image entity into that file, and only when
 * that returns false does it write the DicomImageModel itself through a 65535-byte buffered
 * stream. Every failure becomes a NoahException, and run does not catch it, so it ends the whole
 * export.
 */
package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Exports images into DICOM format
 * 
 */
public class DicomImageExporter extends AbstractImageExporter {
    private static final long serialVersionUID = 200818549491689492L;
    public static final String NAME = "Imaging.Images.ExportDicom";

    public DicomImageExporter(NoahContext userContext) throws NoahException {
        super(userContext, NAME, "Elvovia");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    public void exportImage(NoahContext noahContext, ImageModel imageModel, File file, ProgressReporter execCtx) throws NoahException {
        FileOutputStream fos = null;
        try {
            boolean copied = ImageStreamServlet.copyImage(noahContext, imageModel.getImageEntityUID(), file);
            // False from copyImage means nothing was copied, so the file is produced from the
            // in-memory model.
            if (!copied) {
                fos = new FileOutputStream(file);

                BufferedOutputStream bos = new BufferedOutputStream(fos, 65535);
                // The cast requires a DicomImageModel; any other model type fails here, and the
                // failure is converted to a NoahException.
                DicomImageModel image = (DicomImageModel) imageModel;
                image.write(bos, execCtx);
                // Closing the buffered stream flushes its bytes into fos; fos is closed again in
                // finally, and an error there is also converted.
                bos.close();
            }
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    throw NoahException.toNoahException(e);
                }
            }
        }
    }

    @Override
    protected void exportImage(JImagingViewer viewerPanel, ImageModel image, File exportDir, int imageIndex,
            ProgressReporter execCtx) throws NoahException {

        NoahContext noahContext = viewerPanel.getClientContext();
        String fileName = getImageNamePrefix() + String.format("%03d", imageIndex) + ".dcm";
        File file = new File(exportDir, fileName);

        // The old file is removed first so neither path starts from stale content; the result of
        // delete is not checked.
        if (file.exists())
            file.delete();

        // Copy the original DICOM file if possible, otherwise write the image model
        exportImage(noahContext, image, file, execCtx);
    }
}
