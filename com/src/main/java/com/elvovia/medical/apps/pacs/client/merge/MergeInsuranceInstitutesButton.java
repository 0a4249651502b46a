/*
 * Merges two selected insurance institutes into one. run asks the user to confirm on the Swing
 * event thread and then points every patient that uses the second institute at the first. It then
 * writes an audit record and removes the second institute from the collection. run sets
 * actionConfirmed, and refreshViews reads it afterwards to decide whether the view must be
 * reloaded. refreshElementStatus enables the button only for users holding one of two roles.
 */
package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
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

public class MergeInsuranceInstitutesButton extends DefaultClientJobButton {
	
	private static final long serialVersionUID = -8175930036524624203L;
	/**
	 * Set by run and read by refreshViews, so refreshViews is only meaningful after run has
	 * finished for the same job.
	 */
	boolean actionConfirmed;
	
	/**
	 * Executes the action of this action element
	 * @param execContext
	 * @throws NoahException
	 */
	public void run(ClientJobExecutionContext execContext) throws NoahException {
		NoahContext clientContext = execContext.getNoahContext();
		InfoView view = execContext.getViewContext();
		EntityCollection collection = ((CollectionView)view).getEntityCollection();
		Entity selectedEntities[] = ((CollectionView)view).getSelectedEntities();
		// Reset before any early exit so that a cancelled, rejected or empty run never triggers a
		// refresh left over from an earlier run.
		actionConfirmed = false;
		if (selectedEntities == null) {
			return;
		}

		// Exactly two entities must be selected; one, three or more all go to the PTS0004 error
		// path and nothing is changed.
		if (selectedEntities.length == 2) {
			String confirmTitle = StringDictionary.getInstance().getString("Dialog.MergeInsuranceInstitutes.title");
			final InfoView finalView = view;
			final EntityCollection finalCollection = collection;
			final ConfirmActionDialog finalDlg = finalView.getViewContainer().getClientFrame().getConfirmActionDialog(confirmTitle);
			try {
				// invokeAndWait runs the dialog setup on the event thread and blocks this job
				// thread until open returns, so the isConfirmed check below sees the dialog's
				// state after open. Any exception is only logged, and the method then continues
				// with that check.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						InfoViewsContents contents = new InfoViewsContents(finalView.getSpec(), 
								 "collectionview.Confirm");
						contents.setInfoSource(finalCollection.getEntityClass(), selectedEntities);
						finalDlg.open(finalView, contents);
					}
				});
			} catch (Exception e) {
				// log message for not discovered exceptions.
				clientContext.logException(e);
			}

			actionConfirmed = finalDlg.isConfirmed();
			if (actionConfirmed) {
				execContext.reportStatusMessage(this.getName());
				execContext.reportPercentComplete(0.0f);
				// Which institute survives depends only on selection order: index 0 is kept and
				// index 1 is merged away.
				PtsInsuranceInstitute keptInsurance = (PtsInsuranceInstitute)selectedEntities[0];
				// The agent holds a reference to the kept institute rather than the entity itself
				// and resolves it with get(context) for each patient it updates.
				EntityRef<PtsInsuranceInstitute> keepInsuranceRef = new EntityRef<PtsInsuranceInstitute>(clientContext,keptInsurance);
				PtsInsuranceInstitute mergedInsurance = (PtsInsuranceInstitute)selectedEntities[1];
				EntityCollection patientCollection = EntitiesSetup.getPtsBase(clientContext).getEntityCollection(clientContext, "pts.patients.Patients");
				EntityFindConstraints patientFindConstraints = patientCollection.createConstraints(clientContext);
				// Matches patients whose insurance equals the institute being merged away.
				patientFindConstraints.setExpression(patientFindConstraints.eq(clientContext,"insurance",mergedInsurance));
				execContext.reportPercentComplete(10f);
				// Applies InsuranceUpdateAgent to each matching patient; progress jumps from 10 to
				// 90 around this single call.
				patientCollection.updateEntities(clientContext, patientFindConstraints,new InsuranceUpdateAgent(keepInsuranceRef));
				execContext.reportPercentComplete(90f);
				// The audit entry is written before removal, using both names taken from the
				// in-memory entities.
				PtsAuditRecord.createServerSide(clientContext,128, mergedInsurance.getName(), keptInsurance.getName(), collection.getTitle());
				// Removal comes after the patients have been repointed, so none of the matched
				// patients is left referring to the removed institute.
				collection.removeEntity(clientContext, mergedInsurance.getUID());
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
		return StringDictionary.getInstance().getString("Label.pts.merge.InsuranceInstitutes");
	}

	/**
	 * Commands the view to refresh
	 * @param execContext
	 */
	public void refreshViews(ClientJobExecutionContext execContext) {
		InfoView viewContext = execContext.getViewContext();
		// The view is reloaded only after a confirmed merge, but focus is returned to the panel in
		// every case, which requires the view to be a JPanel.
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
			//only system administrators and secretaries can merge insurance institutes
			elem.setEnabled(userprof.hasRole(clientContext, "SystemAdministrator") ||
	                userprof.hasRole(clientContext, "Secretary"));
		} catch (Exception ex) {
			// If the user or the role lookup fails, the button is disabled rather than left in its
			// previous state.
			elem.setEnabled(false);
			clientContext.logException(ex);
		}
	}
	
	/**
	 * Repoints one patient at the kept institute and stores it back into the collection that
	 * passed it in.
	 */
	static class InsuranceUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 8526749224174512069L;
		EntityRef<PtsInsuranceInstitute> insuranceRef;
		
		InsuranceUpdateAgent(EntityRef<PtsInsuranceInstitute> insuranceRef) {
			this.insuranceRef = insuranceRef;
		}
		
		/**
		 * Per-entity audit is switched off; run writes a single audit record for the whole merge
		 * instead.
		 */
		public boolean enableAuditTrail() {
			return false;
		}
		
		public void updateEntity(NoahContext context,
				EntityCollection ec,
				Entity entity) throws NoahException {
			PtsPatient patient = (PtsPatient)entity;
			patient.setInsurance(context, insuranceRef.get(context));
			ec.putEntity(context, patient);
		}
	};	
}
