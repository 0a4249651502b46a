/*
 * Collects image series and single images picked in the viewer and writes them to the server as a
 * client job button. Callers fill two lists through the add methods, and then run calls save. save
 * makes a temp folder, saves whole series first and then the loose images, and alerts when nothing
 * was saved. For each series whose entity is not yet persistent, the series entity is stored and
 * its images are created as new image records, with the DICOM data and attribute files passed
 * through the temp folder to the upload servlet. Series that are already persistent only get their
 * image attributes uploaded.
 */
package com.elvovia.medical.imaging.model;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * A <code>ImageSaver</code> allows a list of images and series to persist
 * anywhere.
 */
public class ImageSaver extends DefaultClientJobButton {

    private static final long serialVersionUID = 4124659939099660990L;

    /*-------- members --------*/

    ArrayList<ImageSeries> seriesToSave = new ArrayList<ImageSeries>(10);
    /**
     * Single images queued by addImage or addSelection, saved after every whole series in the list
     * above; each image is saved through its own series in saveImages.
     */
    ArrayList<ImageModel> imagesToSave = new ArrayList<ImageModel>(10);

    /*-------- methods --------*/

    public void addSeries( ImageSeries Series ) {
        seriesToSave.add(Series);
    }

    public void addImage(ImageModel Image) {
        imagesToSave.add(Image);
    }

    /**
     * Sorts each selection entry into the series list or the image list by its level; an entry
     * that is neither series-level nor image-level is ignored.
     */
    public void addSelection(ContentSelectionModel Selection) {
        for (ContentSelectionModel.Entry each : Selection.getSelection()) {
            if (each.isSeriesLevel())
                addSeries(each.getImageSeries());
            else if (each.isImageLevel())
                addImage(each.getImage(false));
        }
    }

    /**
     * Series are saved before loose images, and the two counts are summed, so the alert only shows
     * when both are zero. A failure to create the temp folder is passed to the context's handler,
     * and saving still goes on.
     */
    public void save( NoahContext ctx, ClientFrame frame, ProgressReporter progress ) throws NoahException {
        // Create temporary folder:
        File tempfolder = new File(EntitiesSetup.getTempFolder(),"save");
        try {
            FileTools.ensureFolderExists(tempfolder);
        }
        catch ( Exception e ) {
            ctx.handleException(e);
        }
        
        // Save series:
        int count = 0;
        count+=saveSeries(ctx,frame,progress,tempfolder);
        // Save other images:
        count+=saveImages(ctx,frame,progress,tempfolder);

        // When nothing was saved, stop now
        if (count==0)
            frame.alert("Messages.Notify.NothingToSave",null);
    }

    /**
     * Saves each queued image whose series allows saving and returns how many were saved. Progress
     * is reported as i*100/size before each image, so four images give 0, 25, 50 and 75, and then
     * 100 at the end.
     */
    protected int saveImages( NoahContext ctx, ClientFrame frame, ProgressReporter progress, File tempfolder ) throws NoahException {
        StringDictionary dict = StringDictionary.getInstance();
        if (progress!=null) {
            progress.reportStatusMessage(dict.getString("Messages.Notify.SavingImages"));
            progress.reportPercentComplete(0);
        }
        int saved = 0;
        for (int i=0, size=imagesToSave.size(); i<size; i++) {
            if (progress!=null) progress.reportPercentComplete((float)i*100f/(float)size);
            ImageModel image = imagesToSave.get(i);
            ImageSeries series = image.getSeries();
            if (series.canBeSaved()) {
                boolean isDirty = false;
                PtsMedicalImageSeries seriesEntity = series.getSeriesEntity(ctx);
                // A series entity that is not yet persistent marks the image as dirty, so
                // saveImage creates a new image record for it instead of only uploading
                // attributes.
                if (isDirty = (!seriesEntity.isPersistent())) {
                    EntityCollection collection = seriesEntity.getCollection();
                    // Check if this series already exists:
                    EntityFindConstraints constraints = collection.createConstraints(ctx);
                    constraints.andExpression(constraints.eq(ctx,"examination",seriesEntity.getExamination(ctx)));
                    constraints.andExpression(constraints.eq(ctx,"number",seriesEntity.getNumber()));
                    constraints.andExpression(constraints.eq(ctx,"description",seriesEntity.getDescription()));
                    // Looks for a stored series with the same examination, number and description,
                    // asking for at most one match, and takes it from position 1 when found;
                    // otherwise the new entity is stored. Either way the persistent entity is put
                    // back into the series, so later calls to getSeriesEntity see it as
                    // persistent.
                    EntityFindSet result = collection.findEntities(ctx,constraints,1);
                    if (result.getSize()>0)
                        // Use existing series:
                        seriesEntity = (PtsMedicalImageSeries)result.getEntityAt(ctx,1);
                    else
                        // Save series:
                        seriesEntity = (PtsMedicalImageSeries)seriesEntity.getCollection().getEntity(ctx,collection.putEntity(ctx,seriesEntity));
                    // Put entity (once again) into series:
                    series.setSeriesEntity(ctx,seriesEntity);
                }
                // Save image:
                saveImage(ctx,seriesEntity,image,tempfolder,isDirty);
                ++saved;
            }
        }
        if (progress!=null) progress.reportPercentComplete(100);
        return saved;
    }

    /**
     * Saves each queued series that is not null and allows saving, counting only those whose
     * per-series save reports success. onBeforeSave and onAfterSave bracket each save, and the
     * finally block runs onAfterSave even when the save throws.
     */
    protected int saveSeries( NoahContext ctx, ClientFrame frame, ProgressReporter progress, File tempfolder ) throws NoahException {
        StringDictionary dict = StringDictionary.getInstance();
        if (progress!=null) {
            progress.reportStatusMessage(dict.getString("Messages.Notify.SavingImages"));
            progress.reportPercentComplete(0);
        }
        int saved = 0;
        for (int i=0, size=seriesToSave.size(); i<size; i++) {
            if (progress!=null) progress.reportPercentComplete((float)i*100f/(float)size);
            ImageSeries series = seriesToSave.get(i);
            if (series!=null && series.canBeSaved()) {
                try {
                    series.onBeforeSave(ctx);
                    // Save series:
                    if (saveSeries(ctx,series,progress,tempfolder))
                        ++saved;
                }
                finally {
                    series.onAfterSave(ctx);
                }
            }
        }
        if (progress!=null) progress.reportPercentComplete(100);
        return saved;
    }

    /**
     * When dirty, the image record and its DICOM file are created first, so the attribute upload
     * has an entity id. The attributes go through a temp file named after that id, for example
     * 1234.att, which is deleted after the upload.
     */
    protected void saveImage( NoahContext ctx, PtsMedicalImageSeries series, ImageModel image, File tempfolder, boolean isDirty ) throws NoahException {
        // Create image if required:
        if (isDirty)
            image.setImageEntityUID(createImage(ctx,series,image,tempfolder));
        // Upload attributes:
        long imageID = image.getImageEntityUID();
        File file = new File(tempfolder,imageID+".att");
        ImageUploadServlet.uploadImageAttributes(ctx,imageID,image,file);
        file.delete();
        // Drop static instances *after* uploading attributes:
        if (isDirty && image.isStaticInstance())
            image.dispose();
    }

    /**
     * Stores the series entity without a duplicate lookup when it is not persistent, then saves
     * each image, using the same isDirty value for every image of the series. Any exception goes
     * to the context's handler and the method returns false, so the caller does not count the
     * series.
     */
    protected boolean saveSeries( NoahContext ctx, ImageSeries series, ProgressReporter progress, File tempfolder ) throws NoahException {
        boolean succeeded = false;
        try {
            boolean isDirty = false;
            PtsMedicalImageSeries seriesEntity = series.getSeriesEntity(ctx);
            if (isDirty = (!seriesEntity.isPersistent())) {
                // Save series without checking for duplicates:
                seriesEntity = (PtsMedicalImageSeries)seriesEntity.getCollection().getEntity(ctx,seriesEntity.getCollection().putEntity(ctx,seriesEntity));
                // Put entity (once again) into series:
                series.setSeriesEntity(ctx,seriesEntity);
            }
            // Save images:
            int size = series.getImageCount();
            for (int i=0; i<size; i++) {
                // The sub-progress shows the zero-based index, so a five-image series reports 0/5
                // through 4/5.
                if (progress!=null) progress.reportSubProgressMessage(i+"/"+size);
                // Image positions passed to getImageAt are one-based here, hence i+1; each image
                // is cast to DicomImageModel.
                saveImage(ctx,seriesEntity,(DicomImageModel)series.getImageAt(i+1,false,0),tempfolder,isDirty);
            }
            // Signal success:
            succeeded = true;
        }
        catch ( Exception e ) {
            ctx.handleException(e);
        }
        return succeeded;
    }

    /**
     * Creates an image record in the examination's image collection and fills in its number and
     * instance UID from the DICOM header. It then writes the image to a temp file named after the
     * new id and uploads it. The returned id is also set on the image model.
     */
    protected long createImage( NoahContext ctx, PtsMedicalImageSeries series, ImageModel image, File tempfolder ) throws NoahException {
        // Prepare image collection if required:
        PtsImagingExamination examination = series.getExamination(ctx);
        DicomObject dicom = ((DicomImageModel)image).getImageDefinition();
        int imgno = DicomImageModel.getImageNumber(dicom);
        String imageUID = dicom.getString(Tag.SOPInstanceUID);
        // Falls back to the media storage instance UID when the header has no SOP instance UID.
        if (imageUID==null)
            imageUID = dicom.getString(Tag.MediaStorageSOPInstanceUID);
        EntityCollection collection = examination.getImages(ctx);
        PtsMedicalImage imageEntity = new PtsMedicalImage(ctx,collection,series);
        imageEntity.setImageNumber(imgno);
        imageEntity.setInstanceUID(imageUID);
        imageEntity.setExamination(ctx,examination);
        // Save image:
        long id = collection.putEntity( ctx, imageEntity );
        image.setImageEntityUID(id);
        File file = new File(tempfolder,id+".dcm");
        // The new record has no file yet, so the image itself is written. A copy by id would find
        // an older file of the series through the image-number fallback.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file),65535)) {
            ((DicomImageModel)image).write(out,null);
        }
        catch (IOException e) {
            // I/O failures are rethrown as NoahException, so the method throws only that checked
            // exception type.
            throw NoahException.toNoahException(e);
        }
        // The output stream has already been closed by try-with-resources when the file is handed
        // to the upload.
        ImageUploadServlet.uploadImage(ctx,id,file,false);
        return id;
    }

    /*-------- ClientJobButton methods --------*/

    public boolean isBackgroundJob() {
        return false;
    }

    public void run( ClientJobExecutionContext executionContext ) throws NoahException {
        // The execution context itself serves as the progress reporter for save.
        save(executionContext.getNoahContext(),executionContext.getClientFrame(),executionContext);
    }

    public void refreshViews( ClientJobExecutionContext executionContext ) {
        // Casts the client frame to JImagingViewer and refreshes each of its patient views after
        // saving.
        for (JPatientView patientView : ((JImagingViewer)executionContext.getClientFrame()).getPatientViews().values())
            patientView.refresh();
    }

    public String getName() {
        return "SaveImages";
    }

}
