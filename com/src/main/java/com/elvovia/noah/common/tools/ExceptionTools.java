package com.elvovia.noah.common.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

/**
 * Various tools working with exceptions.
 * 
 */
public class ExceptionTools {

	/**
	 * Get the description of an exception or error. This is a short string
	 * explaining the cause of the exception or error, with line breaks
	 * replaced by '|'.
	 */
	public static String getExceptionDescription(Throwable t) {

		// Unwraps one level: the target of a reflective call, or the cause of a runtime exception.
		String exceptionName = t.getClass().getName();
		Throwable unwrappedException = t;
		if (t instanceof InvocationTargetException)
			unwrappedException = ((InvocationTargetException) t).getTargetException();
		else if (t instanceof RuntimeException && t.getCause() != null)
			unwrappedException = t.getCause();
		String s = null;
		exceptionName = unwrappedException.getClass().getName();
		String exceptionMessage = unwrappedException.getMessage();
		// Any class name containing NullPointerException is reported as "NPE", whatever its
		// message.
		if (exceptionName.indexOf("NullPointerException") >= 0)
			s = "NPE";
		else if (exceptionMessage == null)
			s = exceptionName;
		else
			s = exceptionMessage;
		s = s.replace('\n', '|');
		return s;
	}

	public static String getStackTraceMessage() {
		StringBuffer buf = new StringBuffer();
		StackTraceElement[] trace = getStackTrace(2);
		for (StackTraceElement e : trace)
			buf.append(e).append("\r\n");
		return buf.toString();
	}

	public static StackTraceElement[] getStackTrace() {
		return getStackTrace(1);
	}

	/**
	 * Get the current stack trace by throwing and catching a dummy exception.
	 * The first skipElements entries, the calls from LogMessage classes, and
	 * the call to getStackTrace itself are hidden.
	 */
	public static StackTraceElement[] getStackTrace(int skipElements) {
		Exception dummyException = null;
		try {
			// The thrown exception records the stack as it is at this point.
			throw new Exception("dummy");
		} catch (Exception ex) {
			dummyException = ex;
		}
		StackTraceElement[] fullTrace = dummyException.getStackTrace();
		int itemsHidden = 0;
		for (int i = 0, n = fullTrace.length; i < n; ++i) {
			String className = fullTrace[i].getClassName();
			if (i <= skipElements || className.endsWith("LogMessage")) {
				itemsHidden++;
			} else {
				fullTrace[i - itemsHidden] = fullTrace[i];
			}
		}
		// The <= also drops the frame of this method. Example: 10 frames, skipElements 1, no
		// LogMessage frames gives 8 frames starting at index 2.
		StackTraceElement[] trace = new StackTraceElement[fullTrace.length - itemsHidden];
		System.arraycopy(fullTrace, 0, trace, 0, trace.length);
		return trace;
	}

	/**
	 * Overwrites the file; any failure while writing is ignored.
	 */
	public static void exportStackTrace(Throwable t, File file) {
		try {
			final FileWriter fw = new FileWriter(file);
			final PrintWriter pw = new PrintWriter(fw);
			t.printStackTrace(pw);
			pw.close();
			fw.close();
		} catch (Exception ex) {
		}
	}

}
