/*
 * Exports the examinations selected in a view, with the export mode chosen by the triggering
 * sub-action. In "Folder" mode, or when there is no sub-action, the user picks a directory on the
 * Swing thread. In "CdDvd" mode a fresh "export" folder under the temp folder is filled and then
 * burned to disc. In "Send" mode the work is handed to `DicomSender`. The two file modes share
 * `createDirectoryStructure`, which writes one .dcm file per image into nested folders named by
 * patient, examination and series UID, and reports status and percentage progress.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.server.ImageDownloadServlet;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.action.DefaultSubAction;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class ExportDicomButton extends DefaultClientJobButton implements SubActionModel {
    private static final long serialVersionUID = -4660233692140185326L;

    public String getName() {
        StringDictionary dict = StringDictionary.getInstance();
        return dict.getString("Label.pts.cdburn.name");
    }

    public void run(ClientJobExecutionContext execCtx) throws NoahException {
        NoahContext context = execCtx.getNoahContext();
        InfoView view = execCtx.getViewContext();
        // An empty selection ends the job before any dialog is shown or any folder is touched.
        ArrayList<PtsExamination> selectedExams = PtsClientTools.getSelectedExams(context, view);
        if(selectedExams.isEmpty())
            return;

        // determine export mode
        SubActionModel.SubAction action = execCtx.getTrigger().getSubAction();
        String actionVal = null;
        if(action != null) {
            // The value is one of the strings set in `getSubActions`, and the branches below
            // compare against those same literals.
            actionVal = (String)action.getValue();
        }

        try{
            // A missing sub-action value falls back to folder export.
            if((actionVal == null) || actionVal.equals("Folder")) {
                BurnDestinationChooser dialog = new BurnDestinationChooser(execCtx);
                // `invokeAndWait` blocks this job thread until the chooser has run, so
                // `getSelectedDirectory` reads the value the chooser stored; a null result means
                // no directory, and nothing is exported.
                SwingUtilities.invokeAndWait(dialog);
                File destination = dialog.getSelectedDirectory();
                if(destination == null)
                    return;

                exportTo(execCtx, selectedExams, destination, false);
            } else if(actionVal.equals("CdDvd")) {
                File tmpFolder = EntitiesSetup.getTempFolder();
                File exportFolder = new File(tmpFolder, "export");
                // The export folder is deleted and recreated first, so files from an earlier
                // export are not burned along with the current selection.
                FileTools.deleteTree(exportFolder);
                FileTools.ensureFolderExists(exportFolder);

                exportTo(execCtx, selectedExams, exportFolder, true);
            } else if(actionVal.equals("Send")) {
                // send to a DICOM modality
                (new DicomSender()).send(context, view);
            }
        } catch(Exception e) {
            // Exceptions from any mode, including an interrupted `invokeAndWait`, are passed to
            // the context's handler instead of being rethrown.
            context.handleException(e);
        }
    }

    private void exportTo(ClientJobExecutionContext execCtx, ArrayList<PtsExamination> selectedExams, File destination, boolean burn)
        throws NoahException
    {
        NoahContext context = execCtx.getNoahContext();

        try {
            createDirectoryStructure(execCtx, destination, selectedExams);
            if(burn) {
                ArrayList<File> inputFileList = new ArrayList<File>();
                // The destination folder itself is the only burn input, so the disc holds exactly
                // the patient/examination/series tree built just before.
                inputFileList.add(destination);
                NeroBurner burner = new NeroBurner(execCtx, "Elvovia", inputFileList, "ElvoviaView");
                burner.burn();
            }
        } catch(Exception e) {
            context.handleException(e);
        }
    }

    /**
     * Create the destination folder structure holding the exported DICOM files
     */
    private void createDirectoryStructure(ClientJobExecutionContext execCtx, File destination, ArrayList<PtsExamination> selectedExams)
            throws IOException, Exception, NoahException
    {
        StringDictionary dict = StringDictionary.getInstance();
        String msg = dict.getString("Label.pts.cdburn.exporting");
        NoahContext context = execCtx.getNoahContext();

        FileTools.ensureFolderExists(destination);

        // Progress is counted per examination, not per image, so an examination with many images
        // advances the bar by the same step as one with a single image.
        int sz = selectedExams.size();
        for(int i=0; i<sz; i++) {
            execCtx.reportStatusMessage(msg + " " + (i+1) + "/" + sz);
            // Every selected examination must be a `PtsImagingExamination`, or this cast throws
            // and the export stops at that examination.
            PtsImagingExamination exam = (PtsImagingExamination)selectedExams.get(i);
            String pUid = String.valueOf(exam.getPatient(context).getUID());
            String eUid = String.valueOf(exam.getUID());

            // loop through series
            PtsMedicalImageSeries series;
            EntityFindSet seriesSet = exam.getImageSeries(context).getEntities(context, 10);
            // Find sets are indexed from 1 to `getSize()` inclusive, which is why both inner loops
            // start at 1.
            for(int sIdx=1;sIdx<=seriesSet.getSize();sIdx++) {
                series = (PtsMedicalImageSeries)seriesSet.getEntityAt(context, sIdx);

                // create destination series folder
                String sUid = String.valueOf(series.getUID());
                // For a patient UID 7, examination UID 12 and series UID 3, the images go into
                // destination/7/12/3, and an image with UID 45 becomes destination/7/12/3/45.dcm.
                File seriesFolder = new File(destination, pUid+"/"+eUid+"/"+sUid);
                FileTools.ensureFolderExists(seriesFolder);

                // loop through series images
                EntityFindSet imageSet = series.getSeriesImages(context).getEntities(context, 15);
                for(int imgIdx=1; imgIdx<=imageSet.getSize(); imgIdx++) {
                    PtsMedicalImage image = (PtsMedicalImage)imageSet.getEntityAt(context, imgIdx);
                    // An image without an external path is treated as gzip-compressed. It is
                    // inflated into the .dcm file; otherwise the downloaded file is moved as is, or
                    // copied when it cannot be moved (for example to another volume).
                    boolean compressed = (image.getExternalImagePath() == null);

                    // determine destination file name
                    String impUid = String.valueOf(image.getUID());
                    File destFile = new File(seriesFolder, impUid+".dcm");

                    // copy from image server to destination file.
                    File imageFile = (File)(ImageDownloadServlet.downloadImageFile(context, image.getUID(), 1.f, null)[1]);
                    // Because of short-circuit evaluation, `renameTo` is tried only for
                    // uncompressed images; a successful rename skips the copy and leaves nothing
                    // behind to delete.
                    if(compressed || !imageFile.renameTo(destFile)) {
                        InputStream srcStream = new FileInputStream(imageFile);
                        FileOutputStream destStream = null;
                        try {
                            if(compressed)
                                srcStream = new GZIPInputStream(srcStream, 65536);
                            destStream = new FileOutputStream(destFile);
                            byte[] buffer = new byte[16384];
                            int len;
                            // Copying goes through a 16 KiB buffer until `read` returns -1 at end
                            // of stream.
                            while ((len = srcStream.read(buffer)) > 0) {
                                destStream.write(buffer, 0, len);
                            }
                        } finally {
                            try {
                                srcStream.close();
                                if(destStream != null)
                                    destStream.close();
                            } finally {
                                // The downloaded file is deleted once its contents are written to the
                                // destination, or the write has failed.
                                imageFile.delete();
                            }
                        }
                    }
                }
            }

            // Integer arithmetic truncates: with 3 examinations the reported values are 33, 66 and
            // then 100.
            int pctComplete = (i+1)*100/sz;
            execCtx.reportPercentComplete(pctComplete);
        }
        // A final 100 is reported even when the loop's last value already was 100, and also when
        // the selection is empty and the loop never runs.
        execCtx.reportPercentComplete(100.f);
    }

    public ArrayList<SubAction> getSubActions(NoahContext context, InfoView view)
        throws NoahException
    {
        NoahException exception = null;
        StringDictionary dict = StringDictionary.getInstance();
        ArrayList<SubAction> actions = new ArrayList<SubAction>();
        // The disc option is offered only on Windows, while the folder and send options are always
        // listed, in that order, after it.
        if(SystemTools.onWindows()) {
            actions.add(new DefaultSubAction(dict.getString("Label.DicomTo.CdDvd"), new String("CdDvd")));
        }
        actions.add(new DefaultSubAction(dict.getString("Label.DicomTo.FileFolder"), new String("Folder")));
        actions.add(new DefaultSubAction(dict.getString("Label.DicomTo.DicomSend"), new String("Send")));

        return actions;
    }

    protected ArrayList<File> getInputFileList(boolean includeDicomFiles) {
        ArrayList<File> inputFileList = new ArrayList<File>();
        inputFileList.add(FileTools.getUserDirFileSpec("jre"));
        inputFileList.add(FileTools.getUserDirFileSpec("lib"));
        if(includeDicomFiles)
            inputFileList.add(FileTools.getUserDirFileSpec("exams"));
        inputFileList.add(FileTools.getUserDirFileSpec("PtsViewer.exe"));
        inputFileList.add(FileTools.getUserDirFileSpec("PtsViewer.ico"));

        return inputFileList;
    }

    public void refreshViews(ClientJobExecutionContext execCtx) {
    }

    public void refreshElementStatus(ActionElement actionElement, InfoView view) {
        ClientSpecRepository clientSpecSource = ClientSpecRepository.getInstance();
        // In viewer mode the export button is disabled.
        boolean disableAction = clientSpecSource.isViewer();
        actionElement.setEnabled(!disableAction);
    }

    /**
     * Runs on the Swing thread through `invokeAndWait`, storing the chosen directory in a field
     * that the job thread reads afterwards.
     */
    static class BurnDestinationChooser implements Runnable {
        ClientJobExecutionContext execCtx;

        File selectedDirectory;

        BurnDestinationChooser(ClientJobExecutionContext execCtx) {
            this.execCtx = execCtx;
            // The field stays null until `run` has stored a result, and `ExportDicomButton.run`
            // treats null as no destination.
            this.selectedDirectory = null;
        }

        public void run() {
            StringDictionary dict = StringDictionary.getInstance();
            InfoView view = execCtx.getViewContext();
            String title = dict.getString("Dialog.SelectBurnDestination.title");
            File initialDirectory=null;
            boolean acceptAll=false;
            int selectionMode=JFileChooser.DIRECTORIES_ONLY;
            // The chooser starts without an initial directory, with `acceptAll` false, and allows
            // directories only.
            selectedDirectory = view.getViewContainer().getClientFrame().
                    chooseDirectory(title, initialDirectory, acceptAll, selectionMode);
        }

        public File getSelectedDirectory() {
            return selectedDirectory;
        }
    }

}
