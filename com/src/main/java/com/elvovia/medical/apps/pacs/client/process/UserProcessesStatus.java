/*
 * Lists the running and finished background processes for the signed-in user. Each getter runs a
 * server task that asks the node's process service for the full collection. Unless the user holds
 * the SystemAdministrator role, the getter then wraps that collection in a view filtered to rows
 * whose userName equals the user's name. getInfoSource hands every caller one shared instance,
 * built on its first call.
 */
package com.elvovia.medical.apps.pacs.client.process;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.view.InfoSourceProvider;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.UserProfile;

public class UserProcessesStatus extends AbstractEntity implements InfoSourceProvider
{
	private static final long	serialVersionUID	= -2223322959536163830L;
	/**
	 * Shared across all getInfoSource calls: it is created on the first call with a null child
	 * collection and then reused, so any state it holds is seen by every view that asks for it.
	 */
	static UserProcessesStatus	instance;

	@Override
	public InfoSource getInfoSource(NoahContext context, InfoSource view) throws NoahException
	{
		if (instance == null)
			instance = new UserProcessesStatus(context, null);
		return instance;
	}

	public UserProcessesStatus() throws NoahException
	{
		super();
	}

	public UserProcessesStatus(NoahContext context, EntityCollection childCollection) throws NoahException
	{
		super(context, childCollection);
	}

	public EntityCollection getActiveProcesses(NoahContext context) throws NoahException
	{
		// The server task returns an EntityCollectionRef, which is resolved on the client with
		// get(context) before any filtering happens.
		EntityCollection entityCollection = ((EntityCollectionRef) context
				.executeServerTask(new GetActiveProcessesTask())).get(context);
		UserProfile user = context.getUser();
		// Administrators get the unfiltered collection; every other user sees only rows whose
		// userName matches their own user name.
		if (!user.hasRole(context, "SystemAdministrator"))
		{
			String userName = user.getName();
			EntityFindConstraints findConstraints = entityCollection.createConstraints(context);
			findConstraints.setExpression(findConstraints.eq(context, "userName", userName));
			// The view keeps the source collection's info source name and layers the constraints
			// over it.
			entityCollection = EntitiesSetup.getPtsBase(context).createEntityCollectionView(context,
					entityCollection.getInfoSourceName(), entityCollection, findConstraints);
		}
		return entityCollection;
	}

	public EntityCollection getProcessHistory(NoahContext context) throws NoahException
	{
		EntityCollection entityCollection = ((EntityCollectionRef) context
				.executeServerTask(new GetProcessHistoryTask())).get(context);
		UserProfile user = context.getUser();
		// Same role rule as getActiveProcesses: non-administrators are narrowed to their own
		// userName.
		if (!user.hasRole(context, "SystemAdministrator"))
		{
			String userName = user.getName();
			EntityFindConstraints findConstraints = entityCollection.createConstraints(context);
			findConstraints.setExpression(findConstraints.eq(context, "userName", userName));
			entityCollection = EntitiesSetup.getPtsBase(context).createEntityCollectionView(context,
					entityCollection.getInfoSourceName(), entityCollection, findConstraints);
		}
		return entityCollection;
	}

	protected static class GetProcessHistoryTask implements ApplicationServerTask
	{
		private static final long	serialVersionUID	= 693822127254442408L;

		@Override
		public Object execute(NoahContext context) throws NoahException
		{
			// Runs on the server side and returns whatever the node's process service produces;
			// the client casts the result to EntityCollectionRef.
			return context.getNode().getProcessService().getProcessHistory(context);
		}

		@Override
		public int getExecutionTimeoutSecs()
		{
			return 0;
		}
	}

	protected static class GetActiveProcessesTask implements ApplicationServerTask
	{
		private static final long	serialVersionUID	= -3035947027624355962L;

		@Override
		public Object execute(NoahContext context) throws NoahException
		{
			return context.getNode().getProcessService().getActiveProcesses(context);
		}

		@Override
		public int getExecutionTimeoutSecs()
		{
			return 0;
		}
	}
}
