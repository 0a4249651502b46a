/*
 * Base for login contexts tied to an application node. It names the login configuration after the
 * node's description and keeps the node for callers, while subclasses supply login, logout, the
 * subject and the user profile.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.ApplicationNode;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public abstract class AbstractNoahLoginContext extends LoginContext
{
	public final static String DEFAULT_APP_NAME = "default";
    
	ApplicationNode node;
	
	public AbstractNoahLoginContext(ApplicationNode node, String domainName,
			char password[]) throws LoginException 
	{
		// The configuration name comes from node.getNodeDescription(), so a null node throws
		// NullPointerException before anything else is set.
		super(node.getNodeDescription());
		this.node = node;
	}
	
	public ApplicationNode getNode()
	{
		return node;
	}
	
	@Override
	public abstract void login() throws LoginException;
	@Override
    public abstract Subject getSubject();
	@Override
    public abstract void logout() throws LoginException;
	public abstract UserProfile getUser();

}
