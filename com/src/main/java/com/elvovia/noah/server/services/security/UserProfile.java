package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.ArrayList;

/**
 * User represents user's profile that can be used for login. This profile
 * identifies and authenticates the user.
 * 
 */
public interface UserProfile
	extends NoahPrincipal
{
	public NoahContext getSessionContext();
	
	/**
	 * Get person assigned to this user profile.
	 * 
	 * @param context
	 * @return person Person.
	 * @throws NoahException
	 */
	public Person getPerson(
		final NoahContext context
	)
		throws NoahException;
	
	/**
	 * Record the current time as the user's last contact.
	 */
	public void ping();
	
	/**
	 * @return secs Number of seconds of inactivity of this user.
	 */
	public int getInactivitySecs();

	public void setInProcess(
		final boolean flag
	);
	
	public boolean inProcess();
	
	public String[] getRoleNames(
		final NoahContext context
	)
		throws NoahException;

	public ArrayList<EntityRef<Person>> getSubordinates(
		final NoahContext context
	)
		throws NoahException;

	public Object getAttribute(
		final String name
	);
	
	public void setAttribute(
		final String name,
		final Object object
	);
}
