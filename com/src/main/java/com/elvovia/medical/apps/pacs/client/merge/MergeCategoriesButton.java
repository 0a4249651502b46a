/*
 * The user picks which of two selected examination categories to keep. Every checklist,
 * subcategory and examination that points at the other category is then moved to the kept one, an
 * audit record is written, and the other category is removed. run works as a client job: it shows
 * the choice dialog on the Swing event thread, waits for it, and sets actionConfirmed.
 * refreshViews reads actionConfirmed and refreshes the view only after a real merge. Three nested
 * agents each hold a reference to the kept category and write it into every matched entity.
 */
package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsCheckList;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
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
 * Defines a button that can merge two examination categories reassigning all existing instances
 * that refer to the source category to a selected destination category.
 */
public class MergeCategoriesButton extends DefaultClientJobButton
{
   private static final long serialVersionUID = -5424512815899690893L;

   /**
    * Expects a collection view. A null selection returns quietly, and any count other than exactly
    * two is passed to handleException as PTS0004 without changing data.
    */
   public void run(ClientJobExecutionContext context) throws NoahException
   {
      NoahContext noahContext = context.getNoahContext();
      final InfoView view = context.getViewContext();
      EntityCollection collection =
         ((CollectionView)view).getEntityCollection();
      final Entity[] entities = ((CollectionView)view).getSelectedEntities();
      // The flag is reset before any early return, so a true left from an earlier merge cannot
      // trigger a refresh.
      actionConfirmed = false;
      if (entities == null) return;

      if (entities.length == 2) {
         String dialogTitle =
            StringDictionary.getInstance().getString("Dialog.MergeCategories.title");
         final EntitySelectionDialog dialog =
            view.getViewContainer().getClientFrame().getSelectionDialog(dialogTitle);
         try {
            // invokeAndWait blocks this job thread until the dialog code has returned on the event
            // thread, so the choice is read only afterwards. If the call throws, the error is
            // logged and the selection is still checked.
            SwingUtilities.invokeAndWait(new Runnable() {
                 public void run() {
                    InfoViewSpec viewSpec = view.getSpec();
                    // The dialog uses a spec copy whose Select mode lacks the AddEntity and
                    // EditEntity actions, and it lists only the two selected categories.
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
         // A null choice leaves all data untouched and makes refreshViews skip the refresh.
         actionConfirmed = (dialog.getSelectedEntity() != null);
         if (actionConfirmed) {
            context.reportStatusMessage(getName());
            context.reportPercentComplete(0);
            PtsExamCategory category = (PtsExamCategory)dialog.getSelectedEntity();
            EntityRef<PtsExamCategory> categoryRef =
               new EntityRef<PtsExamCategory>(noahContext, category);
            // The chosen category survives and the other one is merged away, using reference
            // comparison. For example, with the selection [A, B], picking B removes A and picking
            // A removes B.
            PtsExamCategory prevCategory;
            if ((PtsExamCategory)entities[0] == category)
               prevCategory = (PtsExamCategory)entities[1];
            else prevCategory = (PtsExamCategory)entities[0];

            EntityBase ptsBase = EntitiesSetup.getPtsBase(noahContext);
            // Each of the three steps finds entities whose category field equals the removed
            // category and rewrites them through the matching agent. Progress is reported at 0,
            // 50, 70 and 90 percent.
            EntityCollection chkListColl =
               ptsBase.getEntityCollection(noahContext, "pts.patients.CheckLists");
            EntityFindConstraints constraints = chkListColl.createConstraints(noahContext);
            constraints.setExpression(constraints.eq(noahContext, "category", prevCategory));
            chkListColl.updateEntities(noahContext, constraints, new ChecklistUpdateAgent(categoryRef));
            context.reportPercentComplete(50);

            EntityCollection subCategColl =
               ptsBase.getEntityCollection(noahContext, "pts.patients.ExamSubCategories");
            constraints = subCategColl.createConstraints(noahContext);
            constraints.setExpression(constraints.eq(noahContext, "category", prevCategory));
            subCategColl.updateEntities(noahContext, constraints, new SubCategoryUpdateAgent(categoryRef));
            context.reportPercentComplete(70);
            
            EntityCollection examColl =
               ptsBase.getEntityCollection(noahContext, "pts.patients.Examinations");
            constraints = examColl.createConstraints(noahContext);
            constraints.setExpression(constraints.eq(noahContext, "category", prevCategory));
            examColl.updateEntities(noahContext, constraints, new CategoryUpdateAgent(categoryRef));
            context.reportPercentComplete(90);

            // One audit entry, with code 128 as passed, records both categories as department/name
            // together with the collection title, for example "Radiology/CT" and
            // "Radiology/CT-Head".
            PtsAuditRecord.createServerSide(noahContext, 128,
               prevCategory.getDepartment(noahContext).getName() + "/" + prevCategory.getName(),
               category.getDepartment(noahContext).getName() + "/" + category.getName(),
               collection.getTitle());
            // The old category is removed last, after every reference to it has been moved to the
            // kept one.
            collection.removeEntity(noahContext, prevCategory.getUID());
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

   public String getName()
   {
     return StringDictionary.getInstance().getString("Label.pts.merge.Categories");
   }

   /**
    * Sends an UPDATE refresh only after a confirmed merge, then always returns focus to the view.
    * The cast requires the view to be a JPanel.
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
    * Enabled for SystemAdministrator or Secretary only. Any exception disables the button and is
    * logged.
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
    * Resolves the kept category from the reference for each matched subcategory, sets it, and
    * stores the subcategory back with putEntity. The per-entity audit trail is off because run
    * writes one record for the whole merge.
    */
   static class SubCategoryUpdateAgent implements EntityCollectionUpdateAgent
   {
      private static final long serialVersionUID = -891132270307795272L;
      EntityRef<PtsExamCategory> categoryRef;
      SubCategoryUpdateAgent(EntityRef<PtsExamCategory> categoryRef) {
         this.categoryRef = categoryRef;
      }
      //---EntityCollectionUpdateAgent implementation
      public boolean enableAuditTrail() { return false; }
      public void updateEntity(NoahContext noahContext, EntityCollection collection, Entity entity) throws NoahException {
         PtsExamSubCategory subCategory = (PtsExamSubCategory)entity;
         subCategory.setCategory(noahContext, categoryRef.get(noahContext));
         collection.putEntity(noahContext, subCategory);
      }
   }         

   /**
    * Applies the same reassignment to each checklist matched in the first step.
    */
   static class ChecklistUpdateAgent implements EntityCollectionUpdateAgent
   {
      private static final long serialVersionUID = 4635783703368541010L;
      EntityRef<PtsExamCategory> categoryRef;
      ChecklistUpdateAgent(EntityRef<PtsExamCategory> categoryRef) {
         this.categoryRef = categoryRef;
      }
      //---EntityCollectionUpdateAgent implementation
      public boolean enableAuditTrail() { return false; }
      public void updateEntity(NoahContext noahContext, EntityCollection collection, Entity entity) throws NoahException {
         PtsCheckList checkList = (PtsCheckList)entity;
         checkList.setCategory(noahContext, categoryRef.get(noahContext));
         collection.putEntity(noahContext, checkList);
      }
   }         

   /**
    * Applies the same reassignment to each examination, which is the last collection updated
    * before the audit record.
    */
   static class CategoryUpdateAgent implements EntityCollectionUpdateAgent
   {
      private static final long serialVersionUID = 8172204137435504869L;
      EntityRef<PtsExamCategory> categoryRef;
      CategoryUpdateAgent(EntityRef<PtsExamCategory> categoryRef) {
         this.categoryRef = categoryRef;
      }
      //---EntityCollectionUpdateAgent implementation
      public boolean enableAuditTrail() { return false; }
      public void updateEntity(NoahContext noahContext, EntityCollection collection, Entity entity) throws NoahException {
         PtsExamination examination = (PtsExamination)entity;
         examination.setCategory(noahContext, categoryRef.get(noahContext));
         collection.putEntity(noahContext, examination);
      }
   }         
}
