/*
 * Greater-than-or-equal condition on one field. It looks the field up by accessor in the
 * collection's JDBC metadata and appends >= ? with the value bound as its parameter.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.GreaterThanEqualsOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;

/**
 * @see com.elvovia.noah.entities.find.expression.GreaterThanEqualsOp
 */
public class JdbcGreaterThanEquals extends GreaterThanEqualsOp implements JdbcExpression
{

	private static final long serialVersionUID = 7417640675922119852L;

	/**
	 * Creates new JdbcGreaterThanEquals.
	 */
	public JdbcGreaterThanEquals(String fieldName, Object value)
	{
		super(fieldName, value);
	}

	public final void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws NoahException
	{
		// The entity base must be a JdbcEntityBase for the cast, and a null value is passed
		// through unchanged rather than turned into is null.
		wh.appendElement(coll.getMetadata().getFieldByAccessor(context, (JdbcEntityBase) coll.getEntityBase(context), fieldName), " >= ? ", value);
	}

	public String getDescription(EntityFieldSpecSource metadata)
	{
		EntityFieldSpec f = metadata.getField(fieldName);
		// With a known field spec the title and formatted value are shown, otherwise the raw form,
		// for example qty >= 5.
		if (f != null)
			return f.getFieldTitle() + " >= " + f.format(value);
		else
			return toString();
	}

	public String toString()
	{
		return fieldName + " >= " + value;
	}
}
