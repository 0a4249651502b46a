/*
 * Contract for work that ClientJobContainer runs inside an entity session off the event thread and
 * then follows with refreshViews; isBackgroundJob decides whether progress goes to the message
 * view or to a progress dialog.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.common.NoahException;

public interface ClientJob {

	public String getName();

	public void	run( ClientJobExecutionContext context ) throws NoahException;

	public void refreshViews( ClientJobExecutionContext context );

	public boolean isCancelable();

	public void	onCancel( ClientJobExecutionContext context );

	public boolean isBackgroundJob();
}
