/*
 * Wraps a JAAS LoginContext for one user and node, and gives it a NoahCallBackHandler that holds
 * the credentials. The handler is built in the constructor and destroyed right after login, so
 * login is meant to run once; getSubject and getUser then read the subject that the login
 * produced.
 */
package com.elvovia.noah.server.services.security.auth;

import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.server.services.security.AbstractNoahLoginContext;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public final class NoahLoginContext extends AbstractNoahLoginContext
{

    //####################
    //# Private Members
    //####################

    LoginContext lctx;

    NoahCallBackHandler handler;

    //####################
    //# Constructors/Initialization
    //####################

    public NoahLoginContext(ApplicationNode node, String name, char[] password) throws LoginException
    {
        super(node, name, password);

        // The handler takes the caller's password array as it is, so the destroy in login also
        // blanks the array the caller passed to this constructor.
        this.handler = new NoahCallBackHandler(node, name, password);
        // The node description is used as the application name to look up in the installed JAAS
        // configuration.
        this.lctx = new LoginContext(node.getNodeDescription(), this.handler);
    }

    //####################
    //# Public Methods
    //####################

    public final void login() throws LoginException
    {
        try
        {
            this.lctx.login();
        }
        finally
        {
            try
            {
                // We need to get rid of the handler reference as soon as possible to release the
                // sensitive data we keep (user, password).
                this.handler.destroy();
                this.handler = null;
            }
            catch (Exception e)
            {
                // An exception from destroy replaces any exception thrown by the login itself.
                throw new LoginException(e.getMessage());
            }
        }
    }

    public Subject getSubject()
    {
        return this.lctx.getSubject();
    }

    public UserProfile getUser()
    {
        Set principals = this.lctx.getSubject().getPrincipals(UserProfile.class);
        // Takes the first UserProfile principal. If there is none, the iterator throws
        // NoSuchElementException, and before a successful login the subject is null.
        return (UserProfile)principals.iterator().next();
    }

    public void logout() throws LoginException
    {
        this.lctx.logout();
    }

}
