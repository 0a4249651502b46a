/*
 * Carries one process-service request and its reply in a single object: a static factory picks the
 * action code and the inputs it needs, the receiving side calls process(), and the caller reads
 * the result back through the getters. process() looks up the ProcessService of the context's
 * node, runs the one call matching the action, and stores its result in the matching result field.
 * Before returning itself, it clears the inputs the reply does not need. RemoteProcessService
 * builds these messages for each ProcessService call it forwards.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.messages.NoahMessage;

public class ProcessMessage extends NoahMessage {
	private static final long serialVersionUID = 1218322707531843943L;
	/**
	 * Input name for most actions. For START it is overwritten with the name startProcess returns
	 * and is kept for the reply.
	 */
	String processName;
	ServerProcessParameters params;
	ServerProcessSchedule schedule;
	String scheduleName;
	/**
	 * Action codes 1 to 14, all distinct, are what process() switches on. An action matching no
	 * case runs no service call.
	 */
	static final int GET_INFO = 1;
	static final int START = 2;
	static final int PAUSE = 3;
	static final int RESUME = 4;
	static final int STOP = 5;
	static final int GET_ACTIVE = 6;
	static final int GET_HISTORY = 7;
	static final int SCHEDULE = 8;
	static final int GET_SCHEDULED = 9;
	static final int UPDATE_STATUS = 10;
	static final int CANCEL_SCHEDULE = 11;
	static final int PROCESS_REGISTERED = 12;
	static final int SCHEDULE_EXISTS = 13;
	static final int GET_DEFAULT_PARAMS = 14;

	int action;
	/**
	 * Result fields: each is filled only by its own action and stays null or false for every other
	 * action.
	 */
	ServerProcessInfo info;
	EntityCollectionRef active;
	EntityCollectionRef history;
	EntityCollectionRef scheduled;
	boolean processRegistered;
	boolean scheduleExists;
	
	/**
	 * Each factory assigns every input and result field, so only the inputs its action reads are
	 * non-null and all results start empty.
	 */
	public static ProcessMessage msgGetProcessInfo(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = GET_INFO;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgIsProcessRegistered(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = PROCESS_REGISTERED;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgGetDefaultProcessParams(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = GET_DEFAULT_PARAMS;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	/**
	 * params may be null. process() then calls the one-argument startProcess instead of the
	 * overload taking parameters.
	 */
	public static ProcessMessage msgStartProcess(String processName,ServerProcessParameters params) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = params;
		m.schedule = null;
		m.scheduleName = null;
		m.action = START;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgPauseProcess(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = PAUSE;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgResumeProcess(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = RESUME;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgStopProcess(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = STOP;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgGetActiveProcesses() {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = GET_ACTIVE;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgGetProcessHistory() {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = GET_HISTORY;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgScheduleProcess(ServerProcessSchedule schedule) {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = schedule;
		m.scheduleName = null;
		m.action = SCHEDULE;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgScheduleExists(String scheduleName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = null;
		m.scheduleName = scheduleName;
		m.action = SCHEDULE_EXISTS;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgCancelProcessSchedule(String scheduleName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = null;
		m.scheduleName = scheduleName;
		m.action = CANCEL_SCHEDULE;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	public static ProcessMessage msgGetScheduledProcesses() {
		ProcessMessage m = new ProcessMessage();
		m.processName = null;
		m.params = null;
		m.schedule = null;
		m.scheduleName = null;
		m.action = GET_SCHEDULED;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	/**
	 * scheduleName is not assigned here, so it keeps the field default of null, like in the other
	 * non-schedule factories.
	 */
	public static ProcessMessage msgUpdateProcessStatus(String processName) {
		ProcessMessage m = new ProcessMessage();
		m.processName = processName;
		m.params = null;
		m.schedule = null;
		m.action = UPDATE_STATUS;
		m.info = null;
		m.active = null;
		m.history = null;
		m.scheduled = null;
		m.processRegistered = false;
		m.scheduleExists = false;
		return m;
	}
	
	/**
	 * Protected, so instances come from the static factories or from subclasses.
	 */
	protected ProcessMessage() {
	}
	
	@Override
	public NoahMessage process(NoahContext context) throws NoahException {
		try {
			// The service is looked up on each call from the context's node rather than kept in
			// the message.
			ProcessService ps = context.getNode().getProcessService();
			switch (action) {
			case GET_INFO:
				info = ps.getSingletonProcessInfo(context,processName);
				break;
			case GET_DEFAULT_PARAMS:
				params = ps.getDefaultProcessParams(context,processName);
				break;
			// For example, msgStartProcess("x", null) leads to startProcess(context, "x"), and the
			// returned name replaces "x" in processName.
			case START:	
				if (params != null)
					processName = ps.startProcess(context,processName,params);
				else
					processName = ps.startProcess(context,processName);
				break;
			case PAUSE:
				ps.pauseProcess(context, processName);
				break;
			case RESUME:
				ps.resumeProcess(context, processName);
				break;
			case STOP:
				ps.stopProcess(context, processName);
				break;
			case GET_ACTIVE:
				active = ps.getActiveProcesses(context);
				break;
			case GET_HISTORY:
				history  = ps.getProcessHistory(context);
				break;
			case SCHEDULE:
				ps.scheduleProcess(context, schedule);
				break;
			case CANCEL_SCHEDULE:
				ps.cancelProcessSchedule(context, scheduleName);
				break;
			case SCHEDULE_EXISTS:
				scheduleExists = ps.processScheduleExists(context, scheduleName);
				break;				
			case GET_SCHEDULED:
				scheduled = ps.getScheduledProcesses(context);
				break;
			case UPDATE_STATUS:
				ps.updateProcessStatus(context, processName);
				break;
			case PROCESS_REGISTERED:
				processRegistered = ps.isProcessRegistered(context, processName);
				break;
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		clearInput();
		return this;
	}

	/**
	 * processName survives only for START and params only for GET_DEFAULT_PARAMS, because there
	 * they hold the result. For example, after PAUSE both are null, and after GET_DEFAULT_PARAMS
	 * params holds the service's defaults.
	 */
	protected void clearInput() {
		if (action != START)
			processName = null;
		if (action != GET_DEFAULT_PARAMS)
			params = null;
		// schedule is dropped for every action. scheduleName and the result fields are left as
		// they are.
		schedule = null;
	}

	public ServerProcessInfo getProcessInfo() {
		return info;
	}

	public EntityCollectionRef getActiveProcesses() {
		return active;
	}

	public EntityCollectionRef getProcessHistory() {
		return history;
	}

	public EntityCollectionRef getScheduledProcesses() {
		return scheduled;
	}

	public boolean isProcessRegistered() {
		return processRegistered;
	}

	public boolean scheduleExists() {
		return scheduleExists;
	}
	
	/**
	 * Shares the params field. It holds the fetched defaults only after a GET_DEFAULT_PARAMS
	 * message has been processed, and is null after any other processed action.
	 */
	public ServerProcessParameters getDefaultParams() {
		return params;
	}
	
	/**
	 * After a processed START this is the name returned by the service. After any other processed
	 * action it is null.
	 */
	public String getProcessName() {
		return processName;
	}
}
