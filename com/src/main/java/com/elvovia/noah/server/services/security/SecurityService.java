package com.elvovia.noah.server.services.security;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.Service;

/**
 * Service mediates access to all security-related object, such as groups,
 * users and roles.
 */
public interface SecurityService
	extends Service
{
	final static String INTERNAL_USERNAME_PREFIX = "@";
	
	final static String EVERYONE = "Everyone";
	
	final static String ADMINISTRATORS = "Administrators";
	
	final static String USERS = "Users";
	
	final static String SYSTEM_ADMIN = "admin";
	
	final static String APP_ADMIN = "appadmin";
	
	final static String GUEST = "guest";
	
	/**
	 * Create a new role.
	 * 
	 * @param context Invoker's server context.
	 * @param name Role's name.
	 * @throws NoahException Exception thrown at invoker if
	 * an error occurs.
	 */
	public void createRole(
		final NoahContext context,
		final String name
	)
		throws NoahException;
	
	/**
	 * Create a new role.
	 * 
	 * @param context
	 * @param name
	 * @param fullName
	 * @param builtIn
	 * @throws NoahException
	 */
	public void createRole(
		final NoahContext context,
		final String name,
		final String fullName,
		final boolean builtIn
	)
		throws NoahException;

	/**
	 * 
	 * @param context
	 * @param newName
	 * @param password
	 * @param person
	 * @param builtIn
	 * @throws NoahException
	 */
	public void createUserProfile(
		final NoahContext context,
		final String newName,
		final char[] password,
		final Person person,
		final boolean builtIn
	)
		throws NoahException;
	
	public void createUserProfile(
		final NoahContext context,
		final String newName,
		final char[] password,
		final String fullName,
		final boolean builtIn
	)
		throws NoahException;

	public void assignUserProfileRole(
		final NoahContext context,
		final String userProfileName,
		final String roleName
	)
		throws NoahException;
	
	public UserProfile getUserProfile(
		final NoahContext context,
		final String userProfileName
	)
		throws NoahException;
	
	public UserGroup getUserGroup(
		final NoahContext context,
		final String userGroupName
	)
		throws NoahException;
	
	public void updateUserFullnames(
		final NoahContext context
	)
		throws NoahException;
	
	/**
	 * @param networkAddress
	 * @return userProfile User profile of the online user with this address.
	 */
	public UserProfile getOnlineUser(
		final long networkAddress
	)
		throws NoahException;
	
	/**
	 * Returns UserProfile objects of all users that are logged in.
	 * 
	 * @param context
	 * @return userProfiles List of user profiles.
	 * @throws NoahException
	 */
	public EntityCollection getOnlineUsers(
		final NoahContext context
	)
		throws NoahException;
	
	/**
	 * 
	 * @param networkAddress
	 * @return True if user with prescribed NAN has valid context, false otherwise.
	 */
	public boolean isUserOnline(
		final long networkAddress
	);
	
	/**
	 * Create a context for the given service.
	 * 
	 * @param service
	 * @return context
	 */
	public NoahContext createServiceContext(
		final Service service
	);
	
    /**
     * Returns a collection of the objects, which represents all editable property persons.
     * 
     * @param context
     * @return collection.
     * @throws NoahException
     */
    public EntityCollection getPersonsCollection(
    	final NoahContext context
   	)
    	throws NoahException;
    
    /**
     * 
     * @param context
     * @return persons's fields.
     * @throws NoahException
     */
    public EntityFieldSpec[] getPersonsFields(
    	final NoahContext context
    )
    	throws NoahException;
    
	/**
	 * Set the collection of persons.
	 * 
	 * @param context
	 * @param collection
	 * @param fieldSpecs
	 * @throws NoahException
	 */
	public void setPersonsCollection(
		final NoahContext context,
		final EntityCollection collection,
		final EntityFieldSpec[] fieldSpecs
	)
		throws NoahException;
}
