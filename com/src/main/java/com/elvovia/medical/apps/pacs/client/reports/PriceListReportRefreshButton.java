/*
 * After its task runs, the button sends an UPDATE refresh event to the view it was triggered from.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;

public class PriceListReportRefreshButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = 1785674788179566468L;

	public PriceListReportRefreshButton() {
		super();
	}

	@Override
	public void refreshViews(ClientTaskExecutionContext taskContext) {
		InfoView sender = taskContext.getViewContext();
		// refresh mode 2
		sender.refresh(new RefreshEvent(sender, RefreshEvent.UPDATE));
	}
	
}
