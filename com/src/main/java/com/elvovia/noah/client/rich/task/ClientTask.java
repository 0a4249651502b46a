/*
 * Unit of work for ClientTaskContainer: run executes in a background session, and refreshViews
 * follows on completion.
 */
package com.elvovia.noah.client.rich.task;

import com.elvovia.noah.common.NoahException;

public interface ClientTask {

	public void	run( ClientTaskExecutionContext context ) throws NoahException;
	
	public void refreshViews( ClientTaskExecutionContext context );
}
