/*
 * Holds a security role with a code, display name, description and builtin flag, plus static
 * helpers over the role collection. createDefaultEntries builds the builtin appadmin role, with
 * name and description looked up in the string dictionary, and passes it to putEntityIfNotExists
 * keyed on code. Any NoahException there is logged through the context instead of propagating.
 * getRole finds a role by code in the pts.security.SecurityRoles collection. getAvailableRights
 * builds, once per instance, a view of pts.security.SecurityRights constrained to entries whose
 * role field equals this role.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

public class PtsSecRole extends AbstractEntity
{

	private static final long serialVersionUID = 3393356099451892563L;
	
	protected static final StringDictionary dict = StringDictionary.getInstance();
	
	/**
	 * Prefix for dictionary keys: adding APPADMIN gives the name key, and a further .description
	 * suffix gives the description key.
	 */
	public static final String ROOT_STRING = "Entity.pts.security.SecurityRole.";

	public static final String APPADMIN = "appadmin";

	String code;
	String name;
	String description;
	boolean builtin = false;
	/**
	 * Cache for getAvailableRights. Being transient, it is left out of Java serialization and is
	 * rebuilt on the first call while it is null.
	 */
	transient EntityCollection rights;

	public PtsSecRole(NoahContext context, EntityCollection collection) throws NoahException
	{
		super(context, collection);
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

	public static void createDefaultEntries(NoahContext context, EntityCollection collection)
	{
		try
		{
			PtsSecRole entity = new PtsSecRole(context, collection);
			entity.setCode(APPADMIN);
			entity.setName(dict.getString(ROOT_STRING + APPADMIN));
			entity.setDescription(dict.getString(ROOT_STRING + APPADMIN + ".description"));
			entity.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, entity, "code");
		}
		catch (NoahException e)
		{
			context.logException(e);
		}
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public EntityCollection getAvailableRights(NoahContext context) throws NoahException
	{
		if (rights == null)
		{
			EntityCollection collection = EntitiesSetup.getPtsBase(context).getEntityCollection(context,
					"pts.security.SecurityRights");
			EntityFindConstraints constraints = collection.createConstraints(context);
			constraints.setExpression(constraints.eq(context, "role", this));

			rights = createView(context, "pts.security.SecurityRights", collection, constraints);
		}
		return rights;
	}

	public static PtsSecRole getRole(NoahContext context, String code) throws NoahException
	{
		EntityCollection collection = EntitiesSetup.getPtsBase(context).getEntityCollection(context,
				"pts.security.SecurityRoles");
		// The cast expects the roles collection to hold PtsSecRole entities; a null result passes
		// through the cast unchanged.
		return (PtsSecRole) AbstractEntity.findEntity(context, collection, "code", code);
	}
}
