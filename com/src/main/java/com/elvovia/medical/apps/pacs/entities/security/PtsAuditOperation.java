/*
 * Defines the audit operation kinds as integer codes and stores them as drop-down entities in the
 * PTS base collection "pts.security.AuditOperations". loadDefaultValues seeds one entity for each
 * code other than NONE, naming it from the string dictionary. getAuditOperation later finds an
 * entity by the same integer code, so both sides must agree on the values below.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsAuditOperation extends PtsDropDownListItem {

	private static final long serialVersionUID = 7557800142656380483L;

	/**
	 * Each code other than NONE is a distinct single bit, from 0x0001 (1) up to 0x0080 (128). NONE
	 * (0) is not among the entries loadDefaultValues creates.
	 */
	public static final int NONE = 0;
	public static final int INSERT = 0x0001;
	public static final int UPDATE = 0x0002;
	public static final int DELETE = 0x0004;
	public static final int VIEW = 0x0008;
	public static final int LOGIN = 0x0010;
	public static final int LOGOUT = 0x0020;
	public static final int TRANSFER = 0x0040;
	public static final int MERGE = 0x0080;

	/**
	 * This is the prefix of the dictionary keys for display names, and the decimal code is
	 * appended to it. For example, LOGIN 0x0010 gives "Entity.pts.security.audit.operation.16" and
	 * MERGE gives "...operation.128".
	 */
	public static final String ROOT_STRING = "Entity.pts.security.audit.operation.";
	
	public PtsAuditOperation(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}

	/**
	 * Builds a fresh entity for each of the eight codes in turn and hands it to
	 * putEntityIfNotExists with "code" as the field to match. All steps share one try block, so a
	 * NoahException from any entry skips the entries after it. The exception is only logged and is
	 * never rethrown to the caller.
	 */
	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsAuditOperation ent;

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(INSERT);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(INSERT)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(UPDATE);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(UPDATE)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(DELETE);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(DELETE)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(VIEW);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(VIEW)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(LOGIN);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(LOGIN)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(LOGOUT);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(LOGOUT)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(TRANSFER);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(TRANSFER)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");

			ent = new PtsAuditOperation(context, collection);
			ent.setCode(MERGE);
			ent.setName(dict.getString(ROOT_STRING + String.valueOf(MERGE)));
			AbstractEntity.putEntityIfNotExists(context, collection, ent, "code");
			
		} catch (NoahException e) {
			context.logException(e);
		}
	}

	/**
	 * Resolves the collection from the PTS base on every call. It matches the code field against
	 * the boxed Integer and casts the found entity to this type.
	 */
	public static PtsAuditOperation getAuditOperation(NoahContext context, int code) throws NoahException {
		EntityCollection col = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.security.AuditOperations");
		return (PtsAuditOperation)AbstractEntity.findEntity(context, col, "code", Integer.valueOf(code));
	}
	
}
