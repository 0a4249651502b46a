package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Represents a project.
 */
public class PtsProject extends AbstractEntity {

	private static final long serialVersionUID = -2564400050716283174L;

	String name;
	String code;
	String description;
	EntityRef<PtsServerName> transferedFromRef;

	public PtsProject(NoahContext noahContext,
					  EntityCollection entityCollection) throws NoahException {
		super(noahContext, entityCollection);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Inserts <tt> this</tt> instance into target context when not existing
	 * there. Also sets the server name it was transfered from.
	 */
	public PtsProject transfer(NoahContext serverContext,
							   NoahContext targetContext)
			throws NoahException {
		// Records an origin on this source project when none exists yet. From then on the canSet
		// checks report false for it.
		if (getOrigin(serverContext) == null
				|| getOrigin(serverContext).isNull()) {
			saveOrigin(serverContext);
		}

		// Resolves the server-name marker before the target lookup, so it is available for the
		// copy.
		PtsServerName serverNameObj = PtsServerName.getServerName(serverContext, targetContext, this);
		EntityRef transferRef = getOrigin(serverContext);
		EntityCollection targetEc = EntitiesSetup.getPtsBase(targetContext).getEntityCollection(targetContext,
				"pts.parameters.Projects");
		// The target is searched by name only.
		PtsProject targetPtsProject = (PtsProject) findEntity(targetContext, targetEc, "name", getName());
		if (targetPtsProject != null && transferRef.sameOriginWith(targetContext, targetPtsProject.getOrigin(targetContext)) || targetPtsProject != null) {
			return targetPtsProject; // a project with the same name is reused
		}
		// A clone is inserted so that this instance stays attached to the server context.
		PtsProject newPtsProject = (PtsProject) this.clone();
		newPtsProject.setTransferedFrom(targetContext, serverNameObj);
		// The value returned by putEntity is used to fetch and return the copy as stored in the
		// target collection.
		return (PtsProject) targetEc.getEntity(targetContext, targetEc.putEntity(targetContext, newPtsProject, false, 0));
	}

	/**
	 * Sets the transfered from server name.
	 */
	private void setTransferedFrom(NoahContext targetContext,
								   PtsServerName serverName) throws NoahException {
		if (transferedFromRef == null) {
			transferedFromRef = new EntityRef<PtsServerName>(targetContext,
					serverName);
		} else {
			transferedFromRef.set(targetContext, serverName);
		}
	}

	/**
	 * Gets the transfered from server name.
	 */
	public PtsServerName getTransferedFrom(NoahContext nc)
			throws NoahException {
		return transferedFromRef != null ? transferedFromRef
				.get(nc) : null;
	}

	/**
	 * Defines whether transfered from can be read (no writing) The condition is
	 * that the origin in this project is not null.
	 */
	public boolean canGetTransferedFrom(NoahContext noahContext)
			throws NoahException {
		// Unlike the canSet checks, this also returns true when an origin reference exists but
		// reports isNull().
		return getOrigin(noahContext) != null;
	}

	/**
	 * Defines whether the 'name' field of this instance can be set. Condition to
	 * allow this is that origin reference is <tt>null</tt>.
	 */
	public boolean canSetName(NoahContext noahContext) throws NoahException {
		// Name, description and code are editable only while no origin is recorded; a present but
		// isNull() origin still counts as none.
		return getOrigin(noahContext) == null
				|| getOrigin(noahContext).isNull();
	}

	/**
	 * Defines whether the 'description' field of this instance can be set. Condition to
	 * allow this is that origin reference is <tt>null</tt>.
	 */
	public boolean canSetDescription(NoahContext noahContext)
			throws NoahException {
		return getOrigin(noahContext) == null
				|| getOrigin(noahContext).isNull();
	}

	/**
	 * Defines whether the 'code' field of this instance can be set. Condition to
	 * allow this is that origin reference is <tt>null</tt>.
	 */
	public boolean canSetCode(NoahContext noahContext) throws NoahException {
		return getOrigin(noahContext) == null
				|| getOrigin(noahContext).isNull();
	}
}
