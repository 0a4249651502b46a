/*
 * Holds three serializable server tasks, each of which reaches the application server through
 * context.getNode() and returns one lookup result. The results are the system entity base's
 * identifiers, a principal found by name, or a role found by name. The principal and role lookups
 * go through the server's security service, cast to NoahSecurityService. All three report 0 from
 * getExecutionTimeoutSecs.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.NoahApplicationServer;

public class PrincipalServerTasks
{	
	public static class GetSystemBaseSpecTask
		implements ApplicationServerTask
	{
		private static final long serialVersionUID = -4666933856778169322L;

		public GetSystemBaseSpecTask()
		{
		}
	
		public Object execute(
			final NoahContext context
		)
			throws NoahException
		{
			// Returns a two-element array with the provider UID at index 0 and the base UID at
			// index 1, so callers unpack it by position.
			final EntityBase base = ((NoahApplicationServer)context.getNode()).getSystemBase(context);
			return new Object[] {
				base.getProviderUID(),
				base.getUID()
			};
		}
		
		/**
		 * Returns the task's execution timeout.
		 */
		public int getExecutionTimeoutSecs()
		{
			return 0;
		}
	}
	
	public static class GetPrincipalTask
		implements ApplicationServerTask
	{
		private static final long serialVersionUID = -4666933856778169322L;
	
		/**
		 * Set by the constructor and serialized with the task, so the lookup name travels with it
		 * to where execute runs.
		 */
		String name;
		
		public GetPrincipalTask(
			final String name
		)
		{
			this.name = name;
		}
	
		public Object execute(
			final NoahContext context
		)
			throws NoahException
		{
			// This task always passes false as the third argument of getPrincipal.
			return ((NoahSecurityService)((NoahApplicationServer)context.getNode()).getSecurityService())
				.getPrincipal(context, name, false);
		}
		
		/**
		 * Returns the task's execution timeout.
		 */
		public int getExecutionTimeoutSecs()
		{
			return 0;
		}
	}
	
	public static class GetRoleTask
		implements ApplicationServerTask
	{
		private static final long serialVersionUID = 432824516277500404L;
	
		String name;
		
		public GetRoleTask(
			final String name
		)
		{
			this.name = name;
		}
	
		public Object execute(
			final NoahContext context
		)
			throws NoahException
		{
			// The role counterpart of GetPrincipalTask: it looks up the stored name through the
			// same security service cast.
			return ((NoahSecurityService)((NoahApplicationServer)context.getNode()).getSecurityService())
				.getRole(context, name);
		}
		
		/**
		 * Returns the task's execution timeout.
		 */
		public int getExecutionTimeoutSecs()
		{
			return 0;
		}
	}
}
