package com.elvovia.noah.server;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.messages.NoahMessage;

/** Msg implementation to execute a generic server task. */

public class ServerTaskMessage extends NoahMessage {

	private static final long serialVersionUID = 1218322707531843943L;

	ApplicationServerTask task;

	Object returnValue;

	/** Initialize the message with the specified task. */
	public static ServerTaskMessage msgExecuteServerTask(
			ApplicationServerTask task) {

		ServerTaskMessage message = new ServerTaskMessage();
		message.task = task;
		message.returnValue = null;

		return message;
	}

	protected ServerTaskMessage() {
	}

	/**
	 * Task failures go to the destination's handler instead of being thrown, so the reply is still
	 * returned with a null return value.
	 */
	@Override
	public NoahMessage process(NoahContext destination) throws NoahException {

		try {

			returnValue = task.execute(destination);
		} catch (Throwable e) {

			destination.handleException(e);
		}

		// The same message object is returned as the reply, with its task dropped.
		clearInput();

		return this;
	}

	/** Clear the inputs. */
	protected void clearInput() {
		// getSendTimoutSecs and toString read task, so call them only before process.
		task = null;
	}

	/** Obtain the return value. */
	public Object getReturnValue() {
		return returnValue;
	}

	/** Return the server task's maximum execution time. */
	public int getSendTimoutSecs() {
		return task.getExecutionTimeoutSecs();
	}

	public String toString() {
		return "msg.serverTask(" + task.getClass().getName() + ")";
	}

}
