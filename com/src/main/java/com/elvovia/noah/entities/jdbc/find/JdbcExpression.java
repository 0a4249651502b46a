package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;

/**
 * JDBC expression.
 * Appends itself as SQL "WHERE" clause to given WhereClause instance. 
 */
public interface JdbcExpression extends Expression
{
	/**
	 * Appends itself as SQL "WHERE" clause to given WhereClause instance. 
	 */
	public void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws NoahException;
}
