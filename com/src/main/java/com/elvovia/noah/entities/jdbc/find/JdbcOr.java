package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.OrOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;

public class JdbcOr extends OrOp implements JdbcExpression // JDBC OR expression
{

	private static final long serialVersionUID = -4574191605729701670L;

	public JdbcOr(Expression leftExpression, Expression rightExpression) // constructor
	{
		super(leftExpression, rightExpression); // call superclass constructor
	}

	public final void appendWhereClause(NoahContext ctx, JdbcEntityCollection entityCollection, WhereClause whereClause) // append where clause
			throws NoahException // implementation of interface method
	{
		whereClause.appendElement(" ("); // append clause
		((JdbcExpression)left).appendWhereClause(ctx, entityCollection, whereClause); // append where clause of left node
		whereClause.appendElement(" or "); // append clause
		((JdbcExpression)right).appendWhereClause(ctx, entityCollection, whereClause); // append where clause of right node
		whereClause.appendElement(") "); // append clause
	}

	public String getDescription(EntityFieldSpecSource mdSource) // get description method
	{
		StringDictionary dictionary = StringDictionary.getInstance(); // get dictionary instance

		return "(" + left.getDescription(mdSource) + " " + dictionary.getString("Jdbc.find.or.label") + " " + right.getDescription(mdSource) + ")"; // return description string
	}

	public String toString() // to string method
	{
		return "(" + left.toString() + " or " + right.toString() + ")"; // return string
	}

}
