/*
 * Carries one entity operation from a client to the node that holds a collection, and carries the
 * result back. Static factories fill every field for one action: get, get actual, put or bulk
 * update, remove one or many, or UID check. Any entity they carry is marked for network
 * serialization. On the receiving side, process runs doProcess inside an EntitySession. doProcess
 * finds the collection by provider, base and collection UID, performs the action, clears the bulk
 * inputs and returns this same object as the reply, so results travel back in entity and
 * isValidUID.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.server.messages.NoahMessage;

/**
 * The EntityMessage class is a convenience class 
 * for Entities service messages that communicate entity collections.
 */
public class EntityMessage extends NoahMessage  {
	private static final long serialVersionUID = 5705093755052691425L;

	/**
	 * Together these three UIDs locate the target: doProcess looks up the entity base by provider
	 * and base UID, then the collection by collectionUID.
	 */
	int providerUID;
	long baseUID;
	long collectionUID;
	
	/**
	 * Action codes stored in action. doProcess compares against them with ==, so any other value
	 * performs nothing and only clears the bulk inputs.
	 */
	static final int GET           = 1;
	static final int GET_ACTUAL    = 2;
	static final int PUT           = 3;
	static final int REMOVE        = 5;
	static final int VALID_UID     = 7;

	
	int action;
	/**
	 * Bulk put, update and remove factories set this to Long.MAX_VALUE, because those actions
	 * address entities through entity or constraints instead.
	 */
	long entityUID;
	Entity entity;
	
	/**
	 * Reply value for VALID_UID. Every factory starts it at true, and only the VALID_UID branch of
	 * doProcess overwrites it.
	 */
	boolean isValidUID;
	boolean performValidations;
	boolean notifyEntity;
	EntityFindConstraints constraints;
	EntityCollectionUpdateAgent agent;
	
	/**
	 * The boolean audit flag is forwarded to get and remove calls. A single-entity put uses the
	 * int newAuditedOperation instead, which only msgPutEntity sets.
	 */
	boolean auditedOperation;
  int newAuditedOperation;


	/**
	 * Unlike msgGetEntity, this takes no audit flag and always sets auditedOperation to true; the
	 * GET_ACTUAL branch of doProcess does not pass it on.
	 */
	public static EntityMessage msgGetActualEntity(int providerUID, long baseUID, long collectionUID, long entityUID) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = GET_ACTUAL;
		msg.entityUID           = entityUID;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = true;
		msg.notifyEntity        = true;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = true;

		return msg;
	}


	public static EntityMessage msgGetEntity(int providerUID, long baseUID, long collectionUID, long entityUID, boolean auditedOperation) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = GET;
		msg.entityUID           = entityUID;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = true;
		msg.notifyEntity        = true;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = auditedOperation;

		return msg;
	}

	public static EntityMessage msgIsValidUID(int providerUID, long baseUID, long collectionUID, long entityUID) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = VALID_UID;
		msg.entityUID           = entityUID;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = true;
		msg.notifyEntity        = true;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = true;

		return msg;
	}

	
	public static EntityMessage msgRemoveEntity(int providerUID, long baseUID, long collectionUID, long entityUID, boolean performValidations, boolean notifyEntity, boolean auditedOperation) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = REMOVE;
		msg.entityUID           = entityUID;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = performValidations;
		msg.notifyEntity        = notifyEntity;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = auditedOperation;

		return msg;
	}


	/**
	 * The entity itself travels in the message, marked for network serialization; doProcess
	 * removes it by the carried entity's own UID.
	 */
	public static EntityMessage msgRemoveEntity(int providerUID, long baseUID, long collectionUID, Entity entity, boolean performValidations) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = REMOVE;
		msg.entityUID           = entity.getUID();
		msg.entity              = entity;

		EntityInvoker invoker   = new EntityInvoker();
		invoker.setNetworkSerialization(entity, true);

		msg.isValidUID          = true;
		msg.performValidations  = performValidations;
		msg.notifyEntity        = true;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = true;

		return msg;
	}


	/**
	 * In doProcess a non-null constraints takes precedence over entityUID and entity, so the
	 * Long.MAX_VALUE set here is never used as a key.
	 */
	public static EntityMessage msgRemoveEntities(int providerUID, long baseUID, long collectionUID, EntityFindConstraints constraints) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = REMOVE;
		msg.entityUID           = Long.MAX_VALUE;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = true;
		msg.notifyEntity        = true;

		msg.constraints         = constraints;
		msg.agent               = null;
		msg.auditedOperation    = true;

		return msg;
	}


	public static EntityMessage msgRemoveEntities(int providerUID, long baseUID, long collectionUID, EntityFindConstraints constraints,  boolean performValidations, boolean notifyEntity, boolean auditedOperation) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = REMOVE;
		msg.entityUID           = Long.MAX_VALUE;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = performValidations;
		msg.notifyEntity        = notifyEntity;

		msg.constraints         = constraints;
		msg.agent               = null;
		msg.auditedOperation    = auditedOperation;

		return msg;
	}


	/**
	 * The int audit mode goes into newAuditedOperation, which doProcess hands to putEntity. The
	 * boolean auditedOperation is set false and is not read on the put path.
	 */
	public static EntityMessage msgPutEntity(int providerUID, long baseUID, long collectionUID, Entity entity, boolean performValidations, final int auditedOperation) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = PUT;
		msg.entityUID           = Long.MAX_VALUE;
		msg.entity              = entity;

		EntityInvoker invoker   = new EntityInvoker();
		invoker.setNetworkSerialization(entity, true);

		msg.isValidUID          = true;
		msg.performValidations  = performValidations;
		msg.notifyEntity        = true;

		msg.constraints         = null;
		msg.agent               = null;
		msg.auditedOperation    = false;
		msg.newAuditedOperation = auditedOperation;

		return msg;
	}


	/**
	 * This is a PUT with no entity, so doProcess sees entity == null and passes constraints and
	 * agent to updateEntities.
	 */
	public static EntityMessage msgUpdateEntities(int providerUID, long baseUID, long collectionUID, EntityFindConstraints constraints, EntityCollectionUpdateAgent agent) {
		EntityMessage msg = new EntityMessage();
		msg.providerUID         = providerUID;
		msg.baseUID             = baseUID;
		msg.collectionUID       = collectionUID;
		msg.action              = PUT;
		msg.entityUID           = Long.MAX_VALUE;
		msg.entity              = null;
		msg.isValidUID          = true;
		msg.performValidations  = true;
		msg.notifyEntity        = true;

		msg.constraints         = constraints;
		msg.agent               = agent;
		msg.auditedOperation    = true;

		return msg;
	}


	/**
	 * Creates a new EntityMessage object
	 */	
	protected EntityMessage() {}


	/**
	 * Processes this message for the given session context. This method creates a new EntitySession instance, 
	 * overrides its compute method to redirect processing to {@link #doProcess}, and runs the session.
	 */
	public NoahMessage process(final NoahContext ctx) throws NoahException { 
		// The anonymous EntitySession supplies compute, and the result of execute is cast back to
		// the reply message.
		return (NoahMessage) new EntitySession(ctx) {
			protected Object compute() throws NoahException {
				return doProcess(ctx);
			}
		}.execute();
	}
	

  protected NoahMessage doProcess(NoahContext ctx) throws NoahException {
    try {
			// The collection is resolved afresh on every call through the node's entities service;
			// a failure here jumps straight to handleException.
			EntityCollection collection = ctx.getNode().getEntitiesService()
					.getEntityBase(providerUID, baseUID).getEntityCollection(ctx, collectionUID);

			EntityInvoker invoker = new EntityInvoker();
			// GET is tested in its own if. After it runs, the following else-if chain matches
			// nothing, because action still equals GET.
			if (action == GET) {
				entity = collection.getEntity(ctx, entityUID, auditedOperation);
				// Marks the fetched entity for network serialization so it can travel back inside
				// this reply; getEntity clears the mark on the client.
				invoker.setNetworkSerialization(entity, true);
			}

			if (action == GET_ACTUAL) {
				entity = collection.getActualEntity(ctx, entityUID);
				invoker.setNetworkSerialization(entity, true);
			} else if (action == PUT) {
				if (entity != null) {
					// The incoming entity is rebound to the resolved collection before putEntity.
					// The cast requires that collection to be a NoahEntityCollection.
					invoker.rebindEntity(entity, collection);
					((NoahEntityCollection) collection).putEntity(ctx, entity, performValidations, newAuditedOperation);
				} else {
					collection.updateEntities(ctx, constraints, agent);
				}
			} else if (action == REMOVE) {
				// Precedence is constraints first (bulk remove), then entityUID when no entity was
				// sent, and otherwise the carried entity's UID.
				if (constraints != null)
					collection.removeEntities(ctx, constraints, performValidations, notifyEntity, auditedOperation);
				else if (entity == null)
					collection.removeEntity(ctx, entityUID, performValidations, notifyEntity, auditedOperation);
				else
					collection.removeEntity(ctx, entity.getUID(), performValidations, notifyEntity, auditedOperation);
			} else if (action == VALID_UID) {
				isValidUID = collection.isValidUID(ctx, entityUID);
			}
    } catch(Exception e) {
      // Errors go to the context rather than propagating directly. If handleException returns, the
      // message is still cleared and returned.
      ctx.handleException(e);
    }

		// Drops constraints and agent so they are not carried back in the reply; entity and
		// isValidUID stay as the results.
		clearInput();

		return this;
	}
	
	protected void clearInput() {
		constraints = null;
		agent = null;
	}
	

	public Entity getEntity() {
		// Reverses the network-serialization mark set by the factories and doProcess before the
		// entity reaches caller code.
		new EntityInvoker().setNetworkSerialization(entity, false);
		return entity;
	}
	

	public boolean isValidUID() {
    return isValidUID;
	}

}
