/*
 * Represents a logged-in user on the client side, built entirely from values supplied at
 * construction, so no lookups go back to the server. Role names are also loaded into a HashMap
 * used as a set, which makes hasRole and hasAnyRole key lookups. Activity, attribute and
 * process-flag methods are fixed stubs: ping and setters do nothing, and the getters return 0,
 * null or false. The display name comes from the linked Person when one exists, and otherwise from
 * the user name.
 */
package com.elvovia.noah.client;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.PrincipalInfo;
import com.elvovia.noah.server.services.security.UserGroup;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class UserProfileProxy extends AbstractEntity implements UserProfile {

	private static final long serialVersionUID = 2743595934215841131L;

	ClientSessionContext ctx;
	
	String name;
	String[] roleNames;
	HashMap<String, Object> roleNameIndex;
	EntityRef<Person> personRef;
	
	ArrayList<PrincipalInfo> groupsInfo;
	ArrayList<EntityRef<Person>> subordinates;

	
	public UserProfileProxy(ClientSessionContext ctx, String userName, String[] roles, EntityRef<Person> personRef, ArrayList<PrincipalInfo> groupsInfo, ArrayList<EntityRef<Person>> subordinates) throws NoahException {
		// Passes the session context to the entity base. The null second argument is forwarded
		// unchanged.
		super(ctx, null);
		this.ctx = ctx;
		this.name = userName;
		loadRoleNames(roles);
		this.personRef = personRef;
		this.groupsInfo = groupsInfo;
		this.subordinates = subordinates;
	}
	
	/**
	 * The roles array must be non-null. Duplicates collapse into one key, and the values are all
	 * null because only key presence matters.
	 */
	protected void loadRoleNames(String[] roles) {
		roleNames = roles;
		roleNameIndex = new HashMap<String, Object>();
		int cnt = roles.length;
		for(int i = 0; i < cnt; i++)
			roleNameIndex.put(roles[i], null);
	}
	
	public NoahContext getSessionContext() {
		return ctx;
	}

	public Person getPerson(NoahContext ctx) throws NoahException {
		return (personRef != null) ? personRef.get(ctx) : null;
	}
	
	@Override
	public void ping() {
	}

	@Override
	public int getInactivitySecs() {
		return 0;
	}

	@Override
	public String[] getRoleNames(NoahContext ctx) throws NoahException {
		return roleNames;
	}

	@Override
	public Object getAttribute(String attributeName) {
		return null;
	}

	@Override
	public void setAttribute(String attributeName, Object value) {
	}

	public String getName() {
		return name;
	}

	@Override
	public String getFullName(NoahContext ctx) throws NoahException {
		// Resolves the person reference twice. If no reference was given it falls back to the
		// login name.
		return (getPerson(ctx) != null) ? getPerson(ctx).getFullName() : getName();
	}

	public UserGroup getParent(NoahContext ctx) throws NoahException {
		return null;
	}

	@Override
	public boolean isBuiltIn() {
		return false;
	}

	@Override
	public boolean hasRole(NoahContext ctx, String roleName) throws NoahException {
		return roleNameIndex.containsKey(roleName);
	}

	@Override
	public boolean hasAnyRole(NoahContext ctx, String[] roleNames) throws NoahException {
		for(String roleName : roleNames) {
			if(roleNameIndex.containsKey(roleName))
				return true;
		}
		return false;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public ArrayList<PrincipalInfo> getSuperGroupsInfo(NoahContext ctx) throws NoahException {
		return groupsInfo;
	}

	@Override
	public ArrayList<EntityRef<Person>> getSubordinates(NoahContext ctx) throws NoahException {
		return subordinates;
	}

	@Override
	public void setInProcess(boolean inProcess) {
		// no-op
	}

	@Override
	public boolean inProcess() {
		return false;
	}
}
