/*
 * Principal contract shared by users and groups: an identifying name, a descriptive full name,
 * built-in and group flags, role queries, and summaries of the groups that contain it.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.security.Principal;
import java.util.ArrayList;

public interface NoahPrincipal extends Principal, Entity 
{
	@Override
	String getName();				// this is a core identifier
	
    String getFullName(NoahContext context) throws NoahException;		// this is just descriptive
	boolean isBuiltIn();
	
	boolean isGroup();
	
    String[] getRoleNames(NoahContext context) throws NoahException;
    boolean hasRole(NoahContext context, String role) throws NoahException;
    boolean hasAnyRole(NoahContext context, String[] roles) throws NoahException;
    
    /**
     * AbstractNoahPrincipal fills this with every enclosing group, reached directly or through
     * other groups.
     */
    ArrayList<PrincipalInfo> getSuperGroupsInfo(NoahContext context) throws NoahException;
}
