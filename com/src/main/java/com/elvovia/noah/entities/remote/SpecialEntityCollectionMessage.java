/*
 * A request and its reply in one object, for creating a volatile collection, a view over another
 * collection, or a union of collections on the side that processes it. Each static factory sets
 * one action code and the fields that action uses, and it nulls the fields used by the other
 * actions. process looks up the entity base by provider and base UID, creates the collection for
 * the action, drops the request fields and returns the same object. getDetailCollection then reads
 * the result from it.
 */
package com.elvovia.noah.entities.remote;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.server.messages.NoahMessage;

public class SpecialEntityCollectionMessage extends NoahMessage {

	private static final long serialVersionUID = -7670586565246413067L;

	int providerUID;
	long baseUID;

	/**
	 * The codes are distinct bits, but each factory sets exactly one. An action that matches no
	 * case leaves collection null.
	 */
	static final int CREATE_VOLATILE = 1;
	static final int CREATE_VIEW = 2;
	static final int CREATE_UNION = 4;

	int action;

	String collectionName;
	/**
	 * The entity class travels as a name and is resolved with Class.forName in process. The view
	 * factory sends none.
	 */
	String entityClassName;

	EntityCollectionRef viewCollectionRef;
	EntityFindConstraints viewConstraints;

	EntityCollectionRef[] unionCollectionRefs;

	/**
	 * Filled in by process. It stays null until then, and also when the creation call throws.
	 */
	EntityCollection collection;

	public static SpecialEntityCollectionMessage msgCreateVolatileEntityCollection(
			int providerUID, long baseUID, String name, Class entityClass) {
		SpecialEntityCollectionMessage msg = new SpecialEntityCollectionMessage();
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.action = CREATE_VOLATILE;
		msg.collectionName = name;
		// entityClass must not be null, since its name is read here.
		msg.entityClassName = entityClass.getName();
		msg.viewCollectionRef = null;
		msg.viewConstraints = null;
		msg.unionCollectionRefs = null;
		return msg;
	}

	public static SpecialEntityCollectionMessage msgCreateEntityCollectionView(
			int providerUID, long baseUID, String name,
			EntityCollectionRef viewCollectionRef,
			EntityFindConstraints viewConstraints) {
		SpecialEntityCollectionMessage msg = new SpecialEntityCollectionMessage();
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.action = CREATE_VIEW;
		msg.collectionName = name;
		msg.entityClassName = null;
		msg.viewCollectionRef = viewCollectionRef;
		msg.viewConstraints = viewConstraints;
		msg.unionCollectionRefs = null;
		return msg;
	}

	public static SpecialEntityCollectionMessage msgCreateEntityCollectionUnion(
			int providerUID, long baseUID, String name,
			EntityCollectionRef[] unionCollectionRefs, Class entityClass) {
		SpecialEntityCollectionMessage msg = new SpecialEntityCollectionMessage();
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.action = CREATE_UNION;
		msg.collectionName = name;
		msg.entityClassName = entityClass.getName();
		msg.viewCollectionRef = null;
		msg.viewConstraints = null;
		msg.unionCollectionRefs = unionCollectionRefs;
		return msg;
	}

	protected SpecialEntityCollectionMessage() {
	}

	public NoahMessage process(NoahContext context) throws NoahException {
		try {
			EntityBase entityBase = context.getNode().getEntitiesService()
					.getEntityBase(providerUID, baseUID);
			switch (action) {
			case CREATE_VOLATILE: {
				// Class.forName resolves through the calling class's loader. An unknown name
				// throws, and the exception lands in the catch below.
				Class c = Class.forName(entityClassName);
				collection = entityBase.createVolatileEntityCollection(context,
						collectionName, c);
			}
				break;
			case CREATE_VIEW: {
				// The view's source reference is resolved here through the context, while union
				// references are passed to the base unresolved.
				collection = entityBase.createEntityCollectionView(context,
						collectionName, viewCollectionRef.get(context),
						viewConstraints);
			}
				break;
			case CREATE_UNION: {
				Class c = Class.forName(entityClassName);
				collection = entityBase.createEntityCollectionUnion(context,
						collectionName, unionCollectionRefs, c);
			}
				break;
			}
		} catch (Exception e) {
			// If handleException returns, processing continues: inputs are cleared and the message
			// goes back with collection unset.
			context.handleException(e);
		}

		// Request fields are dropped before the object returns as the reply. Only the UIDs, the
		// action and the result stay set.
		clearInput();

		return this;
	}

	protected void clearInput() {
		collectionName = null;
		entityClassName = null;
		viewCollectionRef = null;
		viewConstraints = null;
		unionCollectionRefs = null;
	}

	public EntityCollection getDetailCollection() {
		return collection;
	}

}
