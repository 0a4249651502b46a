/*
 * Sends the DICOM studies of the patients or examinations shown in a view to one or more
 * modalities the user picks. `send` first calls `chooseModality`, which builds the selection
 * dialog's contents on the Swing thread and blocks until that work finishes. It then turns the
 * current collection selection, or the single entity of an entity view, into a list of
 * examinations. For each chosen modality it hands that list to the server as a
 * `DicomSendServerTask`. The task holds entity references rather than entities, and on the server
 * it passes each examination to the "Dicom" service.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class DicomSender {
    /**
     * Let the user choose the modalities for DICOM output.
     */
    public static Entity[] chooseModality(final NoahContext context, final InfoView view, boolean excludeNonDicom, boolean excludeLocalServer) throws  NoahException {
        // `send` calls this with `excludeNonDicom` true and `excludeLocalServer` false, so the
        // list shown is whatever `DicomServerService` keeps under those two flags.
        ArrayList<PtsModality> validModalities = DicomServerService.getValidModalities(context, excludeNonDicom, excludeLocalServer);
        int sz = validModalities.size();
        // The array is final so the anonymous `Runnable` below can capture it as the dialog's
        // information source.
        final Entity []entities = new Entity[sz];
        for(int i=0; i<sz; i++)
            entities[i] = (Entity)validModalities.get(i);

        StringDictionary dict = StringDictionary.getInstance();
        String title = dict.getString("Dialog.ChooseModality.title");
        // The dialog is fetched on the calling thread but opened on the Swing thread, and the same
        // instance is read for the result after `invokeAndWait` returns.
        final EntitySelectionDialog dialog = view.getViewContainer().getClientFrame().getSelectionDialog(title);
        try{
            final Runnable runnable =
                new Runnable(){
                    public void run(){
                        CollectionViewSpec vSpec = (CollectionViewSpec)ClientSpecRepository.getInstance().getViewSpec("pts.equipment.Modalities");
                        // The registered spec is copied before both its dynamic filter and its
                        // find constraints are cleared, so the repository's shared spec keeps its
                        // filters.
                        vSpec = vSpec.copy("NoFilter", true);
                        vSpec.setFilter((CollectionViewSpec.DynamicFilter)null);
                        vSpec.setFilter((EntityFindConstraints)null);
                        InfoViewsContents contents = new InfoViewsContents(vSpec, "collectionview.Select");
                        contents.setInfoSource(PtsModality.class, entities);
                        // Multiple selection lets one call return several modalities, and `send`
                        // handles each of them separately.
                        dialog.setAllowsMultipleSelections(true);
                        dialog.open(view, contents);
                    }
                };
            // sync with the shared swing thread
            SwingUtilities.invokeAndWait(runnable);
        }catch(Exception e){
            context.logException(e);
        }

        // If the `Runnable` threw, the exception is only logged and whatever the dialog holds is
        // returned; `send` treats null as no choice and stops.
        return dialog.getSelectedEntities();
    }

    public void send(NoahContext context, InfoView view) throws NoahException {
        Entity []modalities = chooseModality(context, view, true, false);
        if(modalities == null)
            return;

        // Each modality gets its own server tasks, so choosing 2 modalities for 3 selected
        // patients in a collection view runs 6 tasks; a view that is neither a collection nor an
        // entity view sends nothing.
        for(Entity modality: modalities) {
            if(view instanceof CollectionView) {
                sendFromCollectionView(context, view, (PtsModality)modality);
            } else if(view instanceof EntityView) {
                sendFromEntityView(context, view, (PtsModality)modality);
            }
        }
    }

    protected void sendFromCollectionView(NoahContext context, InfoView view, PtsModality modality)
        throws NoahException
    {
        CollectionView collectionView = (CollectionView)view;
        EntityCollection collection = collectionView.getEntityCollection();
        Class collectionEntityClass = collection.getEntityClass();
        Entity []selectedEntities = collectionView.getSelectedEntities();
        if(selectedEntities == null)
            return;

        // The branch depends on the collection's declared entity class, not on each selected
        // entity; for patients, one task is queued per patient, carrying all of that patient's
        // examinations.
        if(PtsPatient.class.isAssignableFrom(collectionEntityClass)) {
            for(Entity entity:selectedEntities) {
                PtsPatient patient = (PtsPatient)entity;
                Entity []patientExaminations = getPatientExaminations(context, patient);
                context.executeServerTask(new DicomSendServerTask(context, patientExaminations, modality));
            }
        } else if(PtsExamination.class.isAssignableFrom(collectionEntityClass)) {
            // For an examination collection, the whole selection goes to the server as one task;
            // any other entity class sends nothing.
            context.executeServerTask(new DicomSendServerTask(context, selectedEntities, modality));
        }
    }

    protected void sendFromEntityView(NoahContext context, InfoView view, PtsModality modality)
        throws NoahException
    {
        EntityView entityView = (EntityView)view;
        Entity entity = entityView.getEntity();
        // Unlike the collection case, this tests the runtime class of the single entity shown in
        // the view.
        Class entityClass = entity.getClass();

        if(PtsPatient.class.isAssignableFrom(entityClass)) {
            PtsPatient patient = (PtsPatient)entity;
            Entity []patientExaminations = getPatientExaminations(context, patient);
            context.executeServerTask(new DicomSendServerTask(context, patientExaminations, modality));
        } else if(PtsExamination.class.isAssignableFrom(entityClass)) {
            context.executeServerTask(new DicomSendServerTask(context, new Entity[]{entity}, modality));
        }
    }

    protected Entity[] getPatientExaminations(NoahContext context, PtsPatient patient)
        throws NoahException
    {
        // Fetches every examination of the patient into a find set and copies it into an array, so
        // it can be passed to `DicomSendServerTask`.
        EntityFindSet exSet = patient.getExaminations(context).getEntities(context, 10);
        int exSetSize = exSet.getSize();
        Entity []selectedExaminations = new Entity[exSetSize];
        for(int i=0; i<exSetSize; i++) {
            // The find set is indexed from 1, so a set of size 3 fills array slots 0, 1 and 2 from
            // entities 1, 2 and 3.
            selectedExaminations[i] = exSet.getEntityAt(context, i+1);
        }
        return selectedExaminations;
    }

    /**
     * Runs on the server through `context.executeServerTask` and keeps `EntityRef`s built from the
     * client context, not the entity objects themselves.
     */
    static class DicomSendServerTask implements ApplicationServerTask {
        private static final long serialVersionUID = 5567697488246010057L;

        EntityRef<PtsImagingExamination>[] examRefs;
        EntityRef<PtsModality> modalityRef;
        /**
         * Each entity must be a `PtsImagingExamination`, or the cast throws `ClassCastException`
         * while the task is built on the client, before anything is sent.
         */
        public DicomSendServerTask(NoahContext context, Entity []examinationEntities, PtsModality modality) throws NoahException {
            int examEntitiesSize = examinationEntities.length;
            examRefs = new EntityRef[examEntitiesSize];
            for(int i=0; i<examEntitiesSize; i++) {
                examRefs[i] = new EntityRef<>(context, (PtsImagingExamination)examinationEntities[i]);
            }
            modalityRef = new EntityRef<>(context, modality);
        }

        public int getExecutionTimeoutSecs() {
            // do not timeout
            return 0;
        }

        public Object execute(NoahContext context) throws NoahException {
            // The service is looked up by its registered name and cast, so a service registered
            // under "Dicom" must be a `DicomServerService`.
            DicomServerService dicomService = (DicomServerService)context.getServer().getService("Dicom");

            for(EntityRef<PtsImagingExamination>examRef: examRefs) {
                // Studies are sent one at a time in array order; the third argument is passed as
                // null, and the loop has no per-study error handling, so an exception from one
                // call ends the loop.
                dicomService.sendStudy(context, examRef, null, modalityRef);
            }

            return null;
        }
    }
}
