package com.elvovia.noah.common.log;

import com.elvovia.noah.common.NoahException;

/**
 * A named log sink. In NoahLogger, start must run before logging, and messages under a context
 * registered with registerSystemContext get an "S" type letter instead of "A".
 */
public interface Logger {
	/**
	 * Starts up this logger.
	 */
	public void start() throws NoahException;

	/**
	 * Shuts down this logger.
	 */
	public void stop();

	/**
	 * Gets the name of this logger.
	 *
	 * @return The name of this logger.
	 */
	public String getName();

	/**
	 * Adds a listener to this logger.
	 *
	 * @param listener The listener to add.
	 */
	public void addListener(LogListener listener);

	/**
	 * Removes a listener to this logger.
	 *
	 * @param listener The listener to delete.
	 */
	public void removeListener(LogListener listener);

	/**
	 * Registers a new system context.
	 * 
	 * @param context The system context to register, for example "DATABASE".
	 */
	public void registerSystemContext(final String context);

	/**
	 * Records the specified 'log message'.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The logging message.
	 */
	public void log(final String context, final LogMessage message);
	
	/**
	 * Logs an information message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public void logInfo(final String context, final String message);

	/**
	 * Logs a warning message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public void logWarning(final String context, final String message);

	/**
	 * Logs an error message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public void logError(final String context, final String message);

	/**
	 * Logs an exception.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param exception The exception to record.
	 */
	public void log(final String context, final Throwable exception);	

	/**
	 * Logs an exception.
	 *
	 * @param exception The exception to record.
	 */
	public void log(final Throwable exception);
}
