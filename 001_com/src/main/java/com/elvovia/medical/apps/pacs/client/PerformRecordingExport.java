package com.elvovia.medical.apps.pacs.client;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahException;

public class PerformRecordingExport extends DefaultClientTaskButton {

	private static final long serialVersionUID = -6972739557191713357L;
  
	@Override
	public void run(ClientTaskExecutionContext ctx1) throws NoahException {

		ctx1.getNoahContext();
		
		InfoView view = ctx1.getViewContext();
		
		// When the active view is not an entity view, its parent view is used instead.
		if (!(view instanceof EntityView)){
			view = view.getParentView();
		}

	}
	
	@Override
	public void refreshViews(ClientTaskExecutionContext ctx) {
		
		InfoView view = ctx.getViewContext();		
		// Refreshes the active view after the task has run.
		view.refresh(new RefreshEvent(view, 2));
		
	}
	
	@Override

	public void refreshElementStatus(ActionElement element, 
									InfoView activeView) {					
	
		activeView.getContext();
		
		// Same fallback to the parent view as in run().
		if (!(activeView instanceof EntityView)){
			activeView = activeView.getParentView();
		}
		
	}
	

}
