package com.elvovia.noah.client;

import com.elvovia.noah.common.ApplicationNodeConfig;
import com.elvovia.noah.common.ApplicationNodeCustomConfig;

/**
 * Configuration data for a client node: the user it logs in as and whether it runs read-only.
 */
public class ApplicationClientConfig extends ApplicationNodeConfig
{
	private static final long serialVersionUID = 3385214729412667019L;

	String userName;
	char[] userPassword;
	boolean readOnly;

	public ApplicationClientConfig(ApplicationNodeCustomConfig config)
	{
		super(config);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public char[] getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(char[] userPassword) {
		this.userPassword = userPassword;
	}

	/**
	 * A read-only client writes no log file.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
