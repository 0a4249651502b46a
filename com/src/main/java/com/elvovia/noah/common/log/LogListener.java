package com.elvovia.noah.common.log;

/**
 * Callback for log messages, implemented for example by JLoggerConsole.
 */
public interface LogListener {
	/**
	 * A new log message has been sent.
	 *
	 * @param message The logged message.
	 */
	public void messageLogged(LogMessage message);

}
