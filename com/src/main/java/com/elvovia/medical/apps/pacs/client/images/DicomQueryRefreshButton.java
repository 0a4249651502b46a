/*
 * Re-runs a study query kept by the current view, then refreshes that view. run takes the query
 * parameters from the view's info source and refreshes their studies with the task's context.
 * refreshViews sends the same view an update event.
 */
package com.elvovia.medical.apps.pacs.client.images;

import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryParams;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class DicomQueryRefreshButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = -4531385215212999675L;
	
	/**
	 * Re-runs the study query kept in the view's info source, which must be a DicomQueryParams.
	 */
	public void run(ClientTaskExecutionContext taskContext) 
		throws NoahException {
		
		NoahContext noahContext = taskContext.getNoahContext();
		DicomQueryParams params = (DicomQueryParams) taskContext.getViewContext()
			.getInfoSource();
		
		params.refreshStudies(noahContext);
	}
	
	public void refreshViews(ClientTaskExecutionContext taskContext) {
        InfoView view = taskContext.getViewContext();
        // The refresh event names this same view as its source and asks it for an update.
        view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
    }
}
