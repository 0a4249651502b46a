/*
 * Gives the JDBC layer its own values find set type, built from UIDs read from a result set plus
 * the names of the fields whose values it holds; all behavior comes from OperaValuesFindSet.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.opera.find.OperaValuesFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;

public class JdbcValuesFindSet extends OperaValuesFindSet { // JDBC values find set. Contains information about entities in a result set

	private static final long serialVersionUID = 369240366124227280L;

	/**
	 * Passes every argument unchanged to the superclass constructor.
	 */
	public JdbcValuesFindSet(NoahContext ctx, EntityCollection entitiesCollection, UIDVector uidVector, int firstResult, int pageSize, int maxCacheSize, int totalRecords, String[] valueFieldNames, boolean loadCache) throws NoahException {
		super(ctx, entitiesCollection, uidVector, firstResult, pageSize, maxCacheSize, totalRecords, valueFieldNames, loadCache);
	}

}
