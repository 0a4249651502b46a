/*
 * Stores one image series of an imaging examination and places its image files under a storage
 * root picked by a folder code, in the layout root/examinationUID/seriesUID. The examination
 * reference supplies the first path segment and the entity UID the second. Images are reached
 * through a cached view filtered to this series and ordered by imageNumber. Insert and remove
 * hooks resolve the folder code and clear dependent images and files. transfer copies the series
 * into another examination: a server task creates the clone, then image records are made, then the
 * image files are copied from the source context to the target context.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.server.ImageDownloadServlet;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.medical.imaging.server.bulk.ImageStreamServlet;
import com.elvovia.medical.imaging.server.bulk.TransferImageHandler;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.io.File;

public class PtsMedicalImageSeries extends AbstractEntity {

    private static final long serialVersionUID = -7817957306236845092L;

    int number;
    String  seriesInstanceUID;
    String description;
    String protocolName;
    boolean hasThumbnail;

    /**
     * Only the referenced entity's UID is needed for paths, so getSeriesDirectory reads it without
     * loading the examination.
     */
    EntityRef<PtsImagingExamination> examinationRef = new EntityRef<PtsImagingExamination>();

    /**
     * Holds -1 from construction until onBeforeInsert swaps in the configured default; the path
     * helpers also treat any value below 1 as the default.
     */
    int imageFolderCode;

    /**
     * Transient, so a deserialized instance starts with null and rebuilds the view on the next
     * getSeriesImages call.
     */
    transient EntityCollection images;

    /**
     * A folder code below 1 falls back to the configured default, so code 0 with examination 42
     * yields the default root followed by "/42".
     */
    public  static String getExaminationDirectory(NoahContext ctx, int folderCode, long examinationUID) {
        StringBuilder result = new StringBuilder();
        if( folderCode < 1 ) folderCode = PTSInitializer.getStartUpConfiguration(ctx).getDefaultImageFolderCode();
        result.append(PTSInitializer.getStartUpConfiguration(ctx).getImageFolder(folderCode));
        result.append("/").append(examinationUID);
        return result.toString();
    }

    /**
     * The folder code is ignored and no root is added, so examination 42 gives just "/42".
     */
    public static String getExaminationRelDirectory(int folderCode, long examinationUID) {
        StringBuilder result = new StringBuilder();
        result.append("/").append(examinationUID);
        return result.toString();
    }

    /**
     * Builds the same path as getExaminationDirectory plus one more segment, so examination 42 and
     * series 7 give the root followed by "/42/7".
     */
    public  static String getImageSeriesDirectory(NoahContext ctx, int folderCode, long examinationUID, long seriesUID) {
        StringBuilder result = new StringBuilder();
        if( folderCode < 1 ) folderCode = PTSInitializer.getStartUpConfiguration(ctx).getDefaultImageFolderCode();
        result.append(PTSInitializer.getStartUpConfiguration(ctx).getImageFolder(folderCode));
        result.append("/").append(examinationUID);
        result.append("/").append(seriesUID);
        return result.toString();
    }

    /**
     * Ignores the folder code, so examination 42 and series 7 give "/42/7".
     */
    public static String getImageSeriesRelDirectory(int folderCode, long examinationUID, long seriesUID) {
        StringBuilder result = new StringBuilder();
        result.append("/").append(examinationUID);
        result.append("/").append(seriesUID);
        return result.toString();
    }

    public PtsMedicalImageSeries(NoahContext ctx, EntityCollection coll) throws NoahException {
        this(ctx, coll, null);
    }

    /**
     * The -1 set last marks the code as unresolved until insert, and a non-null examination must
     * be a PtsImagingExamination or the cast throws.
     */
    public PtsMedicalImageSeries(NoahContext ctx, EntityCollection coll, Entity examination) throws NoahException {
        super(ctx, coll);
        if (examination != null) setExamination(ctx, (PtsImagingExamination)examination);
        imageFolderCode = -1;
    }

    public PtsImagingExamination getExamination(NoahContext ctx) throws NoahException {
        return examinationRef.get(ctx);
    }

    public void setExamination(NoahContext ctx, PtsImagingExamination examination) throws NoahException {
        examinationRef.set(ctx, examination);
    }

    public int getNumber(){
        return number;
    }

    public void setNumber(int n){
        number = n;
    }

    public String getSeriesDirectory(NoahContext ctx) {
        return getImageSeriesDirectory(ctx, imageFolderCode, examinationRef.getEntityUID(), getUID());
    }

    /**
     * The view is built once, filtered on series equal to this entity and ordered by imageNumber,
     * then kept in the images field for later calls.
     */
    public EntityCollection getSeriesImages(NoahContext ctx) throws NoahException {
        if( images==null ){
            EntityCollection base = getBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImages");
            EntityFindConstraints constraints = base.createConstraints(ctx);
            constraints.setExpression(constraints.eq(ctx,"series",this));
            constraints.setOrderByFields(new String[]{"imageNumber"});
            images = createView(ctx, "pts.patients.MedicalImages", base, constraints);
        }
        return images;
    }

    /**
     * Reuses the cached view and adds the same imageNumber ordering to the find constraints.
     */
    public EntityFindSet getSeriesImagesSet(NoahContext ctx) throws NoahException {
        EntityCollection col = getSeriesImages(ctx);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setOrderByFields(new String[]{"imageNumber"});
        return col.findEntities(ctx, c, 0);
    }

    public String getSeriesDescription(NoahContext ctx) throws NoahException {
        return getDescription();
    }

    /**
     * Without a stored instance UID the entity UID is prefixed, so UID 15 gives "PACS15".
     */
    public String getSeriesUID(NoahContext ctx) throws NoahException {
        if (seriesInstanceUID != null)
            return seriesInstanceUID;
        else return "PACS" + getUID();
    }

    @Override
    public void onBeforeInsert(NoahContext ctx) throws NoahException {
        // Only the -1 marker is replaced, so a code set explicitly before insert, including 0, is
        // stored as given.
        if (imageFolderCode == -1)
            imageFolderCode = PTSInitializer.getStartUpConfiguration(ctx).getDefaultImageFolderCode();
    }

    @Override
    public void onBeforeRemove(NoahContext ctx) throws NoahException {
        // Images are removed before the series folder is deleted and before the parent hook runs,
        // so no image record is left pointing at a deleted file.
        EntityCollection col = getSeriesImages(ctx);
        col.removeEntities(ctx, col.createConstraints(ctx), true, false, false);
        FileTools.deleteTree(new File(getSeriesDirectory(ctx)));
        super.onBeforeRemove(ctx);
    }

    public void updateThumbnail(NoahContext ctx) throws NoahException {
        // The flag is set only after createThumbnail returns, so a failed attempt is retried on
        // the next call; 128 and 128 are passed as the thumbnail size.
        if( hasThumbnail ) return;
        ImageUploadServlet.createThumbnail(ctx, getUID(), 128, 128);
        hasThumbnail = true;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String seriesInstanceUID) {
        this.seriesInstanceUID = seriesInstanceUID;
    }

    public int getImageFolderCode() {
        return imageFolderCode;
    }

    public void setImageFolderCode(int imageFolderCode) {
        this.imageFolderCode = imageFolderCode;
    }

    /**
     * ctx0 is the source context and ctx the target context; the method returns null when the
     * target examination already holds a series with the same origin.
     */
    public PtsMedicalImageSeries transfer(NoahContext ctx0, PtsImagingExamination to, NoahContext ctx) throws NoahException {
        EntityBase base = EntitiesSetup.getPtsBase(ctx);
        EntityCollection seriesColl = base.getEntityCollection(ctx, "pts.patients.MedicalImageSeries");
        EntityCollection imagesColl = base.getEntityCollection(ctx, "pts.patients.MedicalImages");

        // The duplicate check below only scans the series returned by this fetch, which passes 20
        // as its size argument.
        EntityFindSet found = to.getImageSeries(ctx).getEntities(ctx, 20);
        // Saving an origin first means rf below is not null when it is compared.
        if (getOrigin(ctx0) == null || getOrigin(ctx0).isNull())
            saveOrigin(ctx0);

        // test if transfer already in
        int i=1;
        boolean isTransfered=false;
        EntityRef rf = getOrigin(ctx0);
        // Find sets are indexed from 1, and the loop stops at the first series whose origin
        // matches.
        while ((i<=found.getSize()) && !isTransfered) {
            EntityRef seriesRf = ((PtsMedicalImageSeries)found.getEntityAt(ctx, i)).getOrigin(ctx);
            isTransfered = rf.sameOriginWith(ctx, seriesRf);
            ++i;
        }
        if( isTransfered ) return null;

        // The server task returns the new series UID as a Long, which is then used to load the
        // clone from the target collection.
        PtsMedicalImageSeries series = (PtsMedicalImageSeries)seriesColl.getEntity(ctx,
                ((Long)ctx.executeServerTask(new CreateImageSerieTask(this, new EntityRef<PtsImagingExamination>(ctx, to)))).longValue());

        // image uids for retrieve
        EntityCollection coll  = getSeriesImages(ctx0);
        EntityFindConstraints comm = coll.createConstraints(ctx0);
        comm.andExpression(comm.eq(ctx0,"series",this));
        comm.setOrderByFields(new String[]{ "imageNumber"});
        // Only imageNumber and instanceUID are read, with 1000 passed as the result limit.
        ValuesFindSet result = coll.findValues(ctx0, new String[] { "imageNumber", "instanceUID"}, comm, 1000);
        // The two arrays run in parallel: slot j-1 pairs a source image UID with the UID of its
        // new target record, and the copy loops below rely on that pairing.
        long[] imageUids = new long[result.getSize()];
        long[] rtwImageUids = new long[result.getSize()];

        for (int j=1; j<=result.getSize(); ++j) {
            imageUids[j-1] = result.getUIDAt(ctx0, j);
            Values vals = result.getValuesAt(ctx0, j);
            // Each new record takes the target examination, the cloned series and its folder code,
            // plus the source number and instance UID.
            PtsMedicalImage rtdImage = new PtsMedicalImage(ctx, imagesColl);
            rtdImage.setExamination(ctx, to);
            rtdImage.setSeries(ctx, series);
            rtdImage.setImageFolderCode(series.getImageFolderCode());
            rtdImage.setImageNumber(((Number)vals.getValue("imageNumber")).intValue());
            rtdImage.setInstanceUID((String)vals.getValue("instanceUID"));
            rtwImageUids[j-1] = imagesColl.putEntity(ctx, rtdImage);
        }

        // copy from ctx0 to ctx
        try {
            // Files are staged under HOME_FOLDER/transfer/<source series UID>.
            File homeDir = new File(EntitiesSetup.HOME_FOLDER,"transfer");
            FileTools.ensureFolderExists(homeDir);
            File uidDir  = new File(homeDir, "" + getUID());
            FileTools.ensureFolderExists(uidDir);

            // On the client the images are streamed into uidDir as files named by source image UID
            // and then uploaded; on the server side each file is fetched directly, taking element
            // 1 of the returned array as the File.
            if( !ctx0.isServerSide() ) {
                TransferImageHandler h = new TransferImageHandler(ctx0, EntitiesSetup.getPtsBase(ctx0).getUID(), imageUids, null,  uidDir );
                ImageStreamServlet.downloadImages(ctx0, getUID(), imageUids, null, null, 0, 0, 2, 1.0F, null, null, h, true );
                for( int j=0; j<rtwImageUids.length; j++ ){
                    File dst = new File(uidDir, "" + imageUids[j]);
                    ImageUploadServlet.uploadImage(ctx, rtwImageUids[j], dst, true);
                }
            } else {
                for( int j=0; j<imageUids.length; j++ ) {
                    File src = (File) ImageDownloadServlet.downloadImageFile(ctx0, imageUids[j], 1.0F, null)[1];
                    ImageUploadServlet.uploadImage(ctx, rtwImageUids[j], src, true);
                }
            }
            uidDir.delete();
        }
        catch( Exception ex ){
            // Any failure while staging or copying reaches the caller as a NoahException.
            throw NoahException.toNoahException(ex);
        }

        return series;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }



    /**
     * A serializable task run through executeServerTask: it deep-clones the source series into the
     * series collection and links the clone to the target examination. It always applies the
     * default folder code, whatever the source code was, and returns the putEntity result that
     * transfer casts to Long.
     */
    private static final class CreateImageSerieTask implements ApplicationServerTask {

        private static final long serialVersionUID = -272936289457033758L;

        private final PtsMedicalImageSeries serie;
        private final EntityRef<PtsImagingExamination> examRef;

        private CreateImageSerieTask(PtsMedicalImageSeries serie, EntityRef<PtsImagingExamination> examRef) {
            this.serie = serie;
            this.examRef = examRef;
        }

        @Override
        public int getExecutionTimeoutSecs() {
            return 0;
        }

        @Override
        public Object execute(NoahContext ctx) throws NoahException {
            EntityBase base = EntitiesSetup.getPtsBase(ctx);
            EntityCollection coll = base.getEntityCollection(ctx, "pts.patients.MedicalImageSeries");
            PtsMedicalImageSeries rtwSeries = (PtsMedicalImageSeries)AbstractEntity.deepClone(serie, coll);
            rtwSeries.setExamination(ctx, examRef.get(ctx));
            rtwSeries.setImageFolderCode(PTSInitializer.getStartUpConfiguration(ctx).getDefaultImageFolderCode());
            return coll.putEntity(ctx, rtwSeries, false, 0);
        }

    }

}
