/*
 * Contract for a login dialog; open, given a frame context and a relogin flag, returns one of
 * these status codes.
 */
package com.elvovia.noah.client.rich;

public interface LoginDialog {

	public static final int LOGGING_IN = 0;
	public static final int LOGGED_IN = 1;
	public static final int CANCELLED = 2;
	public static final int FAILED = 3;

	public boolean isVisible();

	public void setVisible(boolean visible);

	public int open(ClientFrameContext frameContext, boolean relogin);
}
