package com.elvovia.noah.common.log;

/**
 * Writes program traces to the "trace" log file.
 */
public class Tracer {

	static Logger traceLogger = null;

	/**
	 * Traces a message to the trace log file.
	 *
	 * @param s the message to write
	 */
	public static void trace(final String s) {
		// Shared, lazily created under the Tracer class lock. The relative name "trace" gives "trace.log"
		// in the working directory. A start failure is ignored.
		synchronized (Tracer.class) {
		if(traceLogger == null) {
			traceLogger = new NoahLogger("Trace", "trace");
			try {
				traceLogger.start();
			} catch (Exception e) {
				// Nothing to do (ignore exception)
			}
		}
		}

		// Written through NoahLogger.log under the "trace" context, as a TRACE message.
		final LogMessage m = new LogMessage(LogMessage.TRACE, s, 2);
		traceLogger.log("trace", m);
	}

	/**
	 * Traces an information message to the trace log file.
	 *
	 * @param s the message to write
	 */
	public static void traceInfo(final String s) {

		synchronized (Tracer.class) {
		if(traceLogger == null) {
			traceLogger = new NoahLogger("Trace", "trace");
			try {
				traceLogger.start();
			} catch (Exception e) {
				// Nothing to do (ignore exception)
			}
		}
		}

		final LogMessage m = new LogMessage(LogMessage.INFORMATION, s, 2);
		traceLogger.log("trace", m);
	}
}
