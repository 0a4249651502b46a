/*
 * Merges several selected patients into one that the user picks in a selection dialog. The dialog
 * is built on the Swing event thread from a copy of the current view spec. Every examination that
 * belongs to one of the other patients is moved to the chosen patient. Then each of the other
 * patients gets an audit record and is removed from the collection. run stores in actionConfirmed
 * whether a patient was picked, refreshViews reloads the view only in that case, and
 * refreshElementStatus enables the button for two roles only.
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
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MergePatientsButton extends DefaultClientJobButton {
	private static final long serialVersionUID = 6453994541203251750L;
	/**
	 * Shared between run and refreshViews; true only when the selection dialog returned a patient
	 * during the latest run.
	 */
	boolean actionConfirmed;
	
	/**
	 * Executes the action of this action element
	 * @param execContext
	 * @throws NoahException
	 */
	public void run(ClientJobExecutionContext execContext) throws NoahException {
		NoahContext clientContext = execContext.getNoahContext();
		InfoView viewContext = execContext.getViewContext();
		EntityCollection collection = ((CollectionView)viewContext).getEntityCollection();
		Entity selectedEntities[] = ((CollectionView)viewContext).getSelectedEntities();
		// Cleared before the early return and the error path so that they never cause a view
		// reload.
		actionConfirmed = false;
		if (selectedEntities == null) {
			return;
		}

		// Fewer than two selected patients goes to the PTS0004 error path without any change.
		if (selectedEntities.length > 1) {
			String selectTitle = StringDictionary.getInstance().getString("Dialog.MergePatients.title");
			final InfoView finalView = viewContext;
			final EntityCollection finalCollection = collection;
			final EntitySelectionDialog finalDlg = finalView.getViewContainer().getClientFrame().getSelectionDialog(selectTitle);
			try {
				final InfoView finalViewContext = viewContext;
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						InfoViewSpec theViewSpec = finalViewContext.getSpec();
						// The Select mode's action bar is edited on the copy, not on the view's
						// own spec, so the dialog offers no AddEntity or EditEntity while the
						// original view keeps both.
						CollectionViewSpec theSpec = ((CollectionViewSpec)theViewSpec).copy(theViewSpec.getName(), true);
						ActionBarSpec abSpec = theSpec.getModeSpec("collectionview.Select").getMainActionBar();					
						abSpec.removeAction("AddEntity");
						abSpec.removeAction("EditEntity");
						InfoViewsContents contents = new InfoViewsContents(theSpec, 
								 "collectionview.Select");
						contents.setInfoSource(finalCollection.getEntityClass(), selectedEntities);
						// invokeAndWait blocks this job thread until open returns on the event
						// thread; exceptions are only logged, and the selection is read
						// afterwards.
						finalDlg.open(finalView, contents);
					}
				});					
			} catch (Exception e) {
				// log message for not discovered exceptions.
				clientContext.logException(e);
			}
			
			// Confirmation is simply the presence of a selected patient; with no pick the method
			// ends without changing anything.
			actionConfirmed = finalDlg.getSelectedEntity() != null;
			if (actionConfirmed) {
				execContext.reportStatusMessage(this.getName());
				execContext.reportPercentComplete(0.0f);
				PtsPatient keptPatient = (PtsPatient)finalDlg.getSelectedEntity();
				EntityRef<PtsPatient> keepPatientRef = new EntityRef<PtsPatient>(clientContext,keptPatient);
				// Collects all selected patients except the kept one, matched by identity. For
				// example, with P1, P2 and P3 selected and P3 kept, the array is [P1, P2], one
				// slot shorter than the selection.
				Object mergedPatients[] = new Object[selectedEntities.length-1];
				int mergedPatientsCounter = 0;
				for (int selIdx = 0; selIdx< selectedEntities.length; selIdx ++) {
					if ((PtsPatient)selectedEntities[selIdx] != keptPatient) {
						mergedPatients[mergedPatientsCounter++] = selectedEntities[selIdx];
					}
				}
				EntityCollection examinationCollection = EntitiesSetup.getPtsBase(clientContext).getEntityCollection(clientContext, "pts.patients.Examinations");
				EntityFindConstraints examFindConstraints = examinationCollection.createConstraints(clientContext);
				// Selects examinations whose patient is any of the patients being merged away.
				examFindConstraints.setExpression(examFindConstraints.in(clientContext,"patient",mergedPatients));
				execContext.reportPercentComplete(10f);
				// PatientUpdateAgent reassigns each matched examination; progress moves from 10 to
				// 90 around this call.
				examinationCollection.updateEntities(clientContext, examFindConstraints, new PatientUpdateAgent(keepPatientRef));
				execContext.reportPercentComplete(90f);
				String mergedInfo = "";
				// The audit text is "patientID: full name" for the kept patient and for each
				// merged patient.
				String keptInfo = keptPatient.getPatientID() + ": " + keptPatient.getFullName();
				for (int selIdx = 0; selIdx< selectedEntities.length; selIdx ++) {
					// The same identity test as above ensures that the kept patient is never
					// audited as merged and never removed.
					if ((PtsPatient)selectedEntities[selIdx] != keptPatient) {
						PtsPatient patient = (PtsPatient)selectedEntities[selIdx];
						String mergedPatientInfo = patient.getPatientID() + ": " + patient.getFullName(); 
						PtsAuditRecord.createServerSide(clientContext,128, mergedPatientInfo, keptInfo, collection.getTitle());
						// Each patient is removed only after its examinations were moved, so none
						// of the matched examinations is left pointing at a removed patient.
						collection.removeEntity(clientContext, patient.getUID(), true, false, false);
					}
				}
				execContext.reportPercentComplete(100f);
			}
		}
		else {
			clientContext.handleException("PTS0004");
		}
	}
	
	/**
	 * Return name of the action, which is used as label of corresponding
	 * action elements.
	 * @return name of the action
	 */
	public String getName() {
		return StringDictionary.getInstance().getString("Label.pts.merge.Patients");
	}

	/**
	 * Commands the view to refresh
	 * @param execContext
	 */
	public void refreshViews(ClientJobExecutionContext execContext) {
		InfoView viewContext = execContext.getViewContext();
		// The reload happens only after a merge; the focus request always runs and needs the view
		// to be a JPanel.
		if (actionConfirmed) {
			RefreshEvent refreshEvent = new RefreshEvent(viewContext,RefreshEvent.UPDATE);
			viewContext.refresh(refreshEvent);
		}
		((JPanel)viewContext).requestFocusInWindow();
	}
	
	public void refreshElementStatus(ActionElement elem, InfoView viewContext) {
		NoahContext clientContext = viewContext.getViewContainer().getClientFrame().getClientContext();
		try {
			UserProfile userprof = clientContext.getUser();
			//only system administrators and secretaries can merge patients
			elem.setEnabled(userprof.hasRole(clientContext, "SystemAdministrator") ||
	                userprof.hasRole(clientContext, "Secretary"));
		} catch (Exception ex) {
			// Any failure while reading the user or roles leaves the button disabled.
			elem.setEnabled(false);
			clientContext.logException(ex);
		}
	}
	
	/**
	 * Sets an examination's patient to the kept patient, resolved through the reference against
	 * the given context, and stores it back.
	 */
	static class PatientUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 2937478149066116929L;
		EntityRef<PtsPatient> patientRef;
		
		PatientUpdateAgent(EntityRef<PtsPatient> patientRef) {
			this.patientRef = patientRef;
		}
		
		/**
		 * Per-examination audit is off; run writes one audit record for each merged patient
		 * instead.
		 */
		public boolean enableAuditTrail() {
			return false;
		}
		
		public void updateEntity(NoahContext context,
				EntityCollection ec,
				Entity entity) throws NoahException {
			PtsExamination examination = (PtsExamination)entity;
			examination.setPatient(context, patientRef.get(context));
			ec.putEntity(context, examination,false,0);
		}
	};	
}
