/*
 * Checked exception raised when all resource slots of the schedule manager are already in use.
 */
package com.elvovia.medical.apps.pacs.server.scheduler;

public class CannotHandleMoreResourcesException extends Exception
{
	private static final long serialVersionUID = 1796482300215773665L;

	public CannotHandleMoreResourcesException(String explanation)
	{
		super(explanation);	
	}

}
