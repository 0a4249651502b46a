/*
 * Defines the string codes of security actions and seeds them as built-in entities. getAction
 * later finds one by code in the PTS base collection "pts.security.SecurityActions", and
 * PtsSecRight's default entry uses it to resolve ALL. Each entity's display name comes from the
 * string dictionary, under ROOT_STRING followed by its code.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsSecAction extends AbstractEntity {

	private static final long serialVersionUID = -6818415545745554926L;

	protected static final StringDictionary dict = StringDictionary.getInstance();

	/**
	 * Codes are appended unchanged, so EDIT gives the key
	 * "Entity.pts.security.SecurityAction.edit".
	 */
	public static final String ROOT_STRING = "Entity.pts.security.SecurityAction.";
	
	/**
	 * These eight codes are the values stored in the code field and matched by getAction and
	 * putEntityIfNotExists, so a renamed code no longer matches entries stored under the old one.
	 */
	public static final String ALL = "all";
	public static final String NONE = "none";
	public static final String CREATE = "create";	
	public static final String VIEW = "view";
	public static final String EDIT = "edit";
	public static final String DELETE = "delete";
	public static final String PRINT = "print";
	public static final String ADMINISTER = "administer";

	String code;
	String name;
	/**
	 * Set to true for every entry createDefaultEntries seeds.
	 */
	boolean builtin;
	
	public PtsSecAction(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	/**
	 * Creates one built-in entity per code in the order ALL, NONE, CREATE, VIEW, EDIT, DELETE,
	 * PRINT, ADMINISTER, and passes each to putEntityIfNotExists matched on "code". A
	 * NoahException from any entry ends the seeding at that point and is only logged through the
	 * context.
	 */
	public static void createDefaultEntries(NoahContext context, EntityCollection collection) {
		try {
			PtsSecAction ent;
			
			ent = new PtsSecAction(context, collection);
			ent.setCode(ALL);
			ent.setName(dict.getString(ROOT_STRING + ALL));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(NONE);
			ent.setName(dict.getString(ROOT_STRING + NONE));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(CREATE);
			ent.setName(dict.getString(ROOT_STRING + CREATE));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(VIEW);
			ent.setName(dict.getString(ROOT_STRING + VIEW));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(EDIT);
			ent.setName(dict.getString(ROOT_STRING + EDIT));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(DELETE);
			ent.setName(dict.getString(ROOT_STRING + DELETE));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(PRINT);
			ent.setName(dict.getString(ROOT_STRING + PRINT));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsSecAction(context, collection);
			ent.setCode(ADMINISTER);
			ent.setName(dict.getString(ROOT_STRING + ADMINISTER));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
		} catch (NoahException e) {
			context.logException(e);
		}
	}

	public String getCode() {
		return code;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * Looks the collection up again on each call and matches the code by string value.
	 * PtsSecRight.createDefaultEntries calls it with ALL.
	 */
	public static PtsSecAction getAction(NoahContext context, String code) throws NoahException {
		EntityCollection col = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.security.SecurityActions");
		return (PtsSecAction)AbstractEntity.findEntity(context, col, "code", code);
	}
	
}
