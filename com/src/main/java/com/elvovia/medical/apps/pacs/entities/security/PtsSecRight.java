/*
 * Holds one access rule linking a role or a user to a security action and a security object, with
 * an access flag plus active and built-in flags. References are held as EntityRef fields, and the
 * setters create them on demand. createDefaultEntries relies on lookups in PtsSecRole,
 * PtsSecAction and PtsSecObject. The appadmin role and the ALL action and object therefore need to
 * be stored before it runs for the seeded right to point at them.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsSecRight extends AbstractEntity {

	private static final long serialVersionUID = 4843813790295984704L;

	EntityRef<PtsSecRole> roleRef;
	EntityRef<PtsSecUser> userRef;
	EntityRef<PtsSecObject> objectRef;
	EntityRef<PtsSecAction> actionRef;
	boolean access;
	/**
	 * active starts as true in both constructors.
	 */
	boolean active;
	boolean builtin;
	
	public PtsSecRight(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
		active = true;
	}

	/**
	 * Used with an owning entity: a PtsSecRole referee fills the role, a PtsSecUser referee fills
	 * the user, and anything else leaves both references empty. The plain constructor leaves every
	 * reference null until a setter runs.
	 */
	public PtsSecRight(NoahContext context, EntityCollection collection,
			Entity referee) throws NoahException {
		super(context, collection);
		roleRef = new EntityRef<PtsSecRole>();
		userRef = new EntityRef<PtsSecUser>();
		if (referee instanceof PtsSecRole) 
			setRole(context, (PtsSecRole)referee);
		else if (referee instanceof PtsSecUser)
			setUser(context, (PtsSecUser)referee);
		active = true;
	}

	public PtsSecRole getRole(NoahContext context) throws NoahException {
		return (roleRef != null) ? roleRef.get(context) : null;
	}

	public void setRole(NoahContext context, PtsSecRole role) throws NoahException {
		if (roleRef == null)
			roleRef = new EntityRef<PtsSecRole>();
		roleRef.set(context, role);
	}

	public PtsSecUser getUser(NoahContext context) throws NoahException {
		return (userRef != null) ? userRef.get(context) : null;
	}

	public void setUser(NoahContext context, PtsSecUser user) throws NoahException {
		if (userRef == null)
			userRef = new EntityRef<PtsSecUser>();
		userRef.set(context, user);
	}

	public PtsSecObject getObject(NoahContext context) throws NoahException {
		return (objectRef != null) ? objectRef.get(context) : null;
	}

	public void setObject(NoahContext context, PtsSecObject object) throws NoahException {
		if (objectRef == null)
			objectRef = new EntityRef<PtsSecObject>();
		objectRef.set(context, object);
	}

	public PtsSecAction getAction(NoahContext context) throws NoahException {
		return (actionRef != null) ? actionRef.get(context) : null;
	}

	public void setAction(NoahContext context, PtsSecAction action) throws NoahException {
		if (actionRef == null)
			actionRef = new EntityRef<PtsSecAction>();
		actionRef.set(context, action);
	}

	public boolean isBuiltin() {
		return builtin;
	}

	public void setBuiltin(boolean builtin) {
		this.builtin = builtin;
	}

	public boolean isAccess() {
		return access;
	}

	public void setAccess(boolean access) {
		this.access = access;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Seeds a single built-in, active right that gives role "appadmin" access to action ALL on
	 * object ALL. putEntityIfNotExists matches on the combination of role.code, object.code and
	 * action.code rather than on one field. A NoahException at any step is logged and not
	 * rethrown.
	 */
	public static void createDefaultEntries(NoahContext context, EntityCollection collection) {
		try {
			PtsSecRight ent = new PtsSecRight(context, collection);
			ent.setRole(context, PtsSecRole.getRole(context, "appadmin"));
			ent.setAction(context, PtsSecAction.getAction(context, PtsSecAction.ALL));
			ent.setObject(context, PtsSecObject.getObject(context, PtsSecObject.ALL));
			ent.setAccess(true);
			ent.setActive(true);
			ent.setBuiltin(true);
			AbstractEntity.putEntityIfNotExists(context, collection, ent, new String[] {"role.code", "object.code", "action.code"});			
		} catch (NoahException e) {
			context.logException(e);
		}
	}
	
}
