/*
 * Task button whose view refresh sends an UPDATE RefreshEvent to the view the task ran in, so a
 * report such as the daily exams list runs its query again with the current parameters.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;

public class DailyExamsReportRefreshButton extends DefaultClientTaskButton
{

    private static final long serialVersionUID = -7141851131950209791L;

    /**
     * The view is taken from the task's execution context and is both the source of the event and
     * the target of the refresh.
     */
    @Override
    public void refreshViews(ClientTaskExecutionContext context)
    {
        InfoView view = context.getViewContext();
        view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
    }

}
