package com.elvovia.noah.server.messages;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * Wraps a NoahException, so that it can be passed across the network
 */
public final class NoahExceptionMessage extends NoahMessage {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -1003490976033781383L;
	private NoahException nex;

	/**
	 * Noah exception message constructor
	 *
	 * @param nex the wrapped exception
	 */

	public NoahExceptionMessage(NoahException nex) {
		super();

		this.nex = nex;
	}

	/**
	 * Process method implementation
	 *
	 * @param context NoahContext
	 * @return NoahMessage
	 * @throws NoahException if any processing error occurs
	 */
	@Override
	public NoahMessage process(NoahContext context) throws NoahException {
		this.nex.getLogMessage().appendStackTrace(getStackTrace(0));
		context.handleException(this.nex);
		return null;
	}

	/**
	 * Returns the current stack trace without the frames belonging to the
	 * NoahExceptionMessage implementation.
	 */
	protected StackTraceElement[] getStackTrace(int extra) {
		Exception e = new Exception("dummy");
		StackTraceElement[] stack = null;
		stack = e.getStackTrace();

		int offset = 0;

		for (int ix = 0, c1 = stack.length; ix < c1; ix++) {
			String className = stack[ix].getClassName();
			if ((ix < extra) || className.endsWith("NoahExceptionMessage")) {
				offset += 1;
			}
		}

		StackTraceElement[] stackReturn =
			new StackTraceElement[stack.length - (offset + 1)];

		System.arraycopy(stack, offset+1, stackReturn, 0, stackReturn.length);

		return stackReturn;
	}

	public String getMessageCode() {
		return NoahException.noahExceptionCode(nex);
	}

}
