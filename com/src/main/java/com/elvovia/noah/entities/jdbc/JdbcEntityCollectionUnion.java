package com.elvovia.noah.entities.jdbc;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.NoahEntityFindSet;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.jdbc.find.JdbcEntityFindSet;
import com.elvovia.noah.entities.jdbc.find.JdbcValuesFindSet;
import com.elvovia.noah.entities.opera.OperaEntityCollectionUnion;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

/**
 * The JdbcEntityCollectionUnion is a read-only union of multiple Jdbc collections.
 * It combines elements from a list of base collections into a temporary transient collection.
 * This collection can be used in a group-by query or as a collection in the find by collection query.
 * It cannot have explicit members added or removed.
 */
public class JdbcEntityCollectionUnion
	extends OperaEntityCollectionUnion
{
	// The serialization ID.
	private static final long serialVersionUID = 3140399802130815161L;

	/**
	 * Creates a union view of the specified array of object collection refs.
	 */
	public JdbcEntityCollectionUnion(NoahContext ctx, String collectionName, EntityCollectionRef[] collectionRefs, Class entityClass)
		throws NoahException
	{
		super(ctx, collectionName, collectionRefs, entityClass);
	}

	/**
	 * Returns an entity find set that resulted from executing the 
	 * specified constraints on the entities in this collection.
	 */
	public EntityFindSet findEntities(NoahContext ctx, EntityFindConstraints constraints, 
		int maxReplyLevel, int maxElements, int opts, boolean selectCount)
		throws NoahException
	{
		// Refs are resolved on every call in array order, so results reflect the members' current
		// contents; an empty refs array yields an empty find set.
		int collectionCount = unionCollectionRefs.length;
		// Initial size is half of maxElements times the member count, at least 2: maxElements 100
		// over 3 collections gives 150 and 100; maxElements 0 gives 2 and 2.
		UIDVector uids = new UIDVector(
			Math.max(2, (maxElements * collectionCount) / 2),
			Math.max(2, maxElements));

		// Find all entities in each union collection.
		for (int k = 0; k < collectionCount; k++) {
			// Get collection referenced by collection ref.
			EntityCollection entityCollection = unionCollectionRefs[k].get(ctx);

			// Find equal entities in the collection.
			NoahEntityFindSet findSet = (NoahEntityFindSet) entityCollection.findEntities(ctx, 
				constraints, maxReplyLevel, maxElements, opts, false);

			// Get found entity UIDs and append them to the result uid vector.
			UIDVector entityUIDs = findSet.getUIDs(ctx);
			// Each member is queried with the full maxElements, so the combined vector can hold up
			// to maxElements times the member count UIDs; the find set is sized by uids.size().
			appendUIDs(uids, k, entityUIDs);
		}

		// Get find set.
		return new JdbcEntityFindSet(ctx, this, uids, maxReplyLevel, maxElements, opts, uids.size());
	}

	/**
	 * Returns a list of attribute values corresponding to the specified constraints
	 * and array of attribute specifications.
	 */
	public ValuesFindSet findValues(NoahContext ctx, String[] attributeNames, EntityFindConstraints constraints, 
		int maxReplyLevel, int maxElements, int valueType, boolean retrieveInstances)
		throws NoahException
	{
		int collectionCount = unionCollectionRefs.length;
		UIDVector uids = new UIDVector(
			Math.max(2, (maxElements * collectionCount) / 2),
			Math.max(2, maxElements));

		// Find all entities in each union collection.
		for (int k = 0; k < collectionCount; k++) {
			// Get collection referenced by collection ref.
			EntityCollection entityCollection = unionCollectionRefs[k].get(ctx);

			// Find equal entities in the collection.
			NoahEntityFindSet findSet = (NoahEntityFindSet) entityCollection.findEntities(ctx, 
				constraints, maxReplyLevel, maxElements, valueType, false);

			// Get found entity UIDs and append them to the result uid vector.
			UIDVector entityUIDs = findSet.getUIDs(ctx);
			// Only entity UIDs are gathered from each member; the attribute names go to
			// JdbcValuesFindSet together with the combined UIDs.
			appendUIDs(uids, k, entityUIDs);
		}

		// Construct values find set.
		return new JdbcValuesFindSet(ctx, this, uids, maxReplyLevel, maxElements, 
			valueType, uids.size(), attributeNames, true);
	}
}
