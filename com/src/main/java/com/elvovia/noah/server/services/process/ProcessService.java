/*
 * Declares the process operations, each taking a NoahContext: registering processes, default
 * parameters, starting, pausing, resuming and stopping by name, status updates, listing active and
 * past runs, and named schedules. ProcessMessage.process dispatches to these methods on the node's
 * service, and RemoteProcessService implements them by sending those messages.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.services.Service;

public interface ProcessService extends Service {
	void registerSingletonProcess(NoahContext context, ServerProcess process) throws NoahException;
	void registerProcess(NoahContext context, String name, Class<?> processClass) throws NoahException;
	boolean isProcessRegistered(NoahContext context,String processName) throws NoahException;
	ServerProcessParameters getDefaultProcessParams(NoahContext context,String processName) throws NoahException;
	void setDefaultProcessParams(NoahContext context,String processName,ServerProcessParameters params) throws NoahException;
	ServerProcessInfo getSingletonProcessInfo(NoahContext context,String processName) throws NoahException;
	/**
	 * Returns a name for the started process. ProcessMessage sends it back as its processName for
	 * a START request.
	 */
	String startProcess(NoahContext context,String processName) throws NoahException;
	String startProcess(NoahContext context,String processName,ServerProcessParameters params) throws NoahException;
	void pauseProcess(NoahContext context,String processName) throws NoahException;
	void resumeProcess(NoahContext context,String processName) throws NoahException;
	void stopProcess(NoahContext context,String processName) throws NoahException;
	void updateProcessStatus(NoahContext context,String processName) throws NoahException;
	EntityCollectionRef getActiveProcesses(NoahContext context) throws NoahException;
	EntityCollectionRef getProcessHistory(NoahContext context) throws NoahException;
	void scheduleProcess(NoahContext context,ServerProcessSchedule schedule) throws NoahException;
	boolean processScheduleExists(NoahContext context,String scheduleName) throws NoahException;
	void cancelProcessSchedule(NoahContext context,String scheduleName) throws NoahException;
	EntityCollectionRef getScheduledProcesses(NoahContext context) throws NoahException;
}
