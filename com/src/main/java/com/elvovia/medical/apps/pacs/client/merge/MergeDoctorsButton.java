package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinicDoctorRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptDoctorRel;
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
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * {@link MergeDoctorsButton} is a CollectionView job. It can be used to merge two Doctor entities.
 * The merge is performed in two steps: (i) the user selects one entity from a set of entities which will
 * be preserved, (ii) all the references of the remaining entities are updated to point to the
 * selected entity.
 * 
 */
public class MergeDoctorsButton extends DefaultClientJobButton {

	/**
	 * Set by run() and read by refreshViews(), so the view is refreshed only after a merge went
	 * through.
	 */
	private static final long serialVersionUID = 4806927375149732328L;
	boolean actionConfirmed;

	public String getName() {
		return StringDictionary.getInstance().getString("Label.pts.merge.Doctors");
	}

	public void run(ClientJobExecutionContext jobContext) throws NoahException {
		// Access context parameters for the job
		NoahContext clientContext = jobContext.getNoahContext();
		final InfoView view = jobContext.getViewContext();
		final EntityCollection collection = ((CollectionView) view).getEntityCollection();
		final Entity[] entities = ((CollectionView) view).getSelectedEntities();
		actionConfirmed = false;
		// No selection means there is nothing to merge, and no message is shown.
		if (entities == null) return;
		// Exactly two doctors are merged; any other count reports PTS0004 and changes nothing.
		if (entities.length == 2) {
			// Perform merge: open a dialog box to select an entity to be preserved
			final String dialogTitle = StringDictionary.getInstance().getString("Dialog.MergeDoctors.title");
			final EntitySelectionDialog dialog = view.getViewContainer().getClientFrame().
					getSelectionDialog(dialogTitle);
			try {
				// invokeAndWait runs the dialog setup on the Swing event thread and blocks this
				// job thread until it returns, so the selection is read only after dialog.open has
				// returned.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Copy the view specification, and adapt it so that to enable entity selection
			      InfoViewSpec viewSpec = view.getSpec();       
			      // Working on a copy keeps the action removals below off the live view's own
			      // spec.
			      viewSpec = ((CollectionViewSpec) viewSpec).copy(viewSpec.getName(), true);
			      ActionBarSpec mainActions = ((CollectionViewSpec) viewSpec).getModeSpec("collectionview.Select").getMainActionBar();
			      // Without Add and Edit, the dialog only offers a choice among the two selected
			      // doctors.
			      mainActions.removeAction("AddEntity");
			      mainActions.removeAction("EditEntity");
			      InfoViewsContents contents = new InfoViewsContents((CollectionViewSpec) viewSpec, "collectionview.Select");
						contents.setInfoSource(collection.getEntityClass(), entities);
						dialog.open(view, contents);
					}						
				});
			} catch (Exception e) {
				clientContext.logException(e);
			}
			// A cancelled dialog or a failure while opening it leaves no selection, so nothing is
			// changed and no refresh follows.
			actionConfirmed = (dialog.getSelectedEntity() != null);
			if (actionConfirmed) {
				// Do the merging
				jobContext.reportStatusMessage(getName());
				jobContext.reportPercentComplete(0F);
				PtsDoctor selected = (PtsDoctor) dialog.getSelectedEntity();
				EntityRef<PtsDoctor> selectedRef = new EntityRef<PtsDoctor>(clientContext, selected);
				// Matching is by reference, so the chosen doctor must be the very object from the
				// selection array; the other one is discarded.
				PtsDoctor toDelete = (((PtsDoctor) entities[0]) == selected) ?
					(PtsDoctor) entities[1] : (PtsDoctor) entities[0];
				// (i) Update first diagnosing doctor references from examinations
				EntityBase ptsBase = EntitiesSetup.getPtsBase(clientContext);
				EntityCollection examinations = ptsBase.getEntityCollection(clientContext, "pts.patients.Examinations");
				EntityFindConstraints constraints = examinations.createConstraints(clientContext);
				// First and final diagnosing doctor are separate fields, so each gets its own
				// query and update agent.
				constraints.andExpression(constraints.eq(clientContext, "firstDiagnosingDoctor", toDelete));
				examinations.updateEntities(clientContext, constraints, new FirstDoctorUpdateAgent(selectedRef));
				jobContext.reportPercentComplete(25F);
				// (ii) Update final diagnosing doctor references from examinations
				constraints = examinations.createConstraints(clientContext);
				constraints.andExpression(constraints.eq(clientContext, "diagnosingDoctor", toDelete));
				examinations.updateEntities(clientContext, constraints, new DoctorUpdateAgent(selectedRef));
				jobContext.reportPercentComplete(50F);
				// (iii) Update DptDoctorRel entities and remove duplicated references
				EntityCollection dptDoctorRels = ptsBase.getEntityCollection(clientContext, "pts.personnel.DptDoctorRel");
				// Find all the departments of the selected item
				constraints = dptDoctorRels.createConstraints(clientContext);
				// The survivor's existing links are loaded first so that links duplicated by the
				// merge can be detected.
				constraints.andExpression(constraints.eq(clientContext, "doctor", selected));
				EntityFindSet selectedRelSet = dptDoctorRels.findEntities(clientContext, 
						constraints, 20);
				// Find all the departments of the toDelete item
				constraints = dptDoctorRels.createConstraints(clientContext);
				constraints.andExpression(constraints.eq(clientContext, "doctor", toDelete));
				EntityFindSet toDeleteRelSet = dptDoctorRels.findEntities(clientContext, 
						constraints, 20);
				// Update the toDeleteRelSet set and remove duplicated entries
				PtsDptDoctorRel dptDoctorRel = null;
				// getEntityAt is 1-based, so the loops run from 1 to size inclusive.
				int size = toDeleteRelSet.getSize();
				for (int i=1;i<=size;i++) {
					dptDoctorRel = (PtsDptDoctorRel) toDeleteRelSet.getEntityAt(clientContext, i);				
					// Search if dptDoctorRel entity is available in the selected rel set
					PtsDepartment dpt = dptDoctorRel.getDepartment(clientContext);
					boolean found = false;
					// Stops at the first match; the cost is size times the survivor's link count.
					for (int k=1;k<=selectedRelSet.getSize() && !found;k++) {
						// Departments are matched by UID, as each lookup returns its own instance.
						if (dpt.getUID() == ((PtsDptDoctorRel)selectedRelSet.getEntityAt(clientContext, k)).
								getDepartment(clientContext).getUID()) {
							found = true;
						}
					}
					// If the survivor is already linked to this department, repointing would
					// create a second row for the same pair, so the row is deleted instead.
					if (found) {
						// The relationship row is duplicated
						dptDoctorRels.removeEntity(clientContext, dptDoctorRel.getUID());
					} else {
						// Update doctor reference in current row
						dptDoctorRel.setDoctor(clientContext, selectedRef.get(clientContext));
						// The survivor is resolved through selectedRef rather than the dialog
						// object.
						dptDoctorRels.putEntity(clientContext, dptDoctorRel);
					}
				}
				// (iv) Update ClinicDoctorRel entities and remove duplicated references
				EntityCollection clinicDoctorRels = ptsBase.getEntityCollection(clientContext, "pts.personnel.ClinicDoctorRel");
				// Find all the clinics of the selected item
				constraints = clinicDoctorRels.createConstraints(clientContext);
				// Same duplicate handling as for departments, applied to clinic links.
				constraints.andExpression(constraints.eq(clientContext, "doctor", selected));
				selectedRelSet = clinicDoctorRels.findEntities(clientContext, 
						constraints, 20);
				// Find all the clinics of the toDelete item
				constraints = clinicDoctorRels.createConstraints(clientContext);
				constraints.andExpression(constraints.eq(clientContext, "doctor", toDelete));
				toDeleteRelSet = clinicDoctorRels.findEntities(clientContext, 
						constraints, 20);
				// Update the toDeleteRelSet set and remove duplicated entries
				PtsClinicDoctorRel clinicDoctorRel = null;
				size = toDeleteRelSet.getSize();
				for (int i=1;i<=size;i++) {
					clinicDoctorRel = (PtsClinicDoctorRel) toDeleteRelSet.getEntityAt(clientContext, i);				
					// Search if clinicDoctorRel entity is available in the selected rel set
					PtsClinic clin = clinicDoctorRel.getClinic(clientContext);
					boolean found = false;
					for (int k=1;k<=selectedRelSet.getSize() && !found;k++) {
						// Clinics are matched by UID, as each lookup returns its own instance.
						if (clin.getUID() == ((PtsClinicDoctorRel) selectedRelSet.getEntityAt(clientContext, k)).
								getClinic(clientContext).getUID()) {
							found = true;
						}
					}
					if (found) {
						// The relationship row is duplicated
						clinicDoctorRels.removeEntity(clientContext, clinicDoctorRel.getUID());
					} else {
						// Update doctor reference in current row
						clinicDoctorRel.setDoctor(clientContext, selectedRef.get(clientContext));
						clinicDoctorRels.putEntity(clientContext, clinicDoctorRel);
					}
				}
				jobContext.reportPercentComplete(90F);
				// (v) Remove all the referencing StatisticalReporting entities
				EntityCollection stReports = ptsBase.getEntityCollection(clientContext, "pts.reporting.StatisticalReporting");
				// Statistical reporting rows of the discarded doctor are deleted, not moved to the
				// survivor.
				constraints = stReports.createConstraints(clientContext);
				constraints.andExpression(constraints.eq(clientContext, "doctor", toDelete));
				stReports.removeEntities(clientContext, constraints);
				// The audit text is built from the discarded doctor's title and name, so it is
				// created before that doctor is removed. The removal comes last, after every
				// reference has been repointed or deleted.
				jobContext.reportPercentComplete(90F);
				// (vi) Create an audit trail record
				PtsAuditRecord.createServerSide(clientContext, 128, 
						toDelete.getTitle(clientContext)+", "+toDelete.getFullName(), selected.getTitle(clientContext)+
						", "+selected.getFullName(), collection.getTitle());
				// (vii) Remove the discarded entity
				collection.removeEntity(clientContext, toDelete.getUID());
				jobContext.reportPercentComplete(100F);
			}
		} else {
			clientContext.handleException("PTS0004");
		}
	}

	public void refreshViews(ClientJobExecutionContext jobContext) {
		InfoView view = jobContext.getViewContext();
		if (actionConfirmed) view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
		((JPanel) view).requestFocusInWindow();
	}

  public void refreshElementStatus(ActionElement element, InfoView view) {    
    NoahContext clientContext = view.getViewContainer().getClientFrame().getClientContext();        
    try {
      UserProfile user = clientContext.getUser();
      // Enabled only for SystemAdministrator or Secretary; any failure while checking roles
      // disables the button.
      element.setEnabled(user.hasRole(clientContext, "SystemAdministrator") ||
      		user.hasRole(clientContext, "Secretary"));
    } catch (Exception e) {
       element.setEnabled(false);
       clientContext.logException(e);
    }
  }  

	/**
	 * Moves an examination's first diagnosing doctor to the referenced doctor and stores it.
	 */
	static class FirstDoctorUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 2184048495808544464L;
		EntityRef<PtsDoctor> doctorRef; 
		FirstDoctorUpdateAgent(EntityRef<PtsDoctor> doctorRef) {
			this.doctorRef = doctorRef;
		}
		public boolean enableAuditTrail() {
			// Per-row audit is off; the job writes one audit record for the whole merge.
			return false;
		}
		public void updateEntity(NoahContext context, EntityCollection collection,
				Entity entity) throws NoahException {
			PtsExamination examination = (PtsExamination) entity;
			examination.setFirstDiagnosingDoctor(context, doctorRef.get(context));        
      collection.putEntity(context, examination);
		}		
	}
	
	/**
	 * Moves an examination's final diagnosing doctor to the referenced doctor and stores it.
	 */
	static class DoctorUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 3659711713707209165L;
		EntityRef<PtsDoctor> doctorRef; 
		DoctorUpdateAgent(EntityRef<PtsDoctor> doctorRef) {
			this.doctorRef = doctorRef;
		}
		public boolean enableAuditTrail() {
			return false;
		}
		public void updateEntity(NoahContext context, EntityCollection collection,
				Entity entity) throws NoahException {
			PtsExamination examination = (PtsExamination) entity;
			examination.setDiagnosingDoctor(context, doctorRef.get(context));        
      collection.putEntity(context, examination);			
		}
	}

	/**
	 * Points a department-doctor link at the referenced doctor and stores it.
	 */
	static class DptDoctorUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 4080343869532523966L;
		EntityRef<PtsDoctor> doctorRef; 
		DptDoctorUpdateAgent(EntityRef<PtsDoctor> doctorRef) {
			this.doctorRef = doctorRef;
		}
		public boolean enableAuditTrail() {
			return false;
		}
		public void updateEntity(NoahContext context, EntityCollection collection,
				Entity entity) throws NoahException {
			PtsDptDoctorRel rel = (PtsDptDoctorRel) entity;
			rel.setDoctor(context, doctorRef.get(context));        
      collection.putEntity(context, rel);			
		}				
	}

	/**
	 * Points a clinic-doctor link at the referenced doctor and stores it.
	 */
	static class ClinicDoctorUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 10218580484381915L;
		EntityRef<PtsDoctor> doctorRef; 
		ClinicDoctorUpdateAgent(EntityRef<PtsDoctor> doctorRef) {
			this.doctorRef = doctorRef;
		}
		public boolean enableAuditTrail() {
			return false;
		}
		public void updateEntity(NoahContext context, EntityCollection collection,
				Entity entity) throws NoahException {
			PtsClinicDoctorRel rel = (PtsClinicDoctorRel) entity;
			rel.setDoctor(context, doctorRef.get(context));        
      collection.putEntity(context, rel);			
		}				
	}	
}
