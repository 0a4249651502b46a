/*
 * Context handed to a ClientJob: it exposes the frame, client context, view, triggering action and
 * captured exception, plus every ProgressReporter call, which ClientJobContainer forwards to the
 * reporter it chose.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.common.NoahContext;

public interface ClientJobExecutionContext extends ProgressReporter {

	public NoahContext getNoahContext();

	public ClientFrame getClientFrame();

	public InfoView getViewContext();

	public ActionElement getTrigger();

	public Throwable getExecutionException();

	public void reportPercentComplete( float percentComplete );

	public void reportStatusMessage( String statusMessage );

}
