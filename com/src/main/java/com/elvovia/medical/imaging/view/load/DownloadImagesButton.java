/*
 * Queues image downloads for the patients or examinations selected in a collection view. Row
 * selection enables the button, and run climbs from an entity view to the owning list. It then
 * hands each examination UID to the frame's shared ImageLoaderManager with a factor of 1.0.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.find.EntityFindSet;

public class DownloadImagesButton extends DefaultClientTaskButton {
	private static final long serialVersionUID = -2842821492674270081L;
	boolean taskPerformed = false;
	

	public DownloadImagesButton() {	
		
	}
	
	@Override
	public void refreshElementStatus(ActionElement element, InfoView parentView) {
		// Inside a list the button follows the selection; in any other view it stays enabled.
		if (parentView instanceof CollectionView) {
			CollectionView collectionView = (CollectionView) parentView;
			
			element.setEnabled(collectionView.isAnyRowSelected());
		} else {
			element.setEnabled(true);
		}
	}

	@Override
	public void refreshViews(ClientTaskExecutionContext ctx) {	
	}

	@Override
	public void run(ClientTaskExecutionContext ctx) throws NoahException {
		InfoView infoView = ctx.getViewContext();
		// From an entity view the list is the parent, or the grandparent when the parent is itself
		// a JEntityView; whatever view remains is cast to CollectionView, so a view of another
		// kind makes the cast throw.
		if (infoView instanceof EntityView) {
			// The actual view to deal with is the parent
			infoView = infoView.getParentView();
			if (infoView instanceof JEntityView) {
				infoView = infoView.getParentView();
			}
		}
		CollectionView vwList = (CollectionView) infoView;
		Entity[] entitiesToImport = vwList.getSelectedEntities();
		if (entitiesToImport != null) {
			StringDictionary.getInstance();
			ClientFrame frame = vwList.getViewContainer().getClientFrame();
			NoahContext noahContext = ctx.getNoahContext();
			ImageLoaderManager loader = ImageLoaderManager.getInstance(frame.getFrameContext());					
			for (Entity entity : entitiesToImport) {
				if (entity instanceof PtsPatient) {
					PtsPatient pat = (PtsPatient) entity;
					// A patient is expanded into its examinations; the loop runs from 1 to the
					// size inclusive, so getEntityAt is addressed with one-based positions here.
					EntityFindSet examList = pat.getExaminations(noahContext).getEntities(noahContext, 20);
					int count = examList.getSize();
					for (int i=1; i<=count; i++) {
						PtsImagingExamination exam = (PtsImagingExamination) examList.getEntityAt(noahContext, i);
						loader.loadImages(exam.getUID(), 1.0f);
					}
				} else if (entity instanceof PtsImagingExamination) {
					PtsImagingExamination exam = (PtsImagingExamination) entity;
					loader.loadImages(exam.getUID(), 1.0f);
				}
			}
		}	
	
	}
}
