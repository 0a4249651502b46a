package com.elvovia.noah.server.services.security.messages;

import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.security.PrincipalInfo;

import java.util.ArrayList;

/**
 * This message is returned when a login is successful
 */
public final class AuthenticatedMessage extends NoahMessage {
	/**
	 * Java serialization rejects a stream whose class has a different value here, so both ends
	 * must share this class and its field layout.
	 */
	private static final long serialVersionUID = 7376520059237089149L;

	// Used to hold authenticated roles for a user or service
	String[] roleNames;

	// Reference to the authenticated person
	EntityRef<Person> personRef;

	// Contains metadata about the groups a person is in and their roles in them
	ArrayList<PrincipalInfo> groupsInfo;

	// List of subordinates the user manages
	ArrayList<EntityRef<Person>> subordinates;

	// The interval in seconds during which a user can be inactive
	// before the session is terminated
	int maxUserInactivitySecs;

	// The name of the server authenticated against
	String serverName;

	/**
	 * Constructs the authenticated message.
	 * 
	 * @param roleNames
	 *            of user or service
	 * @param personRef
	 *            reference to the person
	 * @param groupsInfo
	 *            metadata about what groups a user belongs to and what roles
	 *            are in them
	 * @param subordinates
	 *            subordinates of the authenticated user
	 * @param maxUserInactivitySecs
	 *            The time out in seconds for an idle session
	 * @param serverName
	 *            of node authenticated against
	 */
	public AuthenticatedMessage(String[] roleNames, EntityRef<Person> personRef,
			ArrayList<PrincipalInfo> groupsInfo, ArrayList<EntityRef<Person>> subordinates,
			int maxUserInactivitySecs, String serverName) {
		// The arrays and lists are stored as passed, not copied, so later changes made by the
		// caller show through this message.
		this.roleNames = roleNames;
		this.personRef = personRef;
		this.groupsInfo = groupsInfo;
		this.subordinates = subordinates;
		this.serverName = serverName;
		this.maxUserInactivitySecs = maxUserInactivitySecs;
	}

	/**
	 * @return the roleNames
	 */
	public String[] getRoleNames() {
		// Returns the stored array itself; writing into it changes the roles this message carries.
		return roleNames;
	}

	/**
	 * @return the personRef
	 */
	public EntityRef<Person> getPersonRef() {
		return personRef;
	}

	/**
	 * @return the groupsInfo
	 */
	public ArrayList<PrincipalInfo> getGroupsInfo() {
		return groupsInfo;
	}

	/**
	 * @return the subordinates
	 */
	public ArrayList<EntityRef<Person>> getSubordinates() {
		return subordinates;
	}

	/**
	 * @return the maxUserInactivitySecs
	 */
	public int getMaxUserInactivitySecs() {
		return maxUserInactivitySecs;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
}
