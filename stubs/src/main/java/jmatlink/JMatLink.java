/*
 * Replacement (a plain stand-in), written for this project, of jmatlink.JMatLink, the bridge to a MATLAB engine
 * (a host that is not here). No engine can be opened: engOpenSingleUse() says so, and the caller's own error
 * path runs.
 */
package jmatlink;

public class JMatLink {
	private static final String UNAVAILABLE = "MATLAB engine not available";

	/** There is no engine whose trace could be switched. */
	public void setDebug(boolean debug) {
	}

	public long engOpenSingleUse() {
		throw new UnsupportedOperationException(UNAVAILABLE);
	}

	// Without an engine no handle exists, so the calls on a handle fail the same way.
	public int engOutputBuffer(long engine) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public String engGetOutputBuffer(long engine) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public int engEvalString(long engine, String command) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public int engClose(long engine) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public boolean engGetVisible(long engine) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public void engSetVisible(long engine, boolean visible) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public double[][] engGetArray(long engine, String name) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public void engPutArray(long engine, String name, double[] values) { throw new UnsupportedOperationException(UNAVAILABLE); }
	public void engPutArray(long engine, String name, double[][] values) { throw new UnsupportedOperationException(UNAVAILABLE); }
}
