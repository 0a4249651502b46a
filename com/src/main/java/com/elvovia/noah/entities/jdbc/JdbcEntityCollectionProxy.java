package com.elvovia.noah.entities.jdbc;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.opera.OperaEntityCollectionProxy;

/**
 * JdbcEntityCollectionProxy is a proxy collection that references elements 
 * from a base or a parent view.
 * Elements are added to this view via the template constraints only.
 * Elements can be explicitly removed or updated in this view but not in the
 * parent view.
 */
public class JdbcEntityCollectionProxy extends OperaEntityCollectionProxy
{
	// The serialization ID.
	private static final long serialVersionUID = 6696360561188459657L;

	/**
	 * Constructor. 
	 * Creates a special view that executes constraints on the supplied entity collection. 
	 */
	public JdbcEntityCollectionProxy(NoahContext ctx, String name, EntityCollection entityCollection, EntityFindConstraints constraints)
		throws NoahException
	{
		// All behaviour comes from OperaEntityCollectionProxy; this subclass only gives a JDBC
		// base its own view type for createEntityCollectionView.
		super(ctx, name, entityCollection, constraints);
	}
}
