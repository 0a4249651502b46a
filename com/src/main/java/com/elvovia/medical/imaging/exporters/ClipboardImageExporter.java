/*
 * Puts a rendered image onto the system clipboard instead of into files, so no export directory is
 * chosen and no image-name prefix field is shown. Image-level selections come through the base
 * class's exportImage call, while a series-level selection is reduced to that series's current
 * image. Each exportImage call replaces the clipboard contents, so when several entries are
 * selected only the last one remains. ImageSelection wraps the rendered image as a Transferable
 * that offers only the image flavor.
 */
package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Writes images to the systems clipboard.
 * 
 */
public class ClipboardImageExporter extends AbstractImageExporter {
    private static final long serialVersionUID = 200818549491689492L;
    public static final String NAME = "Imaging.Images.ExportClipboard";

    public ClipboardImageExporter(NoahContext userContext) throws NoahException {
        super(userContext, NAME, "Elvovia");
    }

    @Override
    public EntityBase getEntityBase(NoahContext clientContext) throws NoahException {
        return EntitiesSetup.getPtsBase(clientContext);
    }

    /**
     * With false, run skips chooseExportDirectory and passes a null directory, and
     * defineParameters leaves out the image name prefix field.
     */
    @Override
    protected boolean requiresExportDirectory() {
        // Because clipboard is not file based we do not show Directory chooser dialog.
        return false;
    }

    /**
     * Only the current image of the series is exported
     */
    @Override
    protected void exportImageSeries(ClientJobExecutionContext execCtx, ImageSeries series, File exportDir)
            throws NoahException {
        // The null directory and index 0 are passed only to satisfy the signature; exportImage
        // here uses neither.
        exportImage((JImagingViewer) execCtx.getTrigger(), series.getCurrentImage(0), null, 0, execCtx);
    }

    @Override
    protected void exportImage(JImagingViewer viewerPanel, ImageModel imageModel, File exportDir, int imageIndex,
            ProgressReporter execCtx) throws NoahException {
        NoahContext noahContext = viewerPanel.getClientContext();
        DicomImageModel image = null;
        try {
            // The clone belongs to this method and is disposed in finally, so the caller's model
            // stays intact.
            image = (DicomImageModel) imageModel.clone(imageModel.getInstanceUID(), imageModel.getNumber(), false, false);
            image.setSeries(imageModel.getSeries());
            BufferedImage bufferedImage = getAnnotatedImage(image);
            // Write image to the clipboard
            ImageSelection imgSel = new ImageSelection(bufferedImage);
            // A null owner means no callback is made when other content later replaces this image
            // on the clipboard.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
            bufferedImage.flush();
        } catch (Exception e) {
            // Errors are handed to the client context and are not thrown back into the run loop.
            noahContext.handleException(e);
        } finally {
            if (image != null) {
                image.dispose();
            }
        }
    }

    // This class is used to hold an image while on the clipboard.
    public static class ImageSelection implements Transferable {
        /**
         * Kept until the clipboard drops this selection, so the rendered image stays reachable for
         * as long as it is on the clipboard.
         */
        private Image image;

        public ImageSelection(Image image) {
            this.image = image;
        }

        // Returns supported flavors
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        // Returns true if flavor is supported
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        // Returns image
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // Any flavor other than imageFlavor is refused, matching the single flavor advertised
            // above.
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }

}
