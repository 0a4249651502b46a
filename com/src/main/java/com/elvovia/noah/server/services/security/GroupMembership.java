/*
 * Entity linking one user group to one member principal through two entity references.
 * NoahUserGroup creates memberships with the group preset, and AbstractNoahPrincipal copies stored
 * memberships into volatile collections through the copying constructor.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class GroupMembership extends AbstractEntity
{
	private static final long serialVersionUID = -4788554675398016910L;
	
	/**
	 * Reference to the group that contains the member.
	 */
	EntityRef<NoahUserGroup> userGroupRef;
	/**
	 * Reference to the member, which may itself be a group.
	 */
	EntityRef<AbstractNoahPrincipal> principalRef;
	
	/**
	 * Only a NoahUserGroup passed as forEntity presets the group. Any other entity leaves both
	 * references empty, and the principal is always left for setPrincipal.
	 */
	public GroupMembership(NoahContext context, EntityCollection collectionView, Entity forEntity)
	throws NoahException
	{
		super(context, collectionView);
		userGroupRef = new EntityRef<NoahUserGroup>();
		principalRef = new EntityRef<AbstractNoahPrincipal>();
		if (forEntity instanceof NoahUserGroup)
			setUserGroup(context, (NoahUserGroup)forEntity);
	}

	/**
	 * The copy holds the very reference objects of the source, not new ones, while being placed in
	 * the given collectionView.
	 */
	public GroupMembership(NoahContext context, EntityCollection collectionView, GroupMembership groupMembership)
	throws NoahException
	{
		super(context, collectionView);
		userGroupRef = groupMembership.userGroupRef;
		principalRef = groupMembership.principalRef;
	}
	
	public NoahUserGroup getUserGroup(NoahContext context)
	throws NoahException
	{
		return userGroupRef.get(context);
	}
	
	public void setUserGroup(NoahContext context, NoahUserGroup userGroup)
	throws NoahException
	{
		userGroupRef.set(context, userGroup);
	}
	
	public AbstractNoahPrincipal getPrincipal(NoahContext context)
	throws NoahException
	{
		return principalRef.get(context);
	}
	
	public void setPrincipal(NoahContext context, AbstractNoahPrincipal principal)
	throws NoahException
	{
		principalRef.set(context, principal);
	}
}
