/*
 * Models a single user (never a group) that holds a person reference, a password array and an
 * active flag, plus runtime session state in transient fields that are not serialized. Because the
 * public constructor and deserialization leave the attribute map and the entity invoker null, the
 * methods that use them check for null or create them on first use. Password checks go through
 * passwordsMatch, and the password setters first require the system administrator role.
 * getSubordinates walks group membership entities recursively to collect persons under the user's
 * own groups. Inactivity is measured from the last ping unless the in-process flag is set.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.console.GetSecurityInfoTask;

import java.util.ArrayList;
import java.util.HashMap;

public final class NoahUserProfile
	extends AbstractNoahPrincipal
	implements UserProfile	
{
	
	/**
	 * Serial version UID
	 * This field is used when this object is transformed into stream.
	 */
	private static final long serialVersionUID = -7533899339099800818L;

	/**
	 * Person.
	 */
	private EntityRef<Person> personRef;
	
	/**
	 * Password.
	 */
	private char[] password;
	
	/**
	 * System time of last contact of related user client.
	 */
	private transient long timeLastPing;
	
	/**
	 * Volatile so that a flag set by one thread is seen by whichever thread calls
	 * getInactivitySecs; while it is true the user counts as zero seconds inactive.
	 */
	private transient volatile boolean inProcess;
	
	/**
	 * Not transient, so unlike the fields around it the flag survives serialization; every
	 * constructor starts it as true.
	 */
	private boolean active;
	
	private transient String userAddress;

	/**
	 * Left null by the public constructor and after deserialization, so getAttribute checks for
	 * null and setAttribute creates the map on first use.
	 */
	private transient AttributeMap attributes;
	
	private transient NoahContext sessionContext;
	
	/**
	 * Null after the public constructor or deserialization; getSecureClone creates it on demand
	 * before use.
	 */
	private transient EntityInvoker entityInvoker;
	
	/**
	 * @param context
	 * @param collection
	 */
	public NoahUserProfile(
		final NoahContext context,
		final EntityCollection collection
	)
		throws NoahException
	{
		// Only the person reference and the active flag are set here, so the password stays null
		// and isValidPassword succeeds only for a null argument until a password is set.
		super(context, collection);
		
		group = false;
		personRef = new EntityRef<Person>();
		active = true;
	}
	
	/**
	 * @param context
	 * @param collection
	 * @param person
	 * @param name
	 * @param password
	 * @param system
	 * @throws NoahException
	 */
	protected NoahUserProfile(
		final NoahContext context,
		final EntityCollection collection,
		final Person person,
		final String name,
		final char[] password,
		final boolean system
	)
		throws NoahException
	{
		super(context, collection, name, system);
		
		group = false;
		personRef = new EntityRef<Person>();

		// setPerson also copies the person's full name onto the principal when the person is not
		// null.
		setPerson(context, person);
			
		this.password = password;
		timeLastPing = System.currentTimeMillis();
		attributes = new AttributeMap();
		entityInvoker = new EntityInvoker();
		active = true;
	}
	
	/**
	 * @param context
	 * @param collection
	 * @param name
	 * @param password
	 * @param fullName
	 * @param system
	 * @throws NoahException
	 */
	protected NoahUserProfile(
		final NoahContext context,
		final EntityCollection collection,
		final String name,
		final char[] password,
		final String fullName,
		final boolean system
	)
		throws NoahException
	{
		super(context, collection, name, system);
		
		group = false;
		personRef = new EntityRef<Person>();
		
		setFullName(context, fullName);
			
		this.password = password;
		timeLastPing = System.currentTimeMillis();
		attributes = new AttributeMap();
		entityInvoker = new EntityInvoker();
		active = true;
	}

	/**
	 * Constructor for UID translation.
	 * 
	 * @param context
	 * @param profile
	 * @throws NoahException 
	 */
	protected NoahUserProfile(
		final NoahContext context,
		final NoahUserProfile profile
	)
		throws NoahException
	{
		super(context, profile);
		
		group = false;
		personRef = profile.personRef.clone();
		// The copy never carries the stored password: with an empty array, isValidPassword on it
		// accepts only an empty array. The session context is not copied either.
		password = new char[0];
		timeLastPing = System.currentTimeMillis();
		// AttributeMap.clone is a HashMap clone, so the copy gets a new map that holds the same
		// value objects as the original.
		attributes = (profile.attributes != null) ? profile.attributes.clone() : null;
		entityInvoker = new EntityInvoker();
		active = true;
		userAddress = profile.userAddress;
	}

	protected NoahUserProfile(
		final String userName,
		final String[] roleNames
	)
		throws NoahException
	{
		super(userName, roleNames);
		
		group = false;
		// With a null person reference, getPerson returns null for profiles built this way. A ping
		// time of 0 makes inactivity count from the epoch until the first ping.
		personRef = null;
		password = new char[0];
		timeLastPing = 0;
		attributes = new AttributeMap();
		entityInvoker = new EntityInvoker();
		active = true;
	}

	protected final UserProfile getSecureClone(
		final NoahContext context,
		final long orcEntityUID
	)
		throws NoahException
	{
		// Covers profiles built by the public constructor or deserialized ones, where the
		// transient invoker is still null.
		if (entityInvoker == null) {
			entityInvoker = new EntityInvoker();
		}
		// The clone is built first with the translation constructor, then the invoker assigns it
		// the given entity UID; this profile keeps its own UID.
		final NoahUserProfile secureClone = new NoahUserProfile(context, this);
		entityInvoker.setEntityUID(secureClone, orcEntityUID);
		return secureClone;
	}
	
	/**
	 * @param context
	 */
	protected void attachSessionContext(
		NoahContext context
	)
	{
		sessionContext = context;
	}

	/**
	 * @throws NoahException 
	 */
	protected void detachSessionContext()
		throws NoahException
	{
		// The field is cleared before close, so the profile drops the context even if close
		// throws, and a second call finds null and closes nothing.
		final NoahContext context = sessionContext;
		sessionContext = null;
		if (context != null) {
			context.close();
		}
	}

	/**
	 * @return context Session context.
	 */
	public NoahContext getSessionContext()
	{
		return sessionContext;
	}

	/**
	 * Fetch the persons collection from the server.
	 * 
	 * @param context
	 * @return collection of persons.
	 * @throws NoahException
	 */
	public EntityCollection getPersons(
		final NoahContext context
	)
		throws NoahException
	{
		// The context runs the persons variant of GetSecurityInfoTask, and the result is cast; no
		// state of this profile is used.
		return (EntityCollection)context.executeServerTask(
			new GetSecurityInfoTask(GetSecurityInfoTask.Persons)
		);
	}
	
	/**
	 * Get person assigned to this user profile.
	 * 
	 * @param context
	 * @return person Person assigned to this user profile.
	 * @throws NoahException
	 */
	public Person getPerson(
		final NoahContext context
	)
		throws NoahException
	{
		return (personRef != null) ? personRef.get(context) : null;
	}
	
	/**
	 * Set person to this user profile.
	 * 
	 * @param context
	 * @param person Person.
	 * @throws NoahException
	 */
	public void setPerson(
		final NoahContext context,
		final Person person
	)
		throws NoahException
	{
		personRef.set(context, person);
		if (person != null) {
			setFullName(context, (person != null) ? person.getFullName() : null);
		}
	}

	/**
	 * 
	 * @param password
	 * @return valid True if password is valid, False otherwise.
	 */
	protected final boolean isValidPassword(
		final char[] password
	)
	{
		// Unlike the public password methods, no role check is made here.
		return passwordsMatch(this.password, password);
	}
	
	/**
	 * Two nulls match; a single null never does. Otherwise the loop runs over every character of
	 * actual, reading 0 past the end of expected, and ORs each difference into diff, so its length
	 * does not depend on where the first mismatch lies. Lengths are folded in first: expected "ab"
	 * and actual "abc" give diff = 2 ^ 3 = 1, so the result is false although the first two
	 * characters agree.
	 */
	private static boolean passwordsMatch(
		final char[] expected,
		final char[] actual
	)
	{
		if (expected == null || actual == null) {
			return expected == actual;
		}
		final int length = actual.length;
		int diff = expected.length ^ length;
		for (int i = 0; i < length; ++i) {
			final char c = (i < expected.length) ? expected[i] : 0;
			diff |= c ^ actual[i];
		}
		return diff == 0;
	}
	
	/**
	 * 
	 * @param password New password.
	 * @throws NoahException 
	 */
	public void setPassword(
		final NoahContext context,
		final char[] password
	)
		throws NoahException
	{
		assertUserRole(context, Role.SYSTEM_ADMIN);
		// Copying the argument lets the caller clear or reuse its own array without changing the
		// stored password.
		this.password = new char[password.length];
		System.arraycopy(password, 0, this.password, 0, password.length);
	}
	
	public char[] getPassword(
		final NoahContext context
	)
		throws NoahException
	{
		// Returns a fixed literal array on every call, never the stored password;
		// getConfirmPassword returns the same value.
		return "dummy".toCharArray();
	}
	
	/**
	 * 
	 * @param context
	 * @param oldPassword
	 * @param newPassword
	 * @throws NoahException 
	 */
	protected final void changePassword(
		final NoahContext context,
		final char[] oldPassword,
		final char[] newPassword
	)
		throws NoahException
	{
		// The role check runs before the old password is compared. On a mismatch the stored
		// password is unchanged and code SEC0008 goes to the context's handleException.
		assertUserRole(context, Role.SYSTEM_ADMIN);
		
		if (isValidPassword(oldPassword)) {
			this.password = new char[newPassword.length];
			System.arraycopy(newPassword, 0, this.password, 0, newPassword.length);
		}
		else {
			// Password does not match.
			context.handleException("SEC0008");
		}
	}

	/**
	 * 
	 * @param password Old password.
	 * @throws NoahException If user supplied password is invalid.
	 */
	public void setConfirmPassword(
		final NoahContext context,
		final char[] password
	)
		throws NoahException
	{
		assertUserRole(context, Role.SYSTEM_ADMIN);
		
		// Only verifies the argument against the stored password and stores nothing.
		if (!passwordsMatch(this.password, password)) {
			// Password does not match.
			context.handleException("SEC0008");
		}
	}

	public char[] getConfirmPassword(
		final NoahContext context
	)
		throws NoahException
	{
		return getPassword(context);
	}
	
	/**
	 * Record the current time as the user's last contact.
	 */
	public final void ping()
	{
		this.timeLastPing = System.currentTimeMillis();
	}
	
	/**
	 * 
	 * @return secs Number of seconds of inactivity.
	 */
	public final int getInactivitySecs()
	{
		// Example: a last ping 90,500 ms ago gives 90500 / 1000 = 90 seconds, with integer
		// division truncating the remainder.
		return (inProcess ? 0 : (int)((System.currentTimeMillis() - this.timeLastPing) / 1000L));
	}
	
	public void setInProcess(
		final boolean flag
	)
	{
		inProcess = flag;
	}
	
	public boolean inProcess()
	{
		return inProcess;
	}
	
	/**
	 * Get a stored attribute by name.
	 */
	public final Object getAttribute(
		final String name
	)
	{
		return (attributes != null) ? attributes.get(name) : null;
	}
	
	public final void setAttribute(
		final String name,
		final Object object
	)
	{
		if (attributes == null) {
			attributes = new AttributeMap();
		}
		attributes.put(name, object);
	}
	
	public boolean isActive(
		final NoahContext context
	)
		throws NoahException
	{
		return active;
	}
	
	public void setActive(
		final NoahContext context,
		final boolean active
	)
		throws NoahException
	{
		// The profile named SecurityService.SYSTEM_ADMIN cannot be deactivated; for it the call
		// returns without error and leaves the flag unchanged.
		if (!getName().equals(SecurityService.SYSTEM_ADMIN)) {
			this.active = active;
		}
	}

	public ArrayList<EntityRef<Person>> getSubordinates(
		final NoahContext context
	)
		throws NoahException
	{
		final ArrayList<EntityRef<Person>> subordinates = new ArrayList<EntityRef<Person>>();
		addSubordinates(context, subordinates);
		return subordinates;
	}
	
	protected final void addSubordinates(
		final NoahContext context,
		final ArrayList<EntityRef<Person>> subordinates
	)
		throws NoahException
	{
		// Finds the memberships whose principal is this user and treats each group found as a
		// starting group. Passing true there keeps those groups' direct user members out of the
		// result.
		final EntityCollection groupMembersCollection = getBase(context).getEntityCollection(
			context,
			"noah.security.GroupMemberships"
		);
		final EntityFindConstraints constraints = groupMembersCollection.createConstraints(context);
		constraints.setExpression(
			constraints.eq(
				context,
				"principal",
				getActualPrincipal(context)
			)
		);
		
		final EntityFindSet entities = groupMembersCollection.findEntities(
			context, constraints, 10
		);
		final int size = entities.getSize();
		// Entities are read with indices 1 through size inclusive.
		for (int i = 1; i <= size; ++i) {
			addSubordinates(
				context,
				((GroupMembership)entities.getEntityAt(context, i)).getUserGroup(context),
				true,
				subordinates
			);
		}
	}
	
	/**
	 * Lists the members of manager, descending into nested groups with firstGroup false, so users
	 * are collected only from groups below the user's own. Example: U is in A, A holds user V and
	 * group B, and B holds user W; V is skipped and W's person is added. Users without a person
	 * are skipped, and a person reachable through two groups is added twice.
	 */
	final protected void addSubordinates(
		final NoahContext context,
		final NoahUserGroup manager,
		boolean firstGroup,
		final ArrayList<EntityRef<Person>> subordinates
	)
		throws NoahException
	{
		final EntityCollection groupMembersCollection = getBase(context).getEntityCollection(
			context,
			"noah.security.GroupMemberships"
		);
		final EntityFindConstraints constraints = groupMembersCollection.createConstraints(context);
		constraints.setExpression(
			constraints.eq(
				context,
				"userGroup",
				manager
			)
		);
		
		final EntityFindSet entities = groupMembersCollection.findEntities(
			context, constraints, 10
		);
		final int size = entities.getSize();
		for (int i = 1; i <= size; ++i) {
			AbstractNoahPrincipal principal =
				((GroupMembership)entities.getEntityAt(context, i)).getPrincipal(context);
			
			if (principal.isGroup()) {
				addSubordinates(context, (NoahUserGroup)principal, false, subordinates);
			}
			else if (!firstGroup) {
				final Person person = ((NoahUserProfile)principal).getPerson(context);
				if (person != null) {
					subordinates.add(new EntityRef<Person>(context, person));
				}
			}
		}
	}

	public String getUserAddress()
	{
		return userAddress;
	}
	
	protected void setUserAddress(
		final String address
	)
	{
		userAddress = address;
	}
	
	public void updateFullName(
		final NoahContext context
	)
		throws NoahException
	{
		// Fills the name from the person only when none is set; an existing full name is kept even
		// if the person's name differs.
		if (getFullName(context) == null) {
			final Person person = getPerson(context);
			setFullName(context, (person != null) ? person.getFullName() : null);
		}
	}
	
	/**
	 * The clone override returns the HashMap copy typed as AttributeMap, so the translation
	 * constructor needs no cast.
	 */
	class AttributeMap extends HashMap<String, Object>
	{
		private static final long serialVersionUID = -5317216826906393888L;

		public AttributeMap clone()
		{
			return (AttributeMap)super.clone();
		}
	}
}
