/*
 * Holds a login account: login name, password, builtin flag, an accessfrom string, and a reference
 * to a Person entity that is resolved through the context. createDefaultEntries builds a builtin
 * appadmin user and passes it to putEntityIfNotExists keyed on login. A NoahException raised there
 * is logged through the context rather than thrown to the caller.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsSecUser extends AbstractEntity
{

	private static final long serialVersionUID = 5357021308386279538L;

	String login;
	String password;
	boolean builtin;
	String accessfrom;

	/**
	 * Link to the Person. getPerson returns null when this field is null, and setPerson creates a
	 * fresh reference first, so both methods cope with the field being null.
	 */
	private EntityRef<Person> personRef = new EntityRef<Person>();

	public PtsSecUser(NoahContext context, EntityCollection collection) throws NoahException
	{
		super(context, collection);
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public boolean isBuiltin()
	{
		return builtin;
	}

	public void setBuiltin(boolean builtin)
	{
		this.builtin = builtin;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public Person getPerson(NoahContext context) throws NoahException
	{
		return personRef != null ? personRef.get(context) : null;
	}

	public void setPerson(NoahContext context, Person person) throws NoahException
	{
		if (personRef == null)
			personRef = new EntityRef<Person>();
		personRef.set(context, person);
	}

	public String getAccessfrom()
	{
		return accessfrom;
	}

	public void setAccessfrom(String accessfrom)
	{
		this.accessfrom = accessfrom;
	}

	public static void createDefaultEntries(NoahContext context, EntityCollection collection)
			throws NoahException
	{
		try
		{
			PtsSecUser entity = new PtsSecUser(context, collection);
			entity.setLogin("appadmin");
			entity.setPassword("appadmin");
			entity.setBuiltin(true);
			// Keyed on the login field, the same field set just above.
			AbstractEntity.putEntityIfNotExists(context, collection, entity, "login");
		}
		catch (NoahException e)
		{
			context.logException(e);
		}
	}
}
