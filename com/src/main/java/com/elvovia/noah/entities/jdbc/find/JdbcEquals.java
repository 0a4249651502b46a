/*
 * Equality condition on one field. It emits either a bound = ? comparison or an is null test for
 * the where clause, and it also gives a titled description or a plain string.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.EqualsOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

/**
 * @see com.elvovia.noah.entities.find.expression.EqualsOp
 */
public class JdbcEquals extends EqualsOp implements JdbcExpression
{

	private static final long serialVersionUID = -4447253674573480261L;

	/**
	 * Creates new JdbcEquals.
	 */
	public JdbcEquals(String fieldName, Object value)
	{
		super(fieldName, value);
	}

	public final void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws NoahException
	{
		JdbcField field = coll.getMetadata().getFieldByAccessor(context, (JdbcEntityBase) coll.getEntityBase(context), fieldName);
		// A null value becomes is null, because in SQL a comparison with NULL is never true, so =
		// ? with null would match no rows.
		if (value != null)
		{
			wh.appendElement(field, " = ? ", value);
		}
		else
		{
			wh.appendElement(field, " is null ");
		}
	}

	public String getDescription(EntityFieldSpecSource metadata)
	{
		EntityFieldSpec f = metadata.getField(fieldName);
		// If the metadata knows no such field, the description falls back to fieldName = value.
		if (f != null)
			return f.getFieldTitle() + " = " + f.format(value);
		else
			return toString();
	}

	public String toString()
	{
		return fieldName + " = " + value;
	}
}
