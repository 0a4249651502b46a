/*
 * Carries one entity-collection query as a message. A static factory fills the request fields for
 * one of five actions, and process runs that query against the collection found in the receiving
 * context, then returns the same object with its result fields filled. The collection is located
 * through the node's entities service by providerUID and baseUID, then by collectionUID. process
 * ends by clearing fieldNames, constraints and uidTable, so results should be read only after
 * process has run. A count of -1 selects the whole-collection call where an action has one.
 */
package com.elvovia.noah.entities.remote.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.server.messages.NoahMessage;

public class FindEntitiesMessage extends NoahMessage {

	private static final long serialVersionUID = 2700171875661234373L;
	
	/**
	 * Action codes stored in action; process and toString choose their branch by them, and a value
	 * outside 1 to 5 runs no query, so the returned message holds only null or zero results.
	 */
	protected final static int GET_SIZE = 1;
	protected final static int GET_ENTITIES = 2;
	protected final static int GET_VALUES = 3;
	protected final static int FIND_ENTITIES = 4;
	protected final static int FIND_VALUES = 5;
	
	int action;
	int providerUID;
	long baseUID;
	long collectionUID;
	/**
	 * Request fields: fieldNames lists the columns for the values actions, uidTable when set
	 * selects entities by UID instead of by position, and constraints holds the filter for the
	 * find actions.
	 */
	String fieldNames[];
	EntityCollectionSorting sorting;
	EntityFindConstraints constraints;
	int start;
	int count;
	int cacheSize;
	long uidTable[];

	/**
	 * Result fields, each written only by the branch of process that matches action and uidTable;
	 * the rest stay null or zero as the factories set them.
	 */
	EntityFindSet entities;
	int totalSize;
	Entity entityTable[];
	ValuesFindSet values;
	ValuesTable valuesTable;
	
	/**
	 * Passed through to the paged collection calls; process itself writes totalSize only for
	 * GET_SIZE.
	 */
	boolean calculateSize;
	
	/**
	 * Only the locating UIDs matter for GET_SIZE; every other field is reset, so the message
	 * carries no leftover request data.
	 */
	public static FindEntitiesMessage msgGetSize(int providerUID, long baseUID, long collectionUID) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.GET_SIZE;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = null;
		msg.sorting = null;
		msg.constraints = null;
		msg.start = 0;
		msg.count = -1;
		msg.cacheSize = 0;
		msg.uidTable = null;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = false;
		return msg;
	}

	/**
	 * Requests the whole collection: count -1 makes process take the unpaged getEntities(cntx,
	 * cacheSize), so the start of 1 given here is not used.
	 */
	public static FindEntitiesMessage msgGetEntities(int providerUID, long baseUID, long collectionUID, int cacheSize) {
		return msgGetEntities(providerUID, baseUID, collectionUID, 1, -1, cacheSize, false);
	}

	public static FindEntitiesMessage msgGetEntities(int providerUID, long baseUID, long collectionUID, int start, int count, int cacheSize, boolean calculateSize) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.GET_ENTITIES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = null;
		msg.sorting = null;
		msg.constraints = null;
		msg.start = start;
		msg.count = count;
		msg.cacheSize = cacheSize;
		msg.uidTable = null;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = calculateSize;
		return msg;
	}
	
	/**
	 * Unlike the entity variant, GET_VALUES without a uid table has no branch on count, so start 1
	 * and count -1 reach collection.getValues exactly as given.
	 */
	public static FindEntitiesMessage msgGetValues(int providerUID, long baseUID, long collectionUID, String fieldNames[], int cacheSize) {
		return msgGetValues(providerUID, baseUID, collectionUID, fieldNames, 1, -1, cacheSize, false);
	}
	
	public static FindEntitiesMessage msgGetValues(int providerUID, long baseUID, long collectionUID, String fieldNames[], int start, int count, int cacheSize, boolean calculateSize) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.GET_VALUES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = fieldNames;
		msg.sorting = null;
		msg.constraints = null;
		msg.start = start;
		msg.count = count;
		msg.cacheSize = cacheSize;
		msg.uidTable = null;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = calculateSize;
		return msg;
	}
	
	/**
	 * Fetches specific entities by UID; because uidTable is non-null, process ignores start, count
	 * and cacheSize and fills entityTable instead of entities.
	 */
	public static FindEntitiesMessage msgGetEntities(int providerUID, long baseUID, long collectionUID, long uidTable[]) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.GET_ENTITIES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = null;
		msg.sorting = null;
		msg.constraints = null;
		msg.start = 0;
		msg.count = -1;
		msg.cacheSize = 0;
		msg.uidTable = uidTable;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = false;
		return msg;
	}
	
	/**
	 * The result goes to valuesTable. process() passes this sorting to the collection.
	 */
	public static FindEntitiesMessage msgGetValues(int providerUID, long baseUID, long collectionUID, String fieldNames[], EntityCollectionSorting sorting, long uidTable[]) {
		// Sorting is set only by this factory; every other factory leaves it null.
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.GET_VALUES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = fieldNames;
		msg.sorting = sorting;
		msg.constraints = null;
		msg.start = 0;
		msg.count = -1;
		msg.cacheSize = 0;
		msg.uidTable = uidTable;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = false;
		return msg;
	}
	
	public static FindEntitiesMessage msgFindEntities(int providerUID, long baseUID, long collectionUID, EntityFindConstraints constraints, int cacheSize) {
		return msgFindEntities(providerUID, baseUID, collectionUID, constraints, 1, -1, cacheSize, false);
	}
	
	/**
	 * With count >= 0 process runs the paged findEntities with start, count, cacheSize and
	 * calculateSize; with a negative count it runs the unpaged form, and start and calculateSize
	 * are not passed on.
	 */
	public static FindEntitiesMessage msgFindEntities(int providerUID, long baseUID, long collectionUID, EntityFindConstraints constraints, int start, int count, int cacheSize, boolean calculateSize) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.FIND_ENTITIES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = null;
		msg.sorting = null;
		msg.constraints = constraints;
		msg.start = start;
		msg.count = count;
		msg.cacheSize = cacheSize;
		msg.uidTable = null;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = calculateSize;
		return msg;		
	}

	/**
	 * Like msgFindEntities, but the result is a ValuesFindSet of the listed fields; count -1 here
	 * selects the unpaged findValues.
	 */
	public static FindEntitiesMessage msgFindValues(int providerUID, long baseUID, long collectionUID, String fieldNames[], EntityFindConstraints constraints, int cacheSize) {
		return msgFindValues(providerUID, baseUID, collectionUID, fieldNames, constraints, 1, -1, cacheSize, false);
	}

	public static FindEntitiesMessage msgFindValues(int providerUID, long baseUID, long collectionUID, String fieldNames[], EntityFindConstraints constraints, int start, int count, int cacheSize, boolean calculateSize) {
		FindEntitiesMessage msg = new FindEntitiesMessage();
		msg.action = FindEntitiesMessage.FIND_VALUES;
		msg.providerUID = providerUID;
		msg.baseUID = baseUID;
		msg.collectionUID = collectionUID;
		msg.fieldNames = fieldNames;
		msg.sorting = null;
		msg.constraints = constraints;
		msg.start = start;
		msg.count = count;
		msg.cacheSize = cacheSize;
		msg.uidTable = null;
		msg.entities = null;
		msg.totalSize = 0;
		msg.entityTable = null;
		msg.values = null;
		msg.valuesTable = null;
		msg.calculateSize = calculateSize;
		return msg;		
	}

	/**
	 * Protected so that instances are built through the factories, which set every field for their
	 * action.
	 */
	protected FindEntitiesMessage() {
	}

	public NoahMessage process(NoahContext cntx) throws NoahException {
		EntityCollection collection;
		// A NoahException from the lookup propagates before any result is written or any input is
		// cleared.
		collection = cntx.getNode().getEntitiesService().getEntityBase(providerUID, baseUID).getEntityCollection(cntx, collectionUID);
		if (action == FindEntitiesMessage.GET_SIZE) {
			totalSize = collection.getSize(cntx);
		}
		else if (action == FindEntitiesMessage.GET_ENTITIES) {
			// A uid table takes precedence over start and count.
			if (uidTable == null) {
				if (count >= 0) {
					entities = collection.getEntities(cntx, start, count, cacheSize, calculateSize);
				}
				else {
					entities = collection.getEntities(cntx, cacheSize);
				}
			}
			else {
				entityTable = collection.getEntities(cntx, uidTable);
			}
		}
		else if (action == FindEntitiesMessage.GET_VALUES) {
			if (uidTable == null) {
				values = collection.getValues(cntx, fieldNames, start, count, cacheSize, calculateSize);
			}
			else {
				valuesTable = collection.getValues(cntx, fieldNames, sorting, uidTable);
			}
		}
		else if (action == FindEntitiesMessage.FIND_ENTITIES) {
			if (count >= 0) {
				entities = collection.findEntities(cntx, constraints, start, count, cacheSize, calculateSize);
			}
			else {
				entities = collection.findEntities(cntx, constraints, cacheSize);
			}
		}
		else if (action == FindEntitiesMessage.FIND_VALUES) {
			if (count >= 0) {
				values = collection.findValues(cntx, fieldNames, constraints, start, count, cacheSize, calculateSize);
			}
			else {
				values = collection.findValues(cntx, fieldNames, constraints, cacheSize);
			}
		}
		// Runs on every path, including an unknown action, so the inputs are gone from the
		// returned object whether or not a query ran.
		clearInput();
		return this;
	}
	
	 /**
	  * Drops the array and constraint inputs; action, the UIDs, sorting, start, count and
	  * cacheSize stay set, so toString and getCacheSize still work on the returned message.
	  */
	 protected void clearInput() {
		fieldNames = null;
		constraints = null;
		uidTable = null;
	}
	
	 public EntityFindSet getEntities() {
		return entities;
	 }
	
	 /**
	  * Filled by process only for GET_SIZE; zero for every other action.
	  */
	 public int getTotalSize() {
		return totalSize;
	}

	 public int getCacheSize() {
		return cacheSize;
	 }

	 public Entity[] getEntityTable() throws NoahException {
		 return entityTable;
	 }

	 public ValuesFindSet getValues() {
		return values;	
	 }
	 
	 public ValuesTable getValuesTable() throws NoahException {
		return valuesTable;	
	 }
	 
	 /**
	  * GET_SIZE is the only label without collectionUID; unknown actions fall back to
	  * NoahMessage's toString.
	  */
	 public String toString() {
		if (action == FindEntitiesMessage.GET_SIZE) {
			return "msg.findEntities.getSize()";
		}
		else if (action == FindEntitiesMessage.GET_ENTITIES) {
			return "msg.findEntities.getEntities(" + collectionUID + ")";
		}
		else if (action == FindEntitiesMessage.GET_VALUES) {
			return "msg.findEntities.getValues(" + collectionUID + ")";
		}
		else if (action == FindEntitiesMessage.FIND_ENTITIES) {
			return "msg.findEntities.findEntities(" + collectionUID + ")";
		}
		else if (action == FindEntitiesMessage.FIND_VALUES) {
			return "msg.findEntities.findValues(" + collectionUID + ")";
		}
		else
			return super.toString();
	}

}
