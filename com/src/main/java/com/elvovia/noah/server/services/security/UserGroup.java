package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

/**
 * Group of principals.
 */
public interface UserGroup
	extends NoahPrincipal
{
	/**
	 * Get information on the members of this group.
	 * 
	 * @param context
	 * @return names Array of PrincipalInfo of the members.
	 * @throws NoahException
	 */
	public ArrayList<PrincipalInfo> getMembersInfo(
		final NoahContext context
	)
		throws NoahException;
}
