/*
 * Merges several selected patients into one that the user picks. run checks the selection, shows a
 * selection dialog on the Swing event thread, then repoints every examination of the discarded
 * patients to the kept one and removes each discarded patient with an audit record. The
 * actionConfirmed field carries the outcome of run to refreshViews, so run must be called first.
 * refreshElementStatus enables the button only for users with either of two roles.
 */
package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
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
 * {@link MergeExaminationsButton} is a CollectionView job. It can be used to merge multiple Patient entities
 * to a single one. The merge is performed in two steps: (i) the user selects 
 * one entity from a set of entities which will be preserved, (ii) all the references of the remaining 
 * entities are updated to point to the selected entity.
 * 
 */
public class MergeExaminationsButton extends DefaultClientJobButton {

	private static final long serialVersionUID = 5502236071405767586L;
	/**
	 * Set by run and read by refreshViews; it is reset to false at the start of every run.
	 */
	boolean actionConfirmed;

	public void run(ClientJobExecutionContext jobContext) throws NoahException {
		// Get client related job parameters
		NoahContext clientContext = jobContext.getNoahContext();
		final InfoView view = jobContext.getViewContext();
		final EntityCollection collection = ((CollectionView) view).getEntityCollection();
    final Entity[] entities = ((CollectionView) view).getSelectedEntities();
    actionConfirmed = false;
    if (entities == null) return;
		// At least two entities are needed to merge; zero or one selected falls through to the
		// error code below.
		if (entities.length > 1) {
			// Perform merge: open a dialog box to select an entity to be preserved
			final String dialogTitle = StringDictionary.getInstance().getString("Dialog.MergePatients.title");
			final EntitySelectionDialog dialog = view.getViewContainer().getClientFrame().
					getSelectionDialog(dialogTitle);
			try {
				// invokeAndWait blocks this job thread until the Runnable has finished on the
				// event dispatch thread, so the dialog's selection is read only after the dialog
				// code has returned.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Copy the view specification, and adapt it so that to enable entity selection
			      InfoViewSpec viewSpec = view.getSpec();       
			      // AddEntity and EditEntity are removed from this copy, not from the spec object
			      // the view itself returned.
			      viewSpec = ((CollectionViewSpec) viewSpec).copy(viewSpec.getName(), true);
			      ActionBarSpec mainActions = ((CollectionViewSpec) viewSpec).getModeSpec("collectionview.Select").getMainActionBar();
			      mainActions.removeAction("AddEntity");
			      mainActions.removeAction("EditEntity");
			      InfoViewsContents contents = new InfoViewsContents((CollectionViewSpec) viewSpec, "collectionview.Select");
						contents.setInfoSource(collection.getEntityClass(), entities);
						dialog.open(view, contents);
					}						
				});
			} catch (Exception e) {
				// A failure here is only logged; if no entity was selected, actionConfirmed stays
				// false and nothing is changed.
				clientContext.logException(e);
			}
			actionConfirmed = (dialog.getSelectedEntity() != null);
			if (actionConfirmed) {
				// Do the merging
				jobContext.reportStatusMessage(getName());
				jobContext.reportPercentComplete(0F);				
				PtsPatient selected = (PtsPatient) dialog.getSelectedEntity();
				EntityRef<PtsPatient> selectedRef = new EntityRef<PtsPatient>(clientContext, selected);
				// Generate a set of entities to be removed
				Object[] toDelete = new Object[entities.length-1];
				int cnt = 0;
				for (int i=0;i<entities.length;i++) {
					if (((PtsPatient) entities[i]) != selected) {
						toDelete[cnt++] = entities[i];
					}
				}
				// 1. Replace all the references of toDelete entities with the selected one
				EntityBase medicalBase = EntitiesSetup.getPtsBase(clientContext);
				EntityCollection examinations = medicalBase.getEntityCollection(clientContext,
						"pts.patients.Examinations");
				// Update Examination entities
				EntityFindConstraints constraints = examinations.createConstraints(clientContext);
				// One "in" constraint over all discarded patients lets a single updateEntities
				// pass repoint their examinations together.
				constraints.setExpression(constraints.in(clientContext, "patient", toDelete));
				jobContext.reportPercentComplete(10F);
				examinations.updateEntities(clientContext, constraints, new ExaminationUpdateAgent(selectedRef));
				jobContext.reportPercentComplete(90F);
				// 2. Remove toDelete entities and create audit trails
				String toEntityName = selected.getPatientID()+": "+selected.getFullName();
				for (int i=0;i<entities.length;i++) {
					// The same reference test as the earlier loop picks the same discarded
					// patients, so each one gets one audit record and is then removed.
					if (((PtsPatient) entities[i]) != selected) {
						PtsPatient patient = (PtsPatient) entities[i];
						PtsAuditRecord.createServerSide(clientContext, 128, 
								patient.getPatientID()+": "+patient.getFullName(), toEntityName, collection.getTitle());
						collection.removeEntity(clientContext, patient.getUID(), true, false, false);
					}
				}
				jobContext.reportPercentComplete(100F);
			}			
		} else {
			// Reached when fewer than two entities are selected.
			clientContext.handleException("PTS0004");
		}
	}

	public String getName() {
		return StringDictionary.getInstance().getString("Label.pts.merge.Patients");
	}
	
	public void refreshViews(ClientJobExecutionContext jobContext) {
		InfoView view = jobContext.getViewContext();
		// The view is refreshed only after a confirmed merge; focus is returned to it either way.
		if (actionConfirmed) view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
		((JPanel) view).requestFocusInWindow();
	}

  public void refreshElementStatus(ActionElement element, InfoView view) {    
    NoahContext clientContext = view.getViewContainer().getClientFrame().getClientContext();        
    // Any exception while reading the user or roles disables the button instead of leaving it in
    // its previous state.
    try {
      UserProfile user = clientContext.getUser();
      element.setEnabled(user.hasRole(clientContext, "SystemAdministrator") ||
      		user.hasRole(clientContext, "Secretary"));
    } catch (Exception e) {
       element.setEnabled(false);
       clientContext.logException(e);
    }
  }  

	/**
	 * Update agent applied to each examination matched by the merge constraint; it holds a
	 * reference to the kept patient rather than the entity itself.
	 */
	static class ExaminationUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 4148413480901879749L;
		EntityRef<PtsPatient> patientRef;
		ExaminationUpdateAgent(EntityRef<PtsPatient> patientRef) {
			this.patientRef = patientRef;
		}
		public boolean enableAuditTrail() {
			return false;
		}
		public void updateEntity(NoahContext context, EntityCollection collection,	Entity entity) throws NoahException {
			PtsExamination examination = (PtsExamination) entity;
			// The patient is fetched from the reference with the context passed to this call, not
			// the one the reference was built with.
			examination.setPatient(context, patientRef.get(context));
			collection.putEntity(context, examination, false, 0);
		}
	}
}
