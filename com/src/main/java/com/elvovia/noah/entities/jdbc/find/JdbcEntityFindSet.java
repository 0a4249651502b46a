/*
 * Entity UID find set in the JDBC package that adds no behaviour of its own and hands every
 * argument unchanged to OperaEntityFindSet.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.opera.find.OperaEntityFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;

/**
 * In-memory set of entity UIDs using opera as backstore.
 */
public class JdbcEntityFindSet extends OperaEntityFindSet
{
	private static final long serialVersionUID = -1371953847823796770L;

	/**
	 * Creates new JdbcEntityFindSet.
	 */
	public JdbcEntityFindSet(
		NoahContext context,
		EntityCollection coll,
		UIDVector uids,
		int start,
		int size,
		int cacheSize,
		int totalSize)
		throws
			NoahException
	{
		// The four ints are positional, so start, size, cacheSize and totalSize must stay in the
		// parent's order.
		super(context, coll, uids, start, size, cacheSize, totalSize);
	}
}
