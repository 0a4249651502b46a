/*
 * Refresh task button for its report view; it leaves the view spec unchanged and only fires an
 * UPDATE refresh on the current view.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;

public class InsuranceReportRefreshButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = 3669868763680214410L;

    /**
     * No details are rebuilt here; the view reloads its data with the spec it already has.
     */
    @Override
    public void refreshViews(ClientTaskExecutionContext taskContext) {
        InfoView _viewContext = taskContext.getViewContext();
        _viewContext.refresh(new RefreshEvent(_viewContext, RefreshEvent.UPDATE));

    }
}
