/*
 * Merges two selected exam sub-categories: the user picks the surviving one in a selection dialog,
 * every examination of the other is reassigned to it, one audit record is written and the other is
 * removed from the collection. run sets actionConfirmed, which refreshViews reads afterwards to
 * decide on an update refresh; refreshElementStatus enables the button by role, and
 * SubCategoryUpdateAgent rewrites each examination during the bulk update.
 */
package com.elvovia.medical.apps.pacs.client.merge;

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
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MergeSubCategoriesButton extends DefaultClientJobButton {
	private static final long serialVersionUID = 851129460127528395L;
	boolean actionConfirmed;
	
	@Override
	public void run(final ClientJobExecutionContext context) throws NoahException {
		NoahContext noahContext = context.getNoahContext();
		InfoView view = context.getViewContext();
		final EntityCollection collection = ((CollectionView)view).getEntityCollection();
		final Entity[] entities = ((CollectionView)view).getSelectedEntities();
		// Reset before anything else, so an early return, a wrong selection count or a cancelled
		// dialog never leaves a refresh pending from an earlier run.
		actionConfirmed = false;
		if (entities == null)
			return;
		// Any count other than two, including an empty selection, is reported through
		// handleException with code PTS0004.
		if (entities.length == 2) {
			final String title = StringDictionary.getInstance().getString("Dialog.MergeSubCategories.title");
			
			final EntitySelectionDialog dialog = view.getViewContainer().getClientFrame().getSelectionDialog(title);
			try {
				// invokeAndWait returns only after the runnable has finished on the Swing event
				// thread, so the selection is read after dialog.open has returned.
				SwingUtilities.invokeAndWait(new Runnable() { 
					public void run() { 
						InfoViewSpec viewSpec = view.getSpec();
						CollectionViewSpec origViewSpec = (CollectionViewSpec)viewSpec;
						
						// The dialog uses a copy of the view's spec, with AddEntity and EditEntity
						// removed from the select mode's main action bar, and lists only the two
						// selected entities.
						CollectionViewSpec colViewSpec = origViewSpec.copy(viewSpec.getName(), true);
						ActionBarSpec actionBar = colViewSpec.getModeSpec("collectionview.Select").getMainActionBar(); //$NON-NLS-1$
						
						actionBar.removeAction("AddEntity"); //$NON-NLS-1$
						actionBar.removeAction("EditEntity"); //$NON-NLS-1$
						
						InfoViewsContents infoViewsContents = new InfoViewsContents(colViewSpec, "collectionview.Select"); //$NON-NLS-1$
						
						infoViewsContents.setInfoSource(collection.getEntityClass(), entities);
						dialog.open(view, infoViewsContents);
	            	} 
				});
			}
			catch(Exception e) {
				noahContext.logException(e);
			}
			
			actionConfirmed = dialog.getSelectedEntity() != null;
			if (actionConfirmed) {
				context.reportStatusMessage(getName());
				context.reportPercentComplete(0);
				
				PtsExamSubCategory targetSubCategory = (PtsExamSubCategory)dialog.getSelectedEntity();
				EntityRef<PtsExamSubCategory> targetSubCategoryRef = new EntityRef<PtsExamSubCategory>(noahContext, targetSubCategory);
				
				PtsExamSubCategory sourceSubCategory = null;
				// Compared by identity: if the target is entities[0], the source is entities[1];
				// otherwise entities[0] becomes the source.
				if ((PtsExamSubCategory)entities[0] == targetSubCategory)
					sourceSubCategory = (PtsExamSubCategory)entities[1];
				else
					sourceSubCategory = (PtsExamSubCategory)entities[0];
				
				EntityCollection examsColl = EntitiesSetup.getPtsBase(noahContext).getEntityCollection(noahContext, "pts.patients.Examinations"); //$NON-NLS-1$
				EntityFindConstraints fc = examsColl.createConstraints(noahContext);
				// Matches the examinations whose subCategory equals the source; updateEntities
				// hands each one to the agent.
				fc.setExpression(fc.eq(noahContext, "subCategory", sourceSubCategory)); //$NON-NLS-1$

				context.reportPercentComplete(10);
				
				examsColl.updateEntities(noahContext, fc, new SubCategoryUpdateAgent(targetSubCategoryRef));
				
				context.reportPercentComplete(90);
				
				// One record covers the whole merge, naming source and target as
				// category/sub-category paths plus the collection title.
				PtsAuditRecord.createServerSide(
					noahContext, 
					128, 
					sourceSubCategory.getCategory(noahContext).getName() + "/" + sourceSubCategory.getName(), //$NON-NLS-1$
					targetSubCategory.getCategory(noahContext).getName() + "/" + targetSubCategory.getName(), //$NON-NLS-1$
					collection.getTitle()
				);
				
				// Removal comes only after the examinations have been moved to the target.
				collection.removeEntity(noahContext, sourceSubCategory.getUID());
				
				context.reportPercentComplete(100);
			}
		}
		else
			noahContext.handleException("PTS0004"); //$NON-NLS-1$
	}

	public String getName() {
		return StringDictionary.getInstance().getString("Label.pts.merge.SubCategories");
	}
	
	@Override
	public void refreshViews(ClientJobExecutionContext context) {
		InfoView view = context.getViewContext();
		
		// Only a confirmed merge refreshes the view; focus goes back to the view panel either way.
		if (actionConfirmed)
			view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
		
		((JPanel)view).requestFocusInWindow();
	}

	public void refreshElementStatus(ActionElement element, InfoView view) {
		NoahContext clientContext = view.getViewContainer().getClientFrame().getClientContext();
		
		try {
			UserProfile user = clientContext.getUser();
			
			// Enabled only for the SystemAdministrator or Secretary role; if reading the user or
			// its roles throws, the button is disabled and the error logged.
			element.setEnabled(
				user.hasRole(clientContext, "SystemAdministrator") || //$NON-NLS-1$
				user.hasRole(clientContext, "Secretary") //$NON-NLS-1$
			);
		}
		catch(Exception e) {
			element.setEnabled(false);
			clientContext.logException(e);
		}
	}
	
	/**
	 * Holds only a reference to the target and resolves it with the context given to each
	 * updateEntity call before setting it and putting the examination back.
	 */
	static class SubCategoryUpdateAgent implements EntityCollectionUpdateAgent {
		private static final long serialVersionUID = -4735402723722433170L;
		EntityRef<PtsExamSubCategory> categoryRef;
		
		SubCategoryUpdateAgent(EntityRef<PtsExamSubCategory> catRef) {
			categoryRef = catRef;
		}
		
		/**
		 * Per-entity audit trail is off; run writes one audit record for the merge instead.
		 */
		public boolean enableAuditTrail() {
			return false;
		}
		
		public void updateEntity(NoahContext noahContext, EntityCollection ec, Entity entity) throws NoahException {
			PtsExamination exam = (PtsExamination)entity;
			exam.setSubCategory(noahContext, categoryRef.get(noahContext));
			ec.putEntity(noahContext, exam);
		}
	}
}
