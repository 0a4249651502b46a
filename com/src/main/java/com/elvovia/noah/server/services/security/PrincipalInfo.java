package com.elvovia.noah.server.services.security;

import java.io.Serializable;

public interface PrincipalInfo
	extends Serializable
{
	/**
	 * Determine whether this principal is a group or real user.
	 * 
	 * @return flag True if it is a group, flase otherwise.
	 */
	boolean isGroup();
		
	/**
	 * @return name Name of principal.
	 */
	String getName();
	
	/**
	 * Get principal's descriptive text.
	 */
	String getFullName();
}
