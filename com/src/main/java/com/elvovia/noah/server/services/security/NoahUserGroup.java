/*
 * Principal subclass for user groups that marks itself as a group and manages the memberships
 * whose userGroup refers to it. addMember stores a membership in the cached members view, with the
 * stored group preset and the given principal as member. getMembersInfo summarizes members from a
 * fresh view, and removal first deletes this group's role assignments through the superclass and
 * then its memberships. Because a group is itself a principal, it can be a member of another
 * group, and AbstractNoahPrincipal follows such nesting when collecting roles.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.util.ArrayList;

public final class NoahUserGroup extends AbstractNoahPrincipal
implements UserGroup
{
	private static final long serialVersionUID = -8860194085814207277L;
	
	/**
	 * Caches the view built by getMembers. Being transient, it is rebuilt after deserialization.
	 */
	transient EntityCollection groupMemberships;
	
	public NoahUserGroup(NoahContext context, EntityCollection collectionView) throws NoahException
	{
		super(context, collectionView);
		// Both constructors set the inherited flag, so isGroup is true for every instance.
		group = true;
	}
	
	protected NoahUserGroup(NoahContext context, EntityCollection collectionView, String name, String fullName, boolean builtIn)
	throws NoahException
	{
		super(context, collectionView, name, builtIn);
		group = true;
	}
	
	public synchronized final void addMember(NoahContext context, AbstractNoahPrincipal principal)
	throws NoahException
	{
		EntityCollection memberShips = getMembers(context);
		// The resolved group is passed as forEntity, which presets the membership's group when it
		// is a NoahUserGroup. The member is set on the next line.
		GroupMembership groupMember = new GroupMembership(context, memberShips, getActualPrincipal(context));
		groupMember.setPrincipal(context, principal);

		memberShips.putEntity(context, groupMember);
	}
	
	/**
	 * Built once and cached, filtered on userGroup equal to this instance itself.
	 * getActualMemberShips instead filters on the stored principal.
	 */
	public synchronized final EntityCollection getMembers(NoahContext context)
	throws NoahException
	{
		if (groupMemberships != null)
			return groupMemberships;
	
		EntityBase base = getBase(context);		
		EntityCollection keyGroupMemberships = base.getEntityCollection(context, "noah.security.GroupMemberships");
			
		EntityFindConstraints constraints = keyGroupMemberships.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "userGroup", this));
		
		groupMemberships = base.createEntityCollectionView(
				context, 
				"noah.security.GroupMemberships", 
				keyGroupMemberships,
				constraints);
		
		return groupMemberships;
	}
	
	@Override
	public ArrayList<PrincipalInfo> getMembersInfo(NoahContext context)
	throws NoahException
	{
		ArrayList<PrincipalInfo> results = new ArrayList<PrincipalInfo>();
		
		EntityCollection memberShips = getActualMemberShips(context);
		EntityFindSet entitiesView = memberShips.getEntities(context, 10);
		int iCount = entitiesView.getSize();
		
		for (int i=1; i <= iCount; ++i)
		{
			GroupMembership groupMember = (GroupMembership)entitiesView.getEntityAt(context, i);
			AbstractNoahPrincipal principal = groupMember.getPrincipal(context);
			// Each entry gets a null collection and a null address, even when the member is a user
			// profile.
			results.add(new NoahPrincipalInfo(context, (EntityCollection)null, principal.getName(), principal.getFullName(context), principal.isGroup(), null));			
		}
		
		return results;
	}
	
	/**
	 * Removes role assignments first through the superclass, then the memberships in which this
	 * group is the userGroup. Memberships that list this group as a member of another group are
	 * not removed here.
	 */
	@Override
	public void onBeforeRemove(NoahContext context)
	throws NoahException
	{
		super.onBeforeRemove(context);
		EntityCollection memberShips = getActualMemberShips(context);
		memberShips.removeEntities(context, memberShips.createConstraints(context));
	}

	/**
	 * A new view on each call, filtered on the stored group rather than on this instance, and
	 * never cached.
	 */
	protected EntityCollection getActualMemberShips(NoahContext context)
	throws NoahException
	{
		EntityBase base = getBase(context);
		
		EntityCollection keyGroupMemberships = base.getEntityCollection(context, "noah.security.GroupMemberships");
		EntityFindConstraints constraints = keyGroupMemberships.createConstraints(context);
		
		constraints.setExpression(constraints.eq(context, "userGroup", getActualPrincipal(context)));
		
		return createView(
				context, 
				"noah.security.GroupMemberships", 
				keyGroupMemberships,
				constraints);
	}
}
