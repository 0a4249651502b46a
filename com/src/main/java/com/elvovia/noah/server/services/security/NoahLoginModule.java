/*
 * Login module that authenticates against the security service passed in its options under
 * "service". login collects node, user name and password from the callback handler and asks the
 * service for a user profile. commit adds that profile to the subject's principals and reports it
 * to the service, and abort and logout undo this. initialize must run first, and the
 * loginSucceeded and commitSucceeded flags carry the two-phase state between the calls.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.security.auth.NoahCallBackHandler;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public final class NoahLoginModule implements LoginModule
{
	/**
	 * Read from the options map in initialize and cast to NoahSecurityService at each use; a
	 * missing entry leaves it null.
	 */
	private SecurityService service;
	/**
	 * The profile returned by the service. It stays set after commit because it remains a
	 * principal of the subject.
	 */
	private UserProfile user;
	private Subject subject;					
    private CallbackHandler callbackHandler;
	private boolean loginSucceeded;					
    private boolean commitSucceeded;
  
    public NoahLoginModule()  
    {                               
    }

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
	     Map sharedState, Map options) 
	{
		service = (SecurityService)options.get("service");
		this.user = null;
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		loginSucceeded = false;
		commitSucceeded = false;
	}

	@Override
	public boolean login() throws LoginException 
	{
	    // The handler must fill the callbacks in this fixed order: node, name, password. Results
	    // are read back by index.
	    Callback[] callbacks = new Callback[3];
	    callbacks[0] = new NoahCallBackHandler.NodeCallback();
	    callbacks[1] = new NameCallback("user:");
	    callbacks[2] = new PasswordCallback("password:", false);
	    
	    String userName = null;
	    char[] password = null;
	    ApplicationNode node = null;
	    
	    try 
	    {
	    	callbackHandler.handle(callbacks);
	    	
	    	node = 	((NoahCallBackHandler.NodeCallback)callbacks[0]).getNode();
            userName = ((NameCallback)callbacks[1]).getName();
            char[] tmpPassword = ((PasswordCallback)callbacks[2]).getPassword();
            if (tmpPassword != null)
            	password = tmpPassword;
            else 
                //  make room for a blank password.
                password = new char[1];
            
            // keep a copy of the password and clear the one held by the callback.
            
            tmpPassword = new char[password.length];
            System.arraycopy(password, 0, tmpPassword, 0, password.length);
            password = tmpPassword;
            ((PasswordCallback)callbacks[2]).clearPassword();
	    }
	    catch (IOException ioe) 
	    {
	    	// Only the IO exception's string form survives in the LoginException.
	    	throw new LoginException(ioe.toString());
        } 
	    catch (UnsupportedCallbackException uce) 
	    {
		    // The unsupported callback's string form is quoted in the message.
		    throw new LoginException("Callback " + "'" + uce.getCallback().toString() + "'" + " not available");
		}
	    
        try
	    {
        	// A NoahException is turned into a LoginException carrying only its message.
        	user = ((NoahSecurityService)service).login(node, userName, password);
	    } 
        catch (NoahException e) 
        {
		    throw new LoginException(e.getMessage());
		}
		// A null profile makes login return false, which marks this module as not succeeding
		// without throwing an error.
		loginSucceeded = user != null;
		return loginSucceeded;
	}

	@Override
	public boolean commit() throws LoginException 
	{
		// Without a successful login, commit changes nothing and returns false.
		if (loginSucceeded == false) 
			return false;
		
		if (subject.getPrincipals().contains(user) == false)
			subject.getPrincipals().add(user);   
	    
		((NoahSecurityService)service).commitLogin(user);	
		// Marks commit as done, so a later abort logs the user out instead of only clearing state.
		commitSucceeded = true;
		
		// the login user is not cleared since it remains part of the subject.
		
		return true;
	}

	@Override
	public boolean abort() throws LoginException 
	{
		// Three cases: login failed, so there is nothing to undo; login succeeded but commit did
		// not, so the state is cleared; or both succeeded, so a full logout runs.
		if (loginSucceeded == false) 
			return false;
	    else if (loginSucceeded == true && commitSucceeded == false) 
	    {
			// login succeeded but overall authentication failed
		    loginSucceeded = false;
		    user = null;
	    } 
		else 
	    {
		    // overall authentication succeeded and commit succeeded,
	    	// but someone else's commit failed
	    	logout();
	    }
	    return true;
	}

	@Override
	public boolean logout() throws LoginException 
	{
		// Removes the profile from the subject, notifies the service, and drops the reference.
		// abort calls this too after a completed commit.
		subject.getPrincipals().remove(user); 
		((NoahSecurityService)service).logout(user);
		user = null;
		return true;
	}
}
