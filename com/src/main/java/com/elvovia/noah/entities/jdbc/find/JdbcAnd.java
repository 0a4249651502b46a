/*
 * Joins two filter expressions with a logical AND and renders the pair three ways: as a
 * parenthesised SQL fragment for a where clause, as a readable description built from field
 * metadata, or as a plain debug string.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.find.expression.AndOp;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;

public class JdbcAnd extends AndOp implements JdbcExpression
{

	private static final long serialVersionUID = 6936121978225619809L;

	/**
	 * Creates new JdbcAnd.
	 */
	public JdbcAnd(Expression left, Expression right)
	{
		super(left, right);
	}

	public final void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws NoahException
	{
		// Both operands must implement JdbcExpression, or the casts below throw
		// ClassCastException. The surrounding parentheses keep the pair a single unit wherever it
		// is nested, giving roughly ( a = ? and b = ? ).
		wh.appendElement(" (");
		((JdbcExpression) left).appendWhereClause(context, coll, wh);
		wh.appendElement(" and ");
		((JdbcExpression) right).appendWhereClause(context, coll, wh);
		wh.appendElement(") ");
	}

	public String getDescription(EntityFieldSpecSource metadata)
	{
		// The operator word comes from a string dictionary key, while toString below uses a
		// literal "and".
		StringDictionary sd = StringDictionary.getInstance();
		return "("
			+ left.getDescription(metadata)
			+ " "
			+ sd.getString("Jdbc.find.and.label")
			+ " "
			+ right.getDescription(metadata)
			+ ")";
	}

	public String toString()
	{
		return "(" + left.toString() + " and " + right.toString() + ")";
	}
}
