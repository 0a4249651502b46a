package com.elvovia.noah.common.log;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ExceptionTools;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One log entry, optionally chained to detail messages through detailMessage. Type codes run from
 * 1 to 4; getTypeLetter maps any other value to "?".
 */
public class LogMessage implements Serializable, Cloneable {

	private static final long serialVersionUID = 4603368820470378667L;

	/**
	 * Reports an error condition.
	 */
	public static final int ERROR = 1;

	/**
	 * Reports a warning condition.
	 */
	public static final int WARNING = 2;

	/**
	 * Reports an information condition.
	 */
	public static final int INFORMATION = 3;

	/**
	 * Reports an trace condition.
	 */
	public static final int TRACE = 4;

	/**
	 * The standard line separator.
	 */
	protected static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * The context.
	 */
	String context;

	/**
	 * The flag that indicates if this is a system message.
	 */
	boolean isSystemMessage;

	/**
	 * The timestamp.
	 */
	Date timestamp;

	/**
	 * The message type.
	 */
	int type;	

	/**
	 * The message code.
	 */
	String code;

	/**
	 * The code arguments.
	 */
	String[] args;

	/**
	 * The short description.
	 */
	String description;

	/**
	 * The id of the attributes related to this exception.
	 */
	String[] attributesRelated = null;

	/**
	 * The stack trace.
	 */
	StackTraceElement[] callStack;

	/**
	 * The cause.
	 */
	transient Throwable exception = null;

	/**
	 * The exception class name.
	 */
	String exceptionClassName;	

	/**
	 * The detail message.
	 */
	LogMessage detailMessage;

	/**
	 * The maximum context size.
	 */
	protected static final int CONTEXT_SIZE = 12;

	/**
	 * Converts an exception to a log message.
	 *
	 * @param source The log message.
	 * @param exception The detail exception.
	 *
	 * @return The corresponding log message.
	 */
	public static LogMessage exceptionToLogMessage(final LogMessage source, final Throwable exception) {
		LogMessage logMessage = null;
		try {
			// A null source makes this call throw; the error is swallowed and null is returned.
			// The copy is shallow.
			logMessage = source.clone();
		} catch (Exception e) {
			// Ignore exception
		}
		// The copy gets the converted exception as its only detail, replacing whatever detail the
		// source held.
		if (logMessage != null) logMessage.detailMessage = exception != null ? exceptionToLogMessage(exception) : null;
		return logMessage;
	}

	/**
	 * Converts an exception to a log message.
	 *
	 * @param exception The exception to convert.
	 *
	 * @return The corresponding log message.
	 */
	public static LogMessage exceptionToLogMessage(final Throwable exception) {
		LogMessage displayedMessage = null;
		if (exception instanceof NoahException) {
			final NoahException noahException = (NoahException) exception;
			// A NoahException supplies its own message, which is returned as is, not copied.
			displayedMessage = noahException.getLogMessage();
		} else {
			displayedMessage = new LogMessage(exception);
		}
		return displayedMessage;
	}

	/**
	 * Creates a new instance of the <code>LogMessage</code> class.
	 *
	 * @param type The message type.
	 * @param code The message code.
	 * @param arguments The arguments.
	 */
	public LogMessage(final int type, final String code, final String[] arguments) {
		super();
		context = null;
		isSystemMessage = false;
		timestamp = new Date();
		this.type = type;
		this.code = code;
		args = arguments;

		final StringDictionary dictionary = StringDictionary.getInstance();
		// A known code is formatted with its arguments, e.g. "File {0} missing" with ["a.txt"]
		// gives "File a.txt missing".
		if (dictionary.stringExists(code)) {
			description = removeNewLines(MessageFormat.format(dictionary.getString(code), (Object[])arguments));
		} else {
			// An unknown code becomes the text itself, and code is cleared so getFullDescription
			// prints no "(code)" prefix.
			description = code;
			this.code = null;
		}

		attributesRelated = null;

		callStack = ExceptionTools.getStackTrace(0);
		exception = null;
		exceptionClassName = null;
		detailMessage = null;
	}

	/**
	 * Creates a new instance of the <code>LogMessage</code> class.
	 *
	 * @param type The message type.
	 * @param description The message description
	 * @param depth depth The depth of interesting stack trace elements.
	 */
	public LogMessage(final int type, final String description, final int depth) {
		super();
		context = null;
		timestamp = new Date();
		this.type = type;
		code = null;
		args = null;
		// isSystemMessage keeps its default false here.
		this.description = removeNewLines(description);
		attributesRelated = null;

		callStack = ExceptionTools.getStackTrace(depth);
		exception = null;
		exceptionClassName = null;
		detailMessage = null;
	}

	/**
	 * Creates a new instance of the <code>LogMessage</code> class.
	 *
	 * @param type The message type.
	 * @param description The message description
	 */
	public LogMessage(final int type, final String description) {
		this(type, description, false);
	}	

	/**
	 * Creates a new instance of the <code>LogMessage</code> class.
	 *
	 * @param type The message type.
	 * @param description The message description
	 * @param rawDescription The flag that indicates if the description should be kept as raw (not filtered).
	 */
	public LogMessage(final int type, final String description, final boolean rawDescription) {
		super();
		context = null;
		isSystemMessage = false;
		timestamp = new Date();
		this.type = type;
		code = null;
		args = null;
		// Raw descriptions keep their line breaks; the Logger convenience methods always pass
		// true.
		this.description = rawDescription ? description : removeNewLines(description);
		attributesRelated = null;

		callStack = ExceptionTools.getStackTrace(0);
		exception = null;
		exceptionClassName = null;
		detailMessage = null;
	}	

	/**
	 * Creates a new instance of the <code>LogMessage</code> class.
	 *
	 * @param cause The cause.
	 */
	protected LogMessage(final Throwable cause) {
		super();
		context = null;
		isSystemMessage = false;
		timestamp = new Date();
		// Unwraps one level so a reflective call failure reports the exception thrown by the
		// invoked method.
		final Throwable exception = cause instanceof InvocationTargetException ? ((InvocationTargetException) cause).getTargetException() : cause;

		type = ERROR;
		code = null;
		args = null;
		description = removeNewLines(ExceptionTools.getExceptionDescription(exception));

		attributesRelated = null;

		// The stack comes from the exception, not from where this message was built.
		callStack = exception.getStackTrace();
		this.exception = exception;
		exceptionClassName = exception.getClass().getName();

		detailMessage = null;
	}

	/**
	 * Gets the message type.
	 *
	 * @return The message type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the message arguments.
	 *
	 * @return The message arguments.
	 */
	public Object[] getArguments() {
		return args;
	}

	/**
	 * Gets the message code.
	 *
	 * @return The message code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return The timestamp.
	 */
	public Date getTimeStamp() {
		return timestamp;
	}

	/**
	 * Sets the context of this message.
	 *
	 * @param context The logging context.
	 * @param isSystemMessage The flag that indicates if this is a system message.
	 */
	public void setContext(final String context, boolean isSystemMessage) {
		this.context = context;
		this.isSystemMessage = isSystemMessage;
	}

	/**
	 * Gets the logging context.
	 *
	 * @return The logging context.
	 */
	public String getContext() {
		return context;
	}

	/**
	 * Gets the flag that indicates if this is a system message.
	 *
	 * @return The flag that indicates if this is a system message.
	 */
	public boolean isSystemMessage() {
		return isSystemMessage;
	}	

	/**
	 * Gets the short description of this message.
	 *
	 * @return The short description of this message.
	 */
	public String getDescription() {
		// Descriptions of the whole detail chain are joined, e.g. "A | B | C".
		return detailMessage == null ? description : description + " | " + detailMessage.getDescription();
	}

	/**
	 * Extracts the detailed messages.
	 *
	 * @return The detailed messages.
	 */
	public LogMessage[] extractDetails() {
		int count = 0;
		LogMessage detail = this;
		while (detail != null) {
			count++;
			detail = detail.detailMessage;
		}

		final LogMessage[] details = new LogMessage[count];
		detail = this;
		// Element 0 is this message. Each shallow clone has its detail link cleared, so every
		// element stands alone.
		for (int i = 0; i < count; i++) {
			details[i] = detail.clone();
			details[i].detailMessage = null;
			detail = detail.detailMessage;
		}
		return details;
	}

	/**
	 * Gets the detail log message.
	 *
	 * @return The detail log message.
	 */
	public LogMessage getDetailMessage() {
		return detailMessage;
	}

	/**
	 * Gets the full description of this message.
	 *
	 * @return The full description of this message.
	 */
	public String getFullDescription() {
		final StringBuffer sb = new StringBuffer();
		if (code != null) sb.append("(").append(code).append(") ");		
		sb.append(description);
		// Information messages omit the stack. Frames whose class starts with "com.sun", "java" or
		// "sun" are dropped; the "java" prefix also matches "javax".
		if (type != INFORMATION) {
			final int lineCount = callStack.length;
			for (int i = 0; i < lineCount; i++) {
				final String className = callStack[i].getClassName();
				if (!className.startsWith("com.sun") && !className.startsWith("java") && !className.startsWith("sun")) {
					sb.append(lineSeparator).append("    ").append(callStack[i].toString());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the call stack.
	 *
	 * @return The call stack.
	 */
	public StackTraceElement[] getCallStack() {
		return callStack;
	}

	/**
	 * Gets the id of the attributes related to this exception.
	 *
	 * @return The id of the attributes related to this exception.
	 */
	public String[] getRelatedAttributes() {
		return attributesRelated;
	}

	/**
	 * Sets the id of the attributes related to this exception.
	 *
	 * @param attributesRelated The id of the attributes related to this exception.
	 */
	public void setRelatedAttributes(final String[] attributesRelated) {
		this.attributesRelated = attributesRelated;
	}

	/**
	 * Gets the cause.
	 *
	 * @return The cause.
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * Gets the exception class name.
	 *
	 * @return The exception class name.
	 */
	public String getExceptionClassName() {
		return exceptionClassName;
	}	

	/**
	 * Gets the message.
	 *
	 * @return The message.
	 */
	public String toString() {
		return getFullDescription();
	}

	/**
	 * Replaces the line breaks of the specified description.
	 *
	 * @return The description on a single line.
	 */
	protected String removeNewLines(final String description) {
		// The description must not be null. "a\r\nb" becomes "a |b".
		return description.replace('\n', '|').replace('\r', ' ');
	}

	/**
	 * Appends the stack trace elements.
	 *
	 * @param elements The stack trace elements to append.
	 */
	public void appendStackTrace(final StackTraceElement[] elements) {
		// Existing frames come first, then the given ones, in a new array.
		final StackTraceElement[] newElements = new StackTraceElement[callStack.length + elements.length];
		System.arraycopy(callStack, 0, newElements, 0, callStack.length);
		System.arraycopy(elements, 0, newElements, callStack.length, elements.length);
		callStack = newElements;
	}

	/**
	 * Gets the message type description.
	 *
	 * @return The message type description.
	 */
	protected String getTypeLetter() {
		String letter = "?";

		switch (type) {
		case LogMessage.ERROR:
			letter = isSystemMessage ? "SE" : "AE";
			break;
		case LogMessage.WARNING:
			letter = isSystemMessage ? "SW" : "AW";
			break;
		case LogMessage.INFORMATION:
			letter = isSystemMessage ? "SI" : "AI";
			break;
		case LogMessage.TRACE:
			letter = isSystemMessage ? "ST" : "AT";
			break;
		}

		return letter;
	}

	/**
	 * Gets the message as a single line.
	 *
	 * @return The message as a single line.
	 */
	public String toLogLine() {
		// A new SimpleDateFormat per call, because instances are not thread-safe. "HH" is the
		// 24-hour field.
		final StringBuffer buffer = new StringBuffer(256);

		buffer.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(timestamp));
		buffer.append(" [");
		// Context must be set beforehand. The field itself is replaced by its upper-case form.
		context = context.toUpperCase();
		if (context.length() > CONTEXT_SIZE) {
			buffer.append(context.substring(0, CONTEXT_SIZE));
		} else {
			buffer.append(context);
			// Pads to a fixed 12 characters: "DATABASE" (8) gets 4 spaces; longer contexts are cut
			// to 12.
			final int paddingSize = CONTEXT_SIZE - context.length();
			for(int i = 0; i < paddingSize; i++) {
				buffer.append(" ");
			}
		}

		buffer.append("] ");
		buffer.append(getTypeLetter()).append(" - ");
		buffer.append(getFullDescription());
		buffer.append(lineSeparator);

		return buffer.toString();
	}


	/**
	 * Clones this object.
	 *
	 * @return A clone of this object.
	 */
	public LogMessage clone() {
		try {
			return (LogMessage) super.clone();
		} catch (Exception e) {
			// Not expected, since the class implements Cloneable.
			throw new InternalError("LogMessage.clone()");
		}
	}
}
