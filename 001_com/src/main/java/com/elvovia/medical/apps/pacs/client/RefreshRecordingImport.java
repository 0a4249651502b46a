package com.elvovia.medical.apps.pacs.client;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class RefreshRecordingImport extends DefaultClientTaskButton
{
	private static final long serialVersionUID = -6972739557191713357L;

	@Override
	public void run( ClientTaskExecutionContext ctx ) throws NoahException
	{
		NoahContext ntx = ctx.getNoahContext();
		InfoView view = ctx.getViewContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();
	}

	@Override
	public void refreshViews( ClientTaskExecutionContext ctx )
	{
		InfoView view = ctx.getViewContext();
		view.refresh( new RefreshEvent( view, 2 ) );
	}

	@Override
	public void refreshElementStatus( ActionElement control, InfoView view )
	{
		NoahContext ntx = view.getContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

	}

}
