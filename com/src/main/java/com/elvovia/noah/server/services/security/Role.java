package com.elvovia.noah.server.services.security;

public interface Role
{
	static final String SYSTEM_ADMIN = "SystemAdministrator";
	static final String SECURITY_OFFICER = "SecurityOfficer";
	
	/**
	 * @return name Role name.
	 */
	String getName();

	/**
	 * @return True if this role is built-in, False otherwise.
	 */
	boolean isBuiltIn();
}
