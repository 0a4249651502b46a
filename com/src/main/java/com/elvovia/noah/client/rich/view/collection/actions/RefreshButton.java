/*
 * Refreshes the view the button belongs to: refreshViews takes the view from the execution context
 * and passes it an UPDATE RefreshEvent whose source is that same view. run is not overridden here,
 * so this class changes only the refresh step.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;

public class RefreshButton extends DefaultClientTaskButton
{
    private static final long serialVersionUID = -2468345911872856692L;
    
    @Override
    public void refreshViews(ClientTaskExecutionContext executionContext)
    {
        InfoView infoView = executionContext.getViewContext();
        RefreshEvent refreshEvent = new RefreshEvent(infoView, RefreshEvent.UPDATE);
        infoView.refresh(refreshEvent);
    }
}
