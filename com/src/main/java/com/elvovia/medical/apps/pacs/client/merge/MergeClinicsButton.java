/*
 * The user picks which of two selected clinics to keep. All examinations and clinic-doctor
 * relations pointing at the other clinic are then moved to the kept one, the merge is audited, and
 * the other clinic is deleted. run executes as a client job: it opens the choice dialog on the
 * Swing event thread, blocks until that code returns, and records in actionConfirmed whether a
 * merge took place. refreshViews later uses that flag to decide whether to refresh the view. Two
 * nested agents carry a reference to the kept clinic and write it into each matching entity.
 */
package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinicDoctorRel;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Defines a button that can merge two Clinics reassigning all existing examinations and
 * clinic-doctor relations that refer to the source Clinic to the destination Clinic.
 */
public class MergeClinicsButton extends DefaultClientJobButton
{
   private static final long serialVersionUID = -3717624954163808940L;

   public String getName()
   {
     return StringDictionary.getInstance().getString("Label.pts.merge.Clinics");
   }

   /**
    * Works only on a collection view. A null selection returns at once, and a count other than two
    * is reported through handleException as PTS0004 with no changes made.
    */
   public void run(ClientJobExecutionContext context) throws NoahException
   {
      NoahContext noahContext = context.getNoahContext();
      final InfoView view = context.getViewContext();
      EntityCollection collection =
         ((CollectionView)view).getEntityCollection();
      final Entity[] entities = ((CollectionView)view).getSelectedEntities();
      // The flag is cleared before any early exit, so a refresh never follows a run that merged
      // nothing.
      actionConfirmed = false;
      if (entities == null) return;

      if (entities.length == 2) {
         String dialogTitle =
            StringDictionary.getInstance().getString("Dialog.MergeClinics.title");
         final EntitySelectionDialog dialog =
            view.getViewContainer().getClientFrame().getSelectionDialog(dialogTitle);
         try {
            // invokeAndWait holds this job thread until the dialog code on the event thread has
            // returned, so the choice is read only afterwards. If the call throws, the exception
            // is logged and the selection is checked anyway.
            SwingUtilities.invokeAndWait(new Runnable() {
                 public void run() {
                    InfoViewSpec viewSpec = view.getSpec();
                    // The dialog shows a spec copy whose Select mode has no AddEntity or
                    // EditEntity action, and its contents are only the two selected clinics.
                    CollectionViewSpec selCollViewSpec =
                       ((CollectionViewSpec)viewSpec).copy(viewSpec.getName(), true);
                    ActionBarSpec mainActionBarSpec = 
                       selCollViewSpec.getModeSpec("collectionview.Select").getMainActionBar();
                    mainActionBarSpec.removeAction("AddEntity");
                    mainActionBarSpec.removeAction("EditEntity");
                    InfoViewsContents contents = 
                       new InfoViewsContents(selCollViewSpec, "collectionview.Select");
                    contents.setInfoSource(collection.getEntityClass(), entities);
                    dialog.open(view, contents);
                 }
                 });
         }
         catch (Exception e) {
            noahContext.logException(e);
         }
         // With no chosen entity nothing is changed, and refreshViews leaves the view as it is.
         actionConfirmed = (dialog.getSelectedEntity() != null);
         if (actionConfirmed) {
            context.reportStatusMessage(getName());
            context.reportPercentComplete(0);
            PtsClinic clinic = (PtsClinic)dialog.getSelectedEntity();
            EntityRef<PtsClinic> clinicRef =
               new EntityRef<PtsClinic>(noahContext, clinic);
            // The chosen clinic is kept and the other is removed, using reference comparison. For
            // example, with the selection [X, Y], choosing Y removes X and choosing X removes Y.
            PtsClinic prevClinic;
            if ((PtsClinic)entities[0] == clinic)
               prevClinic = (PtsClinic)entities[1];
            else prevClinic = (PtsClinic)entities[0];

            EntityBase ptsBase = EntitiesSetup.getPtsBase(noahContext);
            // Examinations whose clinic field equals the removed clinic are rewritten first, with
            // progress at 50 percent. Clinic-doctor relations follow, ending at 90 percent.
            EntityCollection examColl =
               ptsBase.getEntityCollection(noahContext, "pts.patients.Examinations");
            EntityFindConstraints constraints = examColl.createConstraints(noahContext);
            constraints.setExpression(constraints.eq(noahContext, "clinic", prevClinic));
            examColl.updateEntities(noahContext, constraints,
               new ClinicUpdateAgent(clinicRef));
            context.reportPercentComplete(50);

            EntityCollection docClinicColl =
               ptsBase.getEntityCollection(noahContext, "pts.personnel.ClinicDoctorRel");
            constraints = docClinicColl.createConstraints(noahContext);
            constraints.setExpression(constraints.eq(noahContext, "clinic", prevClinic));
            docClinicColl.updateEntities(noahContext, constraints,
               new ClinicDoctorUpdateAgent(clinicRef));
            context.reportPercentComplete(90);

            // One audit entry with code 128 stores the plain names of the removed and kept clinics
            // and the collection title.
            PtsAuditRecord.createServerSide(noahContext, 128,
               prevClinic.getName(), clinic.getName(), collection.getTitle());
            // Removal comes only after both collections point at the kept clinic.
            collection.removeEntity(noahContext, prevClinic.getUID());
            context.reportPercentComplete(100);
         }
      }
      else {
         noahContext.handleException("PTS0004");
      }
   }

   /**
    * Set by run and read by refreshViews.
    */
   boolean actionConfirmed;

   /**
    * Refreshes with an UPDATE event only after a confirmed merge, then always refocuses the view,
    * which must be a JPanel for the cast.
    */
   public void refreshViews(ClientJobExecutionContext context)
   {
     InfoView viewContext = context.getViewContext();
     if (actionConfirmed)  {
       RefreshEvent ev = new RefreshEvent(viewContext, RefreshEvent.UPDATE);
       viewContext.refresh(ev);
     }
     ((JPanel)viewContext).requestFocusInWindow();
   }

   /**
    * Only SystemAdministrator or Secretary enable the button. If the lookup throws, the button is
    * disabled and the error logged.
    */
   public void refreshElementStatus(ActionElement pane, InfoView viewContext)
   {
      NoahContext noahContext = viewContext.getViewContainer().getClientFrame().getClientContext();
      try {
         UserProfile userProfile = noahContext.getUser();
         boolean canCheck =
            userProfile.hasRole(noahContext, "SystemAdministrator") ||
            userProfile.hasRole(noahContext, "Secretary"); 
         pane.setEnabled(canCheck);
      }
      catch (Exception e) {
         pane.setEnabled(false);
         noahContext.logException(e);
      }
   }

   /**
    * Resolves the kept clinic from the reference for each matched examination, sets it, and saves
    * the examination with putEntity. Auditing per entity is off because run writes one record for
    * the merge.
    */
   static class ClinicUpdateAgent implements EntityCollectionUpdateAgent
   {
      private static final long serialVersionUID = -4572711095274605101L;
      EntityRef<PtsClinic> clinicRef;
      ClinicUpdateAgent(EntityRef<PtsClinic> clinicRef) {
         this.clinicRef = clinicRef;
      }
      //---EntityCollectionUpdateAgent implementation
      public boolean enableAuditTrail() { return false; }
      public void updateEntity(NoahContext noahContext, EntityCollection collection, Entity entity) throws NoahException {
         PtsExamination examination = (PtsExamination)entity;
         examination.setClinic(noahContext, clinicRef.get(noahContext));
         collection.putEntity(noahContext, examination);
      }
   }         

   /**
    * Moves each matched clinic-doctor relation to the kept clinic in the same way and stores it
    * back in its collection.
    */
   static class ClinicDoctorUpdateAgent implements EntityCollectionUpdateAgent
   {
      private static final long serialVersionUID = 1374211178046681002L;
      EntityRef<PtsClinic> clinicRef;
      ClinicDoctorUpdateAgent(EntityRef<PtsClinic> clinicRef) {
         this.clinicRef = clinicRef;
      }
      //---EntityCollectionUpdateAgent implementation
      public boolean enableAuditTrail() { return false; }
      public void updateEntity(NoahContext noahContext, EntityCollection collection, Entity entity) throws NoahException {
         PtsClinicDoctorRel rel = (PtsClinicDoctorRel)entity;
         rel.setClinic(noahContext, clinicRef.get(noahContext));
         collection.putEntity(noahContext, rel);
      }
   }         
}
