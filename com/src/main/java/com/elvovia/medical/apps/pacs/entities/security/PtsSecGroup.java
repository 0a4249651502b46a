/*
 * Entity for a user group with a code, a name, a description and a built-in flag, none of which
 * this class validates.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * A group of users (see PtsSecGroupMembership).
 */
public class PtsSecGroup extends AbstractEntity
{

	private static final long serialVersionUID = -6032774520934855516L;

	String code;
	String name;
	String description;
	/**
	 * Starts false, so a new group is built-in only once setBuiltin(true) is called.
	 */
	boolean builtin = false;

	public PtsSecGroup(NoahContext context, EntityCollection collection) throws NoahException
	{
		super(context, collection);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isBuiltin()
	{
		return builtin;
	}

	public void setBuiltin(boolean builtin)
	{
		this.builtin = builtin;
	}
}
