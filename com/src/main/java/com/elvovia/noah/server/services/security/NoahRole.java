/*
 * Role entity with a name, a descriptive full name and a built-in flag. Role assignments point to
 * it, and principals collect its name when answering role checks.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class NoahRole extends AbstractEntity implements Role
{
	private static final long serialVersionUID = -3078505387769908339L;
	
	private String name;
	private String fullName;
	private boolean builtIn;
	
	/**
	 * The public constructor leaves the name unset and the role not built-in; the protected one
	 * sets both.
	 */
	public NoahRole(NoahContext context, EntityCollection collection)
	throws NoahException
	{
		super(context, collection);
		name = null;
		builtIn = false;
	}
	
	protected NoahRole(NoahContext context, EntityCollection collection, String name, boolean builtIn)
	throws NoahException
	{
		super(context, collection);
		this.name = name;
		this.builtIn = builtIn;
	}
	
	@Override
	public final String getName()
	{
		return name;
	}
	
	/**
	 * The value is stored as given: unlike AbstractNoahPrincipal.setName, it is not trimmed, and
	 * null is accepted.
	 */
	public final void setName(String value)
	{
		this.name = value;
	}
	
	/**
	 * Renaming is allowed only while the role is not yet persisted; setName itself does not check
	 * this.
	 */
	public final boolean canSetName(NoahContext context)
	{
		return !isPersistent();
	}
	
	public final String getFullName(NoahContext context)
	{
		return fullName;	
	}

	public final void setFullName(NoahContext context, String value)
	{
		this.fullName = value;
	}
	
	@Override
	public final boolean isBuiltIn()
	{
		return builtIn;
	}
}
