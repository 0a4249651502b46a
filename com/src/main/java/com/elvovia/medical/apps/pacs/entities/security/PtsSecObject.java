/*
 * Defines the string codes of securable object kinds and seeds them as built-in entities.
 * getObject finds one by code in the PTS base collection "pts.security.SecurityObjects", as
 * PtsSecRight's default entry does for ALL. Display names come from the string dictionary under
 * ROOT_STRING plus the code, for example "Entity.pts.security.SecurityObject.patient".
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsSecObject extends AbstractEntity {

	private static final long serialVersionUID = 5584438938916738067L;

	protected static final StringDictionary dict = StringDictionary.getInstance();

	public static final String ROOT_STRING = "Entity.pts.security.SecurityObject.";
	
	/**
	 * ALL is the object the default right points at. The five values here are what the code field
	 * stores and what lookups match.
	 */
	public static final String ALL = "all";
	public static final String PATIENT = "patient";
	public static final String EXAMINATION = "examination";
	public static final String MODALITY = "modality";
	public static final String USER = "user";
	
	String code;
	String name;
	boolean builtin;
	
	public PtsSecObject(NoahContext context, EntityCollection collection)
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
	 * Seeds five built-in entries, ALL, PATIENT, EXAMINATION, MODALITY and USER, and passes each
	 * to putEntityIfNotExists matched on "code". They share one try block, so a NoahException
	 * stops the remaining entries and is logged rather than rethrown.
	 */
	public static void createDefaultEntries(NoahContext context, EntityCollection collection) {
		try {
			PtsSecObject ent;
	
			ent = new PtsSecObject(context, collection);
			ent.setCode(ALL);
			ent.setName(dict.getString(ROOT_STRING + ALL));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
			ent = new PtsSecObject(context, collection);
			ent.setCode(PATIENT);
			ent.setName(dict.getString(ROOT_STRING + PATIENT));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
			ent = new PtsSecObject(context, collection);
			ent.setCode(EXAMINATION);
			ent.setName(dict.getString(ROOT_STRING + EXAMINATION));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
			ent = new PtsSecObject(context, collection);
			ent.setCode(MODALITY);
			ent.setName(dict.getString(ROOT_STRING + MODALITY));
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
			ent = new PtsSecObject(context, collection);
			ent.setCode(USER);
			ent.setName(dict.getString(ROOT_STRING + USER));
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
	 * Resolves the collection on each call and returns the entity whose code equals the given
	 * string, cast to this type.
	 */
	public static PtsSecObject getObject(NoahContext context, String code) throws NoahException {
		EntityCollection col = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.security.SecurityObjects");
		return (PtsSecObject)AbstractEntity.findEntity(context, col, "code", code);
	}
	
}
