package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.ServerTaskMessage;

import java.util.TimerTask;

public class ServerSessionContext
	extends NodeContext
{
	/**
	 * Total progress of an operation.
	 */ 
	double progressProcess;

	TimerTask keepAliveTask;
	
	long lastPingTime;
	
	/**
	 * @param node
	 * @param userProfile
	 * @param newSession
	 */
	protected ServerSessionContext(
		final ApplicationNode node,
		final UserProfile userProfile,
		final boolean newSession
	)
	{
		super(node);

		bind(
			((NoahUserProfile)userProfile).getUID() << 32 | (System.currentTimeMillis() & 0xFFFFFFFFL),
			userProfile
		);
		progressProcess = 0.0;
		if (newSession && !userProfile.getName().equals("system")) {
			// Set up periodic keep-alive ping of the user profile
			setUpKeepAlive();
		}
	}
	
	public String getServerName()
	{
		ApplicationNode node = getNode();
		return (node instanceof ApplicationServer) ? ((ApplicationServer)node).getNodeName() : null;
	}

	public boolean isServerSide()
	{
		return true;
	}

	public boolean isClientSide()
	{
		return false;
	}
	
	protected void setUpKeepAlive()
	{
		final ApplicationServer server = getServer();
		if(server != null) {
			final long keepAlivePeriod =
				((NoahSecurityService)server.getSecurityService()).getMaxUserInactivitySecs() * 1000 / 2;
			lastPingTime = System.currentTimeMillis();
			keepAliveTask = new TimerTask() {
				public void run()
				{
					if ((System.currentTimeMillis() - lastPingTime) < keepAlivePeriod) {
						return;
					}
					try {
						getUser().ping();
						lastPingTime = System.currentTimeMillis();
					} catch (Exception exc) {
					}
				}
			};
			server.getTimer().scheduleAtFixedRate(keepAliveTask, 0l, keepAlivePeriod);
		}
	}
	
	/**
	 * @param task
	 * @return result
	 * @throws NoahException
	 */
	public Object executeServerTask(
		final ApplicationServerTask task
	)
		throws NoahException
	{
		final ServerTaskMessage taskMessage = ServerTaskMessage.msgExecuteServerTask(task);
		taskMessage.process(this);
		return taskMessage.getReturnValue();
	}
	
	/**
	 * Resets progress parameter to zero.
	 */
	public void resetProgress()
	{
		progressProcess = 0.0;
	}
	
	/**
	 * It increases value of process progress.
	 * 
	 * @param step Percentage step by which the progress increases.
	 * @return Progress
	 */
	public double increaseProgress(
		double step
	)
	{
		if (step < 0.0) {
			step = 0.0;
		}
		progressProcess += step;
		if (progressProcess > 1.0) {
			progressProcess = 1.0;
		}
		return progressProcess;
	}
	
	/**
	 * It returns value of process progress converted to percentage.
	 * 
	 * @return Progress in percent.
	 */
	public int getProgress()
	{
		return (int)(progressProcess * 100.0);
	}
	
	/**
	 * Close user's context.
	 */
	protected void onClose()
		throws NoahException
	{
		if (keepAliveTask != null) {
			keepAliveTask.cancel();
			keepAliveTask = null;
		}
		super.onClose();
	}
}
