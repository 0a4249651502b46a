/*
 * Merges several selected modalities into one that the user picks in a selection dialog. The
 * dialog is built on the Swing event thread from a copy of the current view spec, and the pick
 * decides which modality survives. If all selected modalities share the same type name, every
 * examination that uses one of the others is repointed to the survivor. Then each of the others
 * gets an audit record and is removed. run records in actionConfirmed whether a modality was
 * picked, and refreshViews uses that to decide whether to reload the view. refreshElementStatus
 * enables the button only for two roles.
 */
package com.elvovia.medical.apps.pacs.client.merge;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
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
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MergeModalitiesButton extends DefaultClientJobButton {
	private static final long serialVersionUID = -1925937926707931301L;
	/**
	 * Written by run and read by refreshViews afterwards; it becomes true when the dialog returned
	 * a selection, even if the type check later rejects the merge.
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
		// Cleared first so that the null-selection return and the error paths leave no stale
		// refresh request.
		actionConfirmed = false;
		if (selectedEntities == null) {
			return;
		}

		// At least two modalities are required; a single selection goes to the PTS0004 error path.
		if (selectedEntities.length > 1) {
			String selectTitle = StringDictionary.getInstance().getString("Dialog.MergeModalities.title");
			final InfoView finalView = viewContext;
			final EntityCollection finalCollection = collection;
			final EntitySelectionDialog finalDlg = finalView.getViewContainer().getClientFrame().getSelectionDialog(selectTitle);
			try {
				final InfoView finalViewContext = viewContext;
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						InfoViewSpec theViewSpec = finalViewContext.getSpec();
						// The spec returned by copy is edited instead of the view's own spec, so
						// the AddEntity and EditEntity actions are removed only from the dialog's
						// Select mode.
						CollectionViewSpec theSpec = ((CollectionViewSpec)theViewSpec).copy(theViewSpec.getName(), true);
						ActionBarSpec abSpec = theSpec.getModeSpec("collectionview.Select").getMainActionBar();					
						abSpec.removeAction("AddEntity");
						abSpec.removeAction("EditEntity");
						InfoViewsContents contents = new InfoViewsContents(theSpec, 
								 "collectionview.Select");
						// The dialog lists only the selected modalities, so the user can keep only
						// one of them.
						contents.setInfoSource(finalCollection.getEntityClass(), selectedEntities);
						finalDlg.open(finalView, contents);
					}
				});					
			} catch (Exception e) {
				// log message for not discovered exceptions.
				clientContext.logException(e);
			}
			
			// Picking an entity counts as confirmation; closing the dialog without a pick leaves
			// the data untouched.
			actionConfirmed = finalDlg.getSelectedEntity() != null;
			if (actionConfirmed) {
				execContext.reportStatusMessage(this.getName());
				execContext.reportPercentComplete(0.0f);
				PtsModality keptModality = (PtsModality)finalDlg.getSelectedEntity();
				EntityRef<PtsModality> keepModalityRef = new EntityRef<PtsModality>(clientContext,keptModality);
				// All selected modalities must have the type name of the first one. The loop stops
				// at the first mismatch and collects every modality except the kept one, matched
				// by identity. For example, with A, B and C selected, all of the same type, and B
				// kept, mergedModalities becomes [A, C]. The array's length is the selection count
				// minus one.
				boolean allOfSameType = true;
				String modalityTypeName = ((PtsModality)selectedEntities[0]).getType(clientContext).getName(clientContext);
				Object mergedModalities[] = new Object[selectedEntities.length-1];
				int mergedModalitiesCounter = 0;
				for (int selIdx = 0; selIdx< selectedEntities.length && allOfSameType; selIdx ++) {
					PtsModality modality = (PtsModality)selectedEntities[selIdx];
					allOfSameType = modalityTypeName.equals(modality.getType(clientContext).getName(clientContext));
					if (modality != keptModality) {
						mergedModalities[mergedModalitiesCounter++] = selectedEntities[selIdx];
					}
				}
				// On a type mismatch nothing is written, and the PTS0034 error is raised instead.
				if (allOfSameType) {
					EntityCollection examinationCollection = EntitiesSetup.getPtsBase(clientContext).getEntityCollection(clientContext, "pts.patients.Examinations");
					EntityFindConstraints examFindConstraints = examinationCollection.createConstraints(clientContext);
					// Selects examinations whose modality is any of the modalities being merged
					// away.
					examFindConstraints.setExpression(examFindConstraints.in(clientContext,"modality",mergedModalities));
					execContext.reportPercentComplete(10f);
					// Progress jumps from 10 to 90 around this single call, which repoints each
					// matched examination.
					examinationCollection.updateEntities(clientContext, examFindConstraints, new ModalityUpdateAgent(keepModalityRef));
					execContext.reportPercentComplete(90f);
					String mergedInfo = "";
					// The audit text has the form "type name: modality name", built for the kept
					// modality and for each merged one.
					String keptInfo = keptModality.getType(clientContext).getName(clientContext) + ": " + keptModality.getName();
					for (int selIdx = 0; selIdx< selectedEntities.length; selIdx ++) {
						// Each non-kept modality gets its own audit record and is then removed;
						// this happens only after all examinations were moved off it.
						if ((PtsModality)selectedEntities[selIdx] != keptModality) {
							PtsModality modality = (PtsModality)selectedEntities[selIdx];
							String mergedModalityInfo = modality.getType(clientContext).getName(clientContext) + ": " + modality.getName(); 
							PtsAuditRecord.createServerSide(clientContext,128, mergedModalityInfo, keptInfo, collection.getTitle());
							collection.removeEntity(clientContext, modality.getUID(), true, false, false);
						}
					}
					execContext.reportPercentComplete(100f);
				} else {
					// This path still leaves actionConfirmed true, so refreshViews will reload the
					// view.
					clientContext.handleException("PTS0034");
				}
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
			//only system administrators and secretaries can merge modalities
			elem.setEnabled(userprof.hasRole(clientContext, "SystemAdministrator") ||
	                userprof.hasRole(clientContext, "Secretary"));
		} catch (Exception ex) {
			elem.setEnabled(false);
			clientContext.logException(ex);
		}
	}
	
	/**
	 * Points one examination at the kept modality, resolved through the reference for each call,
	 * and writes it back with putEntity.
	 */
	static class ModalityUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = 8896014953165186818L;
		EntityRef<PtsModality> keepModalityRef;
		
		ModalityUpdateAgent(EntityRef<PtsModality> keepModalityRef) {
			this.keepModalityRef = keepModalityRef;
		}
		
		/**
		 * Per-entity audit is off because run records one audit entry for each merged modality.
		 */
		public boolean enableAuditTrail() {
			return false;
		}
		
		public void updateEntity(NoahContext context,
				EntityCollection ec,
				Entity entity) throws NoahException {
			PtsExamination examination = (PtsExamination)entity;
			examination.setModality(context, keepModalityRef.get(context));
			ec.putEntity(context, examination,false,0);
		}
	};	
}
