/*
 * Implements ProcessService on a client session by turning each call into a ProcessMessage and
 * sending it through the session. Each query call casts the reply to ProcessMessage and returns
 * the one result field for its action, while void actions ignore the reply. The context argument
 * is never put into the message, only names, parameters or a schedule. Registration, setting
 * default parameters and the service's own start and stop are not forwarded: they raise
 * UnsupportedOperationException and pass it straight to the session's handleException.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;

public class RemoteProcessService extends AbstractService implements ProcessService {
	/**
	 * Session that carries every message and receives the unsupported-operation exceptions.
	 */
	ClientSessionContext clientSession;

	public RemoteProcessService(ClientSessionContext clientSession) {
		super(null, 0L);
		this.clientSession = clientSession;
	}
	
	@Override
	public void registerSingletonProcess(NoahContext context,
			ServerProcess process) throws NoahException {
		// The exception is thrown and caught at once so it reaches clientSession.handleException.
		// Whether the caller then sees an error depends on that handler.
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public void registerProcess(NoahContext context, String processName,
			Class processClass) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public boolean isProcessRegistered(NoahContext context, String processName)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgIsProcessRegistered(processName);
		// The reply is read as a ProcessMessage. isProcessRegistered() on it returns the flag set
		// by the receiving side's process().
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.isProcessRegistered();
	}

	@Override
	public ServerProcessParameters getDefaultProcessParams(NoahContext context,
			String processName) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgGetDefaultProcessParams(processName);
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getDefaultParams();
	}

	@Override
	public void setDefaultProcessParams(NoahContext context,
			String processName, ServerProcessParameters params)
			throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	@Override
	public ServerProcessInfo getSingletonProcessInfo(NoahContext context,
			String processName) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgGetProcessInfo(processName);
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getProcessInfo();
	}

	@Override
	public String startProcess(NoahContext context, String processName)
			throws NoahException {
		// Sending null params makes the receiving side call the one-argument startProcess. The
		// returned name comes back in the reply's processName.
		ProcessMessage msg = ProcessMessage.msgStartProcess(processName,null);
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getProcessName();
	}

	@Override
	public String startProcess(NoahContext context, String processName,
			ServerProcessParameters params) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgStartProcess(processName,params);
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getProcessName();
	}

	@Override
	public void pauseProcess(NoahContext context, String processName)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgPauseProcess(processName);
		// The reply is not read here, so only the session's own error handling reports a failure.
		clientSession.sendMessage(msg);
	}

	@Override
	public void resumeProcess(NoahContext context, String processName)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgResumeProcess(processName);
		clientSession.sendMessage(msg);
	}

	@Override
	public void stopProcess(NoahContext context, String processName)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgStopProcess(processName);
		clientSession.sendMessage(msg);
	}

	@Override
	public EntityCollectionRef getActiveProcesses(NoahContext context)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgGetActiveProcesses();
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getActiveProcesses();
	}

	@Override
	public EntityCollectionRef getProcessHistory(NoahContext context)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgGetProcessHistory();
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getProcessHistory();
	}

	@Override
	public void scheduleProcess(NoahContext context,
			ServerProcessSchedule schedule) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgScheduleProcess(schedule);
		clientSession.sendMessage(msg);
	}

	@Override
	public boolean processScheduleExists(NoahContext context, String scheduleName) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgScheduleExists(scheduleName);
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.scheduleExists();
	}
	
	@Override
	public void cancelProcessSchedule(NoahContext context,
			String scheduleName) throws NoahException {
		ProcessMessage msg = ProcessMessage.msgCancelProcessSchedule(scheduleName);
		clientSession.sendMessage(msg);
	}

	@Override
	public void updateProcessStatus(NoahContext context, String processName)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgUpdateProcessStatus(processName);
		clientSession.sendMessage(msg);
	}

	@Override
	public EntityCollectionRef getScheduledProcesses(NoahContext context)
			throws NoahException {
		ProcessMessage msg = ProcessMessage.msgGetScheduledProcesses();
		msg = (ProcessMessage)clientSession.sendMessage(msg);
		return msg.getScheduledProcesses();
	}
	
	/**
	 * Fixed service name. getUID returns 0 and getServer returns null, because this client-side
	 * stub has no server of its own.
	 */
	public String getName() {
		return "Processes";
	}

	public long getUID() {
		return 0;
	}

	/**
	 * Starting or stopping this service is not supported and is reported like the other
	 * unsupported operations.
	 */
	public void start(ProgressReporter monitor) throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	public void stop() throws NoahException {
		try {
			throw new UnsupportedOperationException();
		} catch (Exception e) {
			clientSession.handleException(e);
		}
	}

	public ApplicationServer getServer() {
		return null;
	}

}
