/*
 * Context given to a ClientTask: it exposes the frame, client context, view, trigger and captured
 * exception, plus displayMessage, which ClientTaskContainer accepts but ignores.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.common.NoahContext;

public interface ClientTaskExecutionContext {

	public NoahContext getNoahContext();

	public ClientFrame getClientFrame();

	public InfoView getViewContext();

	public ActionElement getTrigger();

	public Throwable getExecutionException();

	public void displayMessage( String message );
}
