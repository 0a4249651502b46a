package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class RoleAssignment
	extends AbstractEntity
{
	private static final long serialVersionUID = 1609661097205626217L;

	/**
	 * Principal assigned some role.
	 */
	EntityRef<AbstractNoahPrincipal> principalRef;
	
	/**
	 * Role.
	 */
	EntityRef<NoahRole> roleRef;
	
	/**
	 * Flag indicating whether this assignement is inheritable.
	 */
	boolean inheritable;
	
	/**
	 * @param context
	 * @param collection
	 * @param roleAssignment
	 * @throws NoahException
	 */
	public RoleAssignment(
		final NoahContext context,
		final EntityCollection collection,
		final RoleAssignment roleAssignment
	)
		throws NoahException
	{
		super(context, collection);
		principalRef = roleAssignment.principalRef;
		roleRef = roleAssignment.roleRef;
	}
	
	/**
	 * @param context
	 * @param collection
	 * @param principal
	 * @throws NoahException
	 */
	public RoleAssignment(
		final NoahContext context,
		final EntityCollection collection,
		final Entity principal
	)
		throws NoahException
	{
		super(context, collection);
		
		principalRef = new EntityRef<AbstractNoahPrincipal>();
		roleRef = new EntityRef<NoahRole>();
		if (principal instanceof AbstractNoahPrincipal) {
			setPrincipal(context, (AbstractNoahPrincipal)principal);
		}
	}

	/**
	 * @param context
	 * @return Principal assigned some role.
	 * @throws NoahException 
	 */
	public AbstractNoahPrincipal getPrincipal(
		final NoahContext context
	)
		throws NoahException
	{
		return principalRef.get(context);
	}
	
	/**
	 * @param context
	 * @param principal
	 * @throws NoahException 
	 */
	public void setPrincipal(
		final NoahContext context,
		final AbstractNoahPrincipal principal
	)
		throws NoahException
	{
		principalRef.set(context, principal);
	}
	
	/**
	 * @param context
	 * @return Role Role.
	 * @throws NoahException 
	 */
	public NoahRole getRole(
		final NoahContext context
	)
		throws NoahException
	{
		return roleRef.get(context);
	}
	
	/**
	 * @param context
	 * @param role
	 * @throws NoahException 
	 */
	public void setRole(
		final NoahContext context,
		final NoahRole role
	)
		throws NoahException
	{
		roleRef.set(context, role);
	}
	
	/**
	 * @param context
	 * @return True if this assignement is inheritable, False otherwise.
	 * @throws NoahException 
	 */
	public boolean isInheritable(
		final NoahContext context
	)
		throws NoahException
	{
		return inheritable;
	}
	
	/**
	 * @param context
	 * @param flag
	 * @throws NoahException 
	 */
	public void setInheritable(
		final NoahContext context,
		final boolean flag
	)
		throws NoahException
	{
		inheritable = flag;
	}
}
