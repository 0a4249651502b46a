/*
 * Refreshes the report view with an UPDATE event and leaves its spec as it is, unlike the billing
 * refresh button, which rebuilds the detail tables first.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;

public class CategoryReportRefreshButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = 1057852316830861787L;

	@Override
	public void refreshViews(ClientTaskExecutionContext taskContext) {
		final InfoView sourceView = taskContext.getViewContext();
		RefreshEvent refreshEvent = new RefreshEvent(sourceView, RefreshEvent.UPDATE);
		sourceView.refresh(refreshEvent);
	}

}
