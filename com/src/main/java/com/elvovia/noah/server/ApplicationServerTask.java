package com.elvovia.noah.server;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.io.Serializable;

/**
 * Server task.
 */
public interface ApplicationServerTask extends Serializable
{
	/**
	 * Returns max time interval this task may run (in seconds).
	 *
	 * @return
	 */
	public int getExecutionTimeoutSecs();

	/**
	 * Executes this task and returns task-specific result value.
	 *
	 * @param ctx
	 * @return
	 * @throws NoahException
	 */
	public Object execute(NoahContext ctx) throws NoahException;
}
