/*
 * Lightweight entity that copies a principal's name, full name, group flag and user address. It
 * can be built from a group, a user profile or raw values, and it is the element type of the lists
 * from getSuperGroupsInfo and getMembersInfo.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * This is a utility class used to show lists of principals
 * with their basic information.
 */

public class NoahPrincipalInfo extends AbstractEntity implements PrincipalInfo
{
	private static final long serialVersionUID = -5602221372722736234L;
    
    String name;
    String fullName;
    boolean isGroup;
    /**
     * Set only when built from a NoahUserProfile or passed explicitly; null when built from a
     * group.
     */
    String userAddress;
	
    public NoahPrincipalInfo(NoahContext context, EntityCollection collection)
	throws NoahException
	{
		super(context, collection);
	}
	
	/**
	 * Reuses the group's own collection and fixes isGroup to true with no address.
	 */
	protected NoahPrincipalInfo(NoahContext context, NoahUserGroup principal)
	throws NoahException
	{
		this(context, principal.getCollection(), principal.getName(), principal.getFullName(context), true, null);
	}
	
	/**
	 * Reuses the profile's collection and records its user address, with isGroup false.
	 */
	protected NoahPrincipalInfo(NoahContext context, NoahUserProfile principal)
	throws NoahException
	{
		this(context, principal.getCollection(), principal.getName(), principal.getFullName(context), false, principal.getUserAddress());
	}

	/**
	 * Values are stored exactly as given. The collection may be null, as getMembersInfo passes.
	 */
	protected NoahPrincipalInfo(NoahContext context, EntityCollection collection, String name, String fullName, boolean isGroup, String userAddress)
	throws NoahException
	{
		super(context, collection);
		this.name = name;
		this.fullName = fullName;
		this.isGroup = isGroup;
		this.userAddress = userAddress;
	}
	
	@Override
	public boolean isGroup()
	{
		return isGroup;
	}

	@Override
	public String getName() 
	{
		return name;
	}

	@Override
	public String getFullName() 
	{
		return fullName;
	}
	
	public String getUserAddress()
	{
		return userAddress;
	}
}
