package com.elvovia.noah.common.log;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class NoahLogger implements Logger {

	/**
	 * The specific logger context.
	 */
	protected static final String LOGGER_CONTEXT = "logger";

	/**
	 * The unique start up logger.
	 */
	static NoahLogger startUpLogger = null;

	/**
	 * The logger name.
	 */
	String name;

	/**
	 * The log filename.
	 */
	protected String filenameLog;

	/**
	 * List of the registered listeners.
	 */
	protected ArrayList<LogListener> listeners;

	/**
	 * List of the system contexts.
	 */
	HashMap<String, Object> systemContexts;

	/**
	 * The root appender.
	 */
	Appender rootAppender;

	/**
	 * The logger that will be used to
	 * log entries.
	 */
	org.apache.log4j.Logger logger;

	/**
	 * The main Appender (file or console for example).
	 */
	Appender mainAppender;

	/**
	 * Gets the unique 'start-up' logger.
	 *
	 * @return The unique 'start-up' logger.
	 */
	public static Logger getStartUpLogger() {
		// Created lazily and unsynchronized. The file is "start" under HOME_FOLDER, else under the
		// user home; ".log" is appended by start.
		if (startUpLogger == null) {
			final File file = EntitiesSetup.HOME_FOLDER != null ? new File(EntitiesSetup.HOME_FOLDER, "start") : FileTools.getUserHomeFileSpec("start");

			startUpLogger = new NoahLogger("StartUp", file.getAbsolutePath());
			try {
				// A start failure is ignored, and the logger is returned anyway.
				startUpLogger.start();
			} catch (Exception e) {
				// Nothing to do (ignore exception)
			}

		}
		return startUpLogger;
	}

	/**
	 * Creates a new instance of the <code>NoahLogger</code> class.
	 *
	 * @param name The logger name.
	 * @param filenameLog The log filename.
	 */
	public NoahLogger(final String name, final String filenameLog) {
		super();
		this.name = name;
		this.filenameLog = filenameLog;
		listeners = new ArrayList<LogListener>();
		systemContexts = new HashMap<String, Object>();
	}


	/**
	 * Starts up this logger.
	 */
	public void start() throws NoahException {
		try {
			final org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
			// log4j passes events up to the root logger, so clearing root leaves this logger's own
			// appenders as the only output. This affects every log4j logger in the process.
			rootLogger.removeAllAppenders();
			
			logger = org.apache.log4j.Logger.getLogger(name);
			// Starting again with the same name does not duplicate output.
			logger.removeAllAppenders();		

			// %r is milliseconds since start, %d the date, %t the thread, %p the level, %m the
			// message.
			final PatternLayout layout = new PatternLayout("%r %d [%t] %p - %m%n");

			if(filenameLog != null) {				
				// Rolls at 4MB and keeps up to 20 backups (".log.1" to ".log.20"), about 84MB in
				// total.
				mainAppender = new RollingFileAppender(layout, filenameLog + ".log");
				((RollingFileAppender) mainAppender).setMaxBackupIndex(20);				
				((RollingFileAppender) mainAppender).setMaxFileSize("4MB");				
			} else {		
				mainAppender = new ConsoleAppender(layout);
			}

			// Create a new async. appender
			rootAppender = new AsyncAppender();
			((AsyncAppender) rootAppender).addAppender(mainAppender);
			// Writing to the main appender is done by the async appender's own thread, so callers
			// do not wait on file I/O.
			logger.addAppender(rootAppender);
			
			registerSystemContext(LOGGER_CONTEXT);
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		}
	}

	/**
	 * Shuts down this logger.
	 */
	public void stop() {
		if(rootAppender != null) {
			// The async appender is closed first so its buffered events reach the main appender
			// before that one closes.
			rootAppender.close();
		}
		
		if(mainAppender != null) {
			mainAppender.close();
		}
		
		if(logger != null) {
			logger.removeAllAppenders();
		}
	}	

	/**
	 * Gets the name of this logger.
	 *
	 * @return The name of this logger.
	 */
	public String getName() {
		return name;
	}	

	/**
	 * Adds a listener to this logger.
	 *
	 * @param listener The listener to add.
	 */
	public void addListener(final LogListener listener) {
		synchronized (listeners) {
			// Removing first keeps a listener from being registered twice; a re-added listener
			// moves to the end.
			listeners.remove(listener);
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener to this logger.
	 *
	 * @param listener The listener to delete.
	 */
	public void removeListener(final LogListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}	

	/**
	 * Registers a new system context.
	 *
	 * @param context The system context to register, for example "DATABASE".
	 */
	public void registerSystemContext(final String context) {
		// Used as a set: only key presence matters.
		systemContexts.put(context, null);
	}	

	/**
	 * Logs an exception.
	 *
	 * @param exception The exception to record.
	 */
	public void log(final Throwable exception) {
		// The logger name becomes the context.
		log(name, exception);
	}

	/**
	 * Logs an exception.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param exception The exception to record.
	 */
	public void log(final String context, final Throwable exception) {
		log(context, LogMessage.exceptionToLogMessage(exception));
	}

	/**
	 * Logs the specified 'log message'.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The logging message.
	 */
	public final void log(final String context, final LogMessage message) {
		// Sets the context and the system flag
		message.setContext(context, systemContexts.containsKey(context));		

		// Carries the whole detail chain; the exception itself goes to log4j separately so its
		// stack is printed.
		final String mesg = "[" + message.getContext() + "] " + message.getDescription();		
		
		// Only these three types are written; TRACE and any other type produce no log4j output.
		switch (message.getType()) {		
			case LogMessage.INFORMATION:
				logger.log(Level.INFO, mesg, message.getException());
				break;
			case LogMessage.WARNING:
				logger.log(Level.WARN, mesg, message.getException());
				break;
			case LogMessage.ERROR:
				logger.log(Level.ERROR, mesg, message.getException());
				break;
		}

		// Every registered listener gets the message, whatever its type.
		synchronized (listeners) {
			for (final LogListener listener : listeners)
				listener.messageLogged(message);
		}
	}

	/**
	 * Logs an information message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public final void logInfo(final String context, final String message) {
		// Raw description: line breaks in the message are kept.
		log(context, new LogMessage(LogMessage.INFORMATION, message, true));
	}

	/**
	 * Logs a warning message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public final void logWarning(final String context, final String message) {		
		log(context, new LogMessage(LogMessage.WARNING, message, true));
	}

	/**
	 * Logs an error message.
	 *
	 * @param context The logging context, for example "DATABASE".
	 * @param message The message to record.
	 */
	public final void logError(final String context, final String message) {
		log(context, new LogMessage(LogMessage.ERROR, message, true));
	}
}
