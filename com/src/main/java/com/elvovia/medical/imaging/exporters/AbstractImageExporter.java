package com.elvovia.medical.imaging.exporters;

import com.elvovia.medical.imaging.AbstractImageHandler;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.SwingUtilities;

/**
 * Base for the image exporters. run() gets a target directory (if requiresExportDirectory), walks
 * the viewer's content selection and calls exportImage for each image; series entries are expanded
 * by exportImageSeries.
 */
public abstract class AbstractImageExporter extends AbstractImageHandler implements ImageExporter {
    private static final long serialVersionUID = -2988768747135210123L;
    /**
     * Remembered export folder for each concrete exporter class, keyed by class name. It is
     * static, so all instances of the same exporter class share it.
     */
    static HashMap<String, File> defaultExportFolder = new HashMap<String, File>();
    boolean includeAnnotations;
    File exportDirectory;
    String imageNamePrefix = "img";
    /**
     * Series folders used by the current run, so that two series with the same description get
     * separate folders.
     */
    transient HashSet<File> seriesFolders;

    protected static File getDefaultExportFolder(AbstractImageExporter exporter) {
        return defaultExportFolder.get(exporter.getClass().getName());
    }

    protected static void setDefaultExportFolder(AbstractImageExporter exporter, File file) {
        defaultExportFolder.put(exporter.getClass().getName(), file);
    }

    public AbstractImageExporter(NoahContext userContext, String name, String dictionaryName) throws NoahException {
        super(userContext, name, dictionaryName);
    }

    /**
     * Defines parameters of this exporter.
     * 
     * @param entityName
     *            the name of the entity (property name) in a context
     */
    @Override
    protected void defineParameters(String entityName) {
        // The grid is fixed at three rows by one column: author in row 1, prefix in row 2,
        // annotations flag in row 3. The size stays the same even when a field below is skipped.
        setParameterViewGrid(3, 1);
        Class clazz = getClass();

        // Create exporter author
        StringFieldSpec author = new StringFieldSpec(entityName, clazz, "author");
        author.setWidth(60);
        defineParameterView(author, 1, 1);

        // If exporter type has image name prefix define it
        if (requiresExportDirectory()) {
            // The prefix is offered only to directory-based exporters, because only they build
            // file names from it.
            StringFieldSpec imgPrefix = new StringFieldSpec(entityName, clazz, "imageNamePrefix");
            imgPrefix.setWidth(30);
            imgPrefix.setTextConverter(null);
            defineParameterView(imgPrefix, 2, 1);
        }

        // If exporter uses annotations define it
        if (usesAnnotations()) {
            BooleanFieldSpec includeAnnotations = new BooleanFieldSpec(entityName, clazz, "includeAnnotations");
            defineParameterView(includeAnnotations, 3, 1);
        }

    }

    /**
     * Starts exporting of the selected images in special thread
     * 
     * @param viewer
     */
    @Override
    public void exportImages(final JImagingViewer viewer) {
        // Posted to the event thread; the export itself runs as a job through runJob, and
        // isBackgroundJob returns true.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                viewer.runJob(viewer, AbstractImageExporter.this);
            }
        });
    }

    /**
     * Let user to choose export directory. Selected folder will be returned or null if user cancels the dialog.
     * 
     * @param execCtx
     * @return the selected directory or null
     */
    protected File chooseExportDirectory(ClientJobExecutionContext execCtx) {
        // A directory set through setExportDirectory skips the dialog and is not stored as the
        // remembered default.
        if (exportDirectory != null) {
            return exportDirectory;
        }

        File selectedExportDirectory = null;
        NoahContext noahContext = execCtx.getNoahContext();
        try {
            File defaultFolder = getDefaultExportFolder(this);
            ExportDirectoryChooser chooser = new ExportDirectoryChooser(execCtx, defaultFolder);
            // The dialog must run on the Swing event thread. invokeAndWait blocks this job thread
            // until the user closes it, and it throws if called from the event thread itself.
            SwingUtilities.invokeAndWait(chooser);
            selectedExportDirectory = chooser.getSelectedDirectory();
            if (selectedExportDirectory != null) {
                // Only a real choice becomes the default, so cancelling keeps the previously
                // remembered folder.
                setDefaultExportFolder(this, selectedExportDirectory);
            }
        } catch (Exception e) {
            // A failure is logged and treated like a cancel: null is returned and run() exports
            // nothing.
            noahContext.logException(e);
        }
        return selectedExportDirectory;
    }

    /**
     * Exporters which do not use the export directory concept override this. Default is true.
     * 
     * @return true if exporter uses export directory.
     */
    protected boolean requiresExportDirectory() {
        return true;
    }

    /**
     * By default its true.
     * 
     * @return true if includeAnnotations property correclty implemented in the exporter.
     */
    protected boolean usesAnnotations() {
        return true;
    }

    @Override
    public void run(ClientJobExecutionContext execCtx) throws NoahException {

        final ClientFrame clientFrame = execCtx.getClientFrame();
        final JImagingViewer viewerPanel = (JImagingViewer) execCtx.getTrigger();
        File exportDir = null;
        if (requiresExportDirectory()) {
            exportDir = chooseExportDirectory(execCtx);
            // null means cancelled. The method returns before the try, so cleanUp is not called on
            // this path.
            if (exportDir == null)
                return;
        }
        seriesFolders = new HashSet<File>();
        try {
            ArrayList<ContentSelectionModel.Entry> selection = viewerPanel.getContentSelection().getSelection();
            if (selection.isEmpty()) {
                clientFrame.alert("Label.imaging.exporter.nothingSelected", null);
                return;
            }
            // imageIndex counts only image-level entries. For the selection [image, series, image]
            // the loose images become img001 and img002, and the series gets its own folder
            // numbered from 1.
            int imageIndex = 1;
            int entryIndex = 1;
            String message = StringDictionary.getInstance().getString("Label.imaging.exporter.message");
            int n = selection.size();
            for (ContentSelectionModel.Entry entry : selection) {
                // Status looks like "<message> 2/5: ", counted over all entries, series included.
                execCtx.reportStatusMessage(message + " " + entryIndex + "/" + n + ": ");
                if (entry.isImageLevel()) {
                    DicomImageModel image = (DicomImageModel) entry.getImage(true);
                    exportImage(viewerPanel, image, exportDir, imageIndex, execCtx);
                    // Only static instances are disposed here; other models are left to their
                    // owner.
                    if (image.isStaticInstance()) {
                        image.dispose();
                    }
                    imageIndex++;
                } else {
                    exportImageSeries(execCtx, entry.getImageSeries(), exportDir);
                }
                entryIndex++;
            }
        } finally {
            // cleanUp runs on every exit from the try, including the empty-selection alert and
            // exceptions thrown by exportImage.
            cleanUp();
        }

    }

    protected File getExportFolder(ImageSeries series, File exportDir) throws NoahException {
        String name;
        String desc = series.getDescription();
        if (desc != null) {
            // Slashes, backslashes and hyphens become underscores so the description is a single
            // folder name, e.g. "CT/Head-Neck" -> "CT_Head_Neck". A folder already used in this
            // run gets a numeric suffix, so two series with the same description do not share one.
            name = desc.replace('\\', '_').replace('/', '_').replace('-', '_');
        } else {
            name = "series";
        }
        File file = new File(exportDir, name);
        int suffix = 2;
        while (seriesFolders != null && !seriesFolders.add(file)) {
            file = new File(exportDir, name + "_" + suffix++);
        }
        try {
            FileTools.ensureFolderExists(file);
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        }

        return file;
    }

    /**
     * Exports all images of the series into a sub folder of the given directory.
     */
    protected void exportImageSeries(ClientJobExecutionContext execCtx, ImageSeries series, File dir)
            throws NoahException {

        JImagingViewer viewerPanel = (JImagingViewer) execCtx.getTrigger();

        // Create export directory based on series description.
        File exportDir = getExportFolder(series, dir);

        int n = series.getImageCount();
        // The same 1-based i selects the image and numbers the file. An empty series only creates
        // its folder.
        for (int i = 1; i <= n; i++) {
            execCtx.reportSubProgressMessage(i + "/" + n);
            DicomImageModel image = (DicomImageModel) series.getImageAt(i, true, 0);
            exportImage(viewerPanel, image, exportDir, i, execCtx);
            if (image.isStaticInstance()) {
                image.dispose();
            }
            // Integer percent: with 3 images this reports 33, 66, 100.
            execCtx.reportPercentComplete(i * 100 / n);
        }
    }

    /**
     * Renders the image model, with or without annotations, into a new buffered image.
     */
    protected BufferedImage getAnnotatedImage(ImageModel model) {
        int w = model.getWidth();
        int h = model.getHeight();
        // 16-bit gray sources render into 8-bit gray and everything else into RGB. Annotations
        // drawn onto a gray target are converted to gray.
        int imageType = (model.getSource().getImageType() == BufferedImage.TYPE_USHORT_GRAY) ? BufferedImage.TYPE_BYTE_GRAY
                : BufferedImage.TYPE_INT_RGB;

        BufferedImage bufferedImage = new BufferedImage(w, h, imageType);
        Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        g2d.setClip(0, 0, w, h);
        ImageModelRenderer renderer = null;
        // A rendering exception is passed on to the caller, and the renderer and graphics are
        // disposed on every path.
        try {
            renderer = new ImageModelRenderer();

            renderer.setPaintAnnotations(includeAnnotations);
            renderer.renderImage(null, w, h, null, g2d, model, false, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (renderer != null) {
                renderer.dispose();
            }
            g2d.dispose();
        }

        return bufferedImage;
    }

    /**
     * imageIndex is the 1-based file number. Exporters without a directory can receive a null
     * exportDir and index 0, as the clipboard exporter does.
     */
    protected abstract void exportImage(JImagingViewer viewerPanel, ImageModel image, File exportDir, int imageIndex,
            ProgressReporter execCtx) throws NoahException;

    @Override
    public void refreshViews(ClientJobExecutionContext execCtx) {

    }

    @Override
    public boolean isBackgroundJob() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public void onCancel(ClientJobExecutionContext execCtx) {
    }

    /**
     * @return the imageNamePrefix
     */
    public String getImageNamePrefix() {
        return imageNamePrefix;
    }

    /**
     * @param imageNamePrefix
     *            the imageNamePrefix to set
     */
    public void setImageNamePrefix(String imageNamePrefix) {
        this.imageNamePrefix = imageNamePrefix;
    }

    /**
     * @return the includeAnnotations
     */
    public boolean getIncludeAnnotations() {
        return includeAnnotations;
    }

    /**
     * @param includeAnnotations
     *            the includeAnnotations to set
     */
    public void setIncludeAnnotations(boolean includeAnnotations) {
        this.includeAnnotations = includeAnnotations;
    }

    /**
     * @return the exportDirectory
     */
    public File getExportDirectory() {
        return exportDirectory;
    }

    /**
     * Sets exportDirectory
     * 
     * @param exportDirectory
     *            the exportDirectory to set
     */
    public void setExportDirectory(File exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * Runnable so the dialog can be run through invokeAndWait; selectedDirectory is read back
     * after that call returns and stays null on cancel.
     */
    static class ExportDirectoryChooser implements Runnable {
        ClientJobExecutionContext execCtx;
        File defaultDirectory;
        File selectedDirectory;

        ExportDirectoryChooser(ClientJobExecutionContext execCtx, File defaultDirectory) {
            this.execCtx = execCtx;
            this.defaultDirectory = defaultDirectory;
            selectedDirectory = null;
        }

        @Override
        public void run() {
            StringDictionary dict = StringDictionary.getInstance();
            selectedDirectory = execCtx.getClientFrame().chooseDirectory(dict.getString("Dialog.SelectImageExportDirectory.title"),
                    defaultDirectory, false, 1);
        }

        public File getSelectedDirectory() {
            return selectedDirectory;
        }
    }
}
