/*
 * Links one security user to one security group through two entity references. When built from a
 * user referee, the user side is filled in at construction and the group is set afterwards.
 * validate rejects the entity until both "user" and "group" are non-empty.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsSecGroupMembership extends AbstractEntity {

	private static final long serialVersionUID = 4115613798023186801L;

	EntityRef<PtsSecGroup> groupRef;
	EntityRef<PtsSecUser> userRef;
	
	/**
	 * Both references are created empty here, so the setters can call set without a null check. A
	 * referee of any other type leaves both references empty.
	 */
	public PtsSecGroupMembership(NoahContext context, EntityCollection collection, Entity referee)
			throws NoahException {
		super(context, collection);
		groupRef = new EntityRef<PtsSecGroup>();
		userRef = new EntityRef<PtsSecUser>();
		if (referee instanceof PtsSecUser)
			setUser(context, (PtsSecUser)referee);
	}

	public PtsSecGroup getGroup(NoahContext context) throws NoahException {
		return (groupRef != null) ? groupRef.get(context) : null;
	}

	public void setGroup(NoahContext context, PtsSecGroup group)
			throws NoahException {
		groupRef.set(context, group);
	}

	public PtsSecUser getUser(NoahContext context) throws NoahException {
		return (userRef != null) ? userRef.get(context) : null;
	}

	public void setUser(NoahContext context, PtsSecUser user)
			throws NoahException {
		userRef.set(context, user);
	}
	
	@Override
	public void validate(NoahContext context) throws NoahException {
		assertNotEmpty(context, "user");
		assertNotEmpty(context, "group");
	}

}
