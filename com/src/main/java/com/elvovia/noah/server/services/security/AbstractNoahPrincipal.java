/*
 * Base entity for users and groups that answers role and group questions by querying the
 * "noah.security.GroupMemberships" and "noah.security.RoleAssignments" collections in the entity
 * base named by a server task. getAllRoles merges the principal's own role assignments with those
 * of every group reached through memberships, recursively. getRoleNamesInternal turns those
 * assignments into role names, and hasRole, hasAnyRole, getRoleNames and addRole all build on that
 * list. Before each query, an unsaved instance is swapped for the stored principal of the same
 * name. The roleNames and roleAssignments fields hold state shared between these calls.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.util.ArrayList;

public abstract class AbstractNoahPrincipal extends AbstractEntity
implements NoahPrincipal
{
	private static final long serialVersionUID = -4473393156198051720L;
	
	private String name;
	private String fullName;
	private boolean builtIn;
	/**
	 * Subclasses that stand for groups set this to true; isGroup returns it unchanged.
	 */
	protected boolean group;
	
	/**
	 * Caches the view built by getRoles. Being transient, it is not serialized and is rebuilt on
	 * first use after deserialization.
	 */
	transient EntityCollection roleAssignments;
	/**
	 * Filled only by the copying and built-in constructors. When non-null, getRoleNamesInternal
	 * returns it directly and runs no query.
	 */
	transient ArrayList<String> roleNames;
	
	public AbstractNoahPrincipal(NoahContext context, EntityCollection collectionView)
	throws NoahException
	{
		super(context, collectionView, new String[] { "roleAssignments"} );
		fullName = null;
		builtIn = false;
	}
	
	protected AbstractNoahPrincipal(NoahContext context, EntityCollection collectionView, String name, boolean builtIn)
	throws NoahException
	{
		super(context, collectionView);
		this.name = name;
		this.builtIn = builtIn;
	}
	
	/**
	 * Copies name, built-in flag and full name, and takes a snapshot of the source's current role
	 * names. No collection reaches the superclass here, so AbstractEntity's no-argument
	 * constructor runs.
	 */
	protected AbstractNoahPrincipal(NoahContext context, AbstractNoahPrincipal principal) 
	throws NoahException
	{
		name = principal.name;
		builtIn = principal.builtIn;
		roleAssignments = null;
		// getRoleNames may run the full recursive role query on the source principal, unless the
		// source already holds a cached list.
		String[] roleNames_ = principal.getRoleNames(context);
		int iCount = roleNames_.length;
		
		this.roleNames = new ArrayList<String>(iCount);
		
		for (int i=0; i < iCount; ++i)
			roleNames.add(roleNames_[i]);
		
		setFullName(context, principal.getFullName(context));
	}
	
	/**
	 * Always marks the principal built-in. The given names become its fixed role list, so role
	 * checks on it never query the entity base, and a null array throws NullPointerException.
	 */
	protected AbstractNoahPrincipal(String name, String[] roleNames_) throws NoahException
	{
		this.name = name;
		this.builtIn = true;
		roleAssignments = null;
		int iCount = roleNames_.length;
		this.roleNames = new ArrayList<String>(iCount);
		
		for (int i=0; i < iCount; ++i)
			roleNames.add(roleNames_[i]);
	}
	
	@Override
	public EntityBase getBase(NoahContext context) throws NoahException
	{
		// The task result is read as a two-element array holding an Integer and a Long, which
		// together select the entity base. Any other shape fails the casts.
		Object[] idInfo = (Object[])context.executeServerTask(new PrincipalServerTasks.GetSystemBaseSpecTask());
		return context.getNode().getEntitiesService().getEntityBase(((Integer)idInfo[0]).intValue(), ((Long)idInfo[1]).longValue());
	}
	
	@Override
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Surrounding whitespace is trimmed, so " admin " is stored as "admin"; a null value throws
	 * NullPointerException.
	 */
	public final void setName(String value)
	{
		this.name = value.trim();
	}
	
	/**
	 * A name can be set only until the entity has been persisted; setName itself does not check
	 * this.
	 */
	public final boolean canSetName(NoahContext context)
	{
		return !isPersistent();
	}

	@Override
	public final String getFullName(NoahContext context)
	{
		return fullName;	
	}

	public final void setFullName(NoahContext context, String value)
	{
		this.fullName = value;
	}

	/**
	 * Always reports active, and setActive ignores its value, so a subclass that tracks activity
	 * must override both.
	 */
	public boolean isActive(NoahContext context)
	throws NoahException
	{
		return true;
	}
	
	public void setActive(NoahContext context, boolean value) throws NoahException
	{
	}
	
	/**
	 * Finds each stored membership whose principal is the given one and puts a copy of it into
	 * collectionView. With recursive set, it repeats for that membership's group, so indirect
	 * memberships appear with a group, not the original principal, as their principal. A failure
	 * on one membership is logged and the loop moves on to the next.
	 */
	protected final void addGroupMemberships(NoahContext context, AbstractNoahPrincipal principal, EntityCollection collectionView, boolean recursive)
	throws NoahException
	{
		EntityBase base = getBase(context);
		EntityCollection userGroupCollection = base.getEntityCollection(context, "noah.security.GroupMemberships");
			
		EntityFindConstraints constraints = userGroupCollection.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "principal", principal));
		
		EntityFindSet entitiesView = userGroupCollection.findEntities(context, constraints, 10);

		int iCount = entitiesView.getSize();
		// The find set is indexed from 1 up to its size, inclusive.
		for (int i=1; i <= iCount; ++i)
		{
			GroupMembership groupMember = (GroupMembership)entitiesView.getEntityAt(context, i);
			GroupMembership g = new GroupMembership(context, collectionView, groupMember);
			try
			{
				collectionView.putEntity(context, g);
				if (recursive)
					addGroupMemberships(context, g.getUserGroup(context), collectionView, recursive);
			}
			catch(Exception e)
			{
				context.logException(e);
			}
		}
	}
	
	/**
	 * Direct memberships only: the walk does not descend into the groups' own groups.
	 */
	public final EntityCollection getAllUserGroups(NoahContext context)
	throws NoahException
	{
		return getAllUserGroupsImpl(context, false);
	}
	
	/**
	 * Builds a fresh volatile collection indexed by userGroup, by principal and by the pair, then
	 * fills it starting from the stored principal.
	 */
	protected final EntityCollection getAllUserGroupsImpl(NoahContext context, boolean recursive)
	throws NoahException
	{
		EntityBase base = getBase(context);
		EntityCollection keyCollection = base.createVolatileEntityCollection(context, "noah.security.AllGroupMemberships", GroupMembership.class);
		keyCollection.createEntityIndex(context, "userGroup");
		keyCollection.createEntityIndex(context, "principal");
		String[] keyNames = new String[] { "userGroup", "principal" };
		keyCollection.createEntityIndex(context, keyNames, true);
		
		AbstractNoahPrincipal actualPrincipal = getActualPrincipal(context);
		addGroupMemberships(context, actualPrincipal, keyCollection, recursive);
		return keyCollection;
	}
	
	/**
	 * Depth-first walk that adds each enclosing group before that group's own enclosing groups.
	 * Example: if user U is in group A and A is in group B, the list becomes [A, B]. Null groups
	 * are skipped, and a group reached by two paths is added twice.
	 */
	protected final void addSuperGroupMemberships(NoahContext context, AbstractNoahPrincipal principal, ArrayList<PrincipalInfo> groups)
	throws NoahException
	{	
		EntityBase base = getBase(context);
		EntityCollection userGroupCollection = base.getEntityCollection(context, "noah.security.GroupMemberships");
			
		EntityFindConstraints constraints = userGroupCollection.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "principal", principal));
		
		EntityFindSet entitiesView = userGroupCollection.findEntities(context, constraints, 10);

		int iCount = entitiesView.getSize();
		for (int i=1; i <= iCount; ++i)
		{
			GroupMembership groupMember = (GroupMembership)entitiesView.getEntityAt(context, i);
			
			NoahUserGroup superUserGroup = groupMember.getUserGroup(context);
			
			try
			{
				if ((superUserGroup != null))
				{
					groups.add(new NoahPrincipalInfo(context, superUserGroup));
					addSuperGroupMemberships(context, superUserGroup, groups);
				}
			}
			catch(Exception e)
			{
				context.logException(e);
			}
		}
	}
	
	@Override
	public ArrayList<PrincipalInfo> getSuperGroupsInfo(NoahContext context)
	throws NoahException
	{
		ArrayList<PrincipalInfo> list = new ArrayList<PrincipalInfo>();
		addSuperGroupMemberships(context, getActualPrincipal(context), list);
		return list;
	}
	
	@Override
	public final boolean isBuiltIn()
	{
		return builtIn;
	}
	
	/**
	 * A persistent instance is returned as is. Otherwise the server task looks up the stored
	 * principal by name, and this instance is kept when the lookup returns null.
	 */
	protected AbstractNoahPrincipal getActualPrincipal(NoahContext context)
	throws NoahException
	{
		AbstractNoahPrincipal result = this;
		
		if (!isPersistent())
		{
			AbstractNoahPrincipal p = (AbstractNoahPrincipal)context.executeServerTask(new PrincipalServerTasks.GetPrincipalTask(getName()));
			if (p != null)
				result = p;
		}
		
		return result;		
	}
	
	/**
	 * Copies each stored assignment of the given principal into keyCollection and sets the copy's
	 * inheritable flag from the original. When inheritedOnly is true, only inheritable assignments
	 * are added. A failing put is logged and skipped.
	 */
	protected final void addRoleAssignments(NoahContext context, AbstractNoahPrincipal principal, boolean inheritedOnly, EntityCollection keyCollection)
	throws NoahException
	{
		EntityBase base = getBase(context);
		EntityCollection collection = base.getEntityCollection(context, "noah.security.RoleAssignments");
			
		EntityFindConstraints constraints = collection.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "principal", principal));
		
		EntityFindSet entitiesView = collection.findEntities(context, constraints, 10);

		int iCount = entitiesView.getSize();
		for (int i=1; i <= iCount; ++i)
		{
			RoleAssignment roleAsg = (RoleAssignment)entitiesView.getEntityAt(context, i);
			RoleAssignment r = new RoleAssignment(context, keyCollection, roleAsg);
			r.setInheritable(context, roleAsg.isInheritable(context));
			
			try
			{
				if (!inheritedOnly)
					keyCollection.putEntity(context, r);
				else if (inheritedOnly && r.isInheritable(context))
					keyCollection.putEntity(context, r);
			}
			catch(Exception e)
			{
				context.logException(e);
			}
		}
	}
	
	// user groups are included.
	
	public final EntityCollection getAllRoles(NoahContext context)
	throws NoahException
	{
		// Gathers the principal's own assignments first, then walks the recursive group
		// memberships into one volatile collection indexed by principal, by role and by the pair.
		EntityBase base = getBase(context);		
		EntityCollection keyCollection = base.createVolatileEntityCollection(context, "noah.security.AllRoleAssignments", RoleAssignment.class);
		keyCollection.createEntityIndex(context, "principal");
		keyCollection.createEntityIndex(context, "role");
		String[] keyNames = new String[] { "principal", "role" };
		keyCollection.createEntityIndex(context, keyNames, true);
		
		AbstractNoahPrincipal actualPrincipal = getActualPrincipal(context);
		addRoleAssignments(context, actualPrincipal, false, keyCollection);

		EntityCollection groupCollection = getAllUserGroupsImpl(context, true);
		// Requests entries 1 through the collection's size, then re-reads the size from the
		// returned set for the loop.
		int iCount = groupCollection.getSize(context);
		EntityFindSet entitiesView = groupCollection.getEntities(context, 1, iCount, 10, false);
		iCount = entitiesView.getSize();
		for (int i=1; i <= iCount; ++i)
		{
			GroupMembership group =  (GroupMembership)entitiesView.getEntityAt(context, i);
			// Example: U is in A and A is in B, giving memberships (A,U) and (B,A). (A,U) has
			// principal U, the actual principal, so all of A's assignments are added; (B,A) has
			// principal A, so only B's inheritable assignments are added.
			boolean inheritedOnly = (group.getPrincipal(context).getUID() != actualPrincipal.getUID());
			addRoleAssignments(context, group.getUserGroup(context), inheritedOnly, keyCollection);
		}
		return keyCollection;
	}

	/**
	 * Without a cached list, it builds a new list on every call from getAllRoles and does not
	 * store it, so each call repeats the full query.
	 */
	protected ArrayList<String> getRoleNamesInternal(NoahContext context) throws NoahException
	{
		if (roleNames != null)
			return roleNames;
		
		ArrayList<String> result = new ArrayList<String>();
		
		EntityCollection keyCollection = getAllRoles(context);
		int iCount = keyCollection.getSize(context);
		EntityFindSet entitiesView = keyCollection.getEntities(context, 1, iCount, 10, false);
		iCount = entitiesView.getSize();
		
		for (int i=1; i <= iCount; ++i)
		{
			RoleAssignment assignment = (RoleAssignment)entitiesView.getEntityAt(context, i);
			Role role = assignment.getRole(context);
			result.add(role.getName());
		}
		return result;
	}
	
	/**
	 * Copies the internal list into a new array in the same order, so callers cannot change the
	 * cached list through it.
	 */
	@Override
	public synchronized String[] getRoleNames(NoahContext context) throws NoahException
	{
		ArrayList<String> roleNames_ = getRoleNamesInternal(context);
		int iCount = roleNames_.size();
		String[] result = new String[iCount];
		for (int i=0; i < iCount; ++i)
		{
			result[i] = roleNames_.get(i);
		}
		return result;
	}
	
	/**
	 * Does nothing if the role is already held, directly or through a group. Otherwise it stores a
	 * new assignment in the getRoles view for the stored principal, with the role looked up by
	 * name through a server task.
	 */
	public synchronized void addRole(NoahContext context, String roleName)
	throws NoahException
	{
		if (hasRole(context, roleName))
			return;
		
		EntityCollection roleCollection = getRoles(context);
		AbstractNoahPrincipal p = getActualPrincipal(context);
		RoleAssignment roleAssignment = new RoleAssignment(context, roleCollection, p);
		NoahRole role = (NoahRole)context.executeServerTask(new PrincipalServerTasks.GetRoleTask(roleName));
		roleAssignment.setRole(context, role);
		roleCollection.putEntity(context, roleAssignment);
	}

	@Override
	public synchronized boolean hasRole(NoahContext context, String roleName)
	throws NoahException
	{
		ArrayList<String> roles = getRoleNamesInternal(context);
		return roles.contains(roleName);
	}

	/**
	 * Returns true at the first requested role that is held. An empty array gives false, and a
	 * null array throws NullPointerException.
	 */
	@Override
	public synchronized boolean hasAnyRole(NoahContext context, String[] roles)
	throws NoahException
	{
		ArrayList<String> roles_ = getRoleNamesInternal(context);
		
		for (String role : roles)
		{
			if (roles_.contains(role))
				return true;
		}
		return false;
	}
	
	/**
	 * Built once and cached: a view of the role assignments whose principal is the stored
	 * principal, as resolved at the time of the first call.
	 */
	public EntityCollection getRoles(NoahContext context)
	throws NoahException
	{
		if (roleAssignments != null)
			return roleAssignments;

		EntityBase base = getBase(context);
		
		EntityCollection keyRoles = base.getEntityCollection(context, "noah.security.RoleAssignments");
		
		EntityFindConstraints constraints = keyRoles.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "principal", getActualPrincipal(context)));
		
		roleAssignments = base.createEntityCollectionView(
				context, 
				"noah.security.RoleAssignments", 
				keyRoles,
				constraints);
		
		return roleAssignments;
	}
	
	/**
	 * Before the principal is removed, it deletes entries through a fresh view limited to this
	 * principal's role assignments. The constraints are created from that view with no further
	 * condition.
	 */
	@Override
	public void onBeforeRemove(NoahContext context)
	throws NoahException
	{
		EntityCollection actualRoles = getActualRoles(context);
		actualRoles.removeEntities(context, actualRoles.createConstraints(context));
	}
  	
	
	/**
	 * Same filter as getRoles, but created anew through createView on each call and never cached.
	 */
	protected EntityCollection getActualRoles(NoahContext context)
	throws NoahException
	{
		EntityBase base = getBase(context);
		
		EntityCollection keyRoles = base.getEntityCollection(context, "noah.security.RoleAssignments");
		EntityFindConstraints constraints = keyRoles.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "principal", getActualPrincipal(context)));
		
		return createView(
				context, 
				"noah.security.RoleAssignments", 
				keyRoles,
				constraints);
	}


	@Override
	public boolean isGroup() 
	{		
		return group;
	}
}
