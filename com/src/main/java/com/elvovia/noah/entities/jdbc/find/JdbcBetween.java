/*
 * Range condition on one field. It finds the field in the collection's JDBC metadata and emits an
 * SQL BETWEEN, which includes both ends, with the two bounds as placeholder parameters.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.BetweenOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

/**
 * @see com.elvovia.noah.entities.find.expression.BetweenOp
 */
public class JdbcBetween extends BetweenOp implements JdbcExpression
{

	private static final long serialVersionUID = -8380666145270538963L;

	/**
	 * Creates new JdbcBetween.
	 */
	public JdbcBetween(String fieldName, Object value1, Object value2)
	{
		super(fieldName, value1, value2);
	}

	public final void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws
			NoahException
	{
		// The cast requires a JDBC entity base, and the field is looked up by its accessor name.
		JdbcField field = coll.getMetadata().getFieldByAccessor(context, (JdbcEntityBase) coll.getEntityBase(context), fieldName);
		wh.appendElement("(");
		// The array order must match the placeholders: fromValue fills the first ?, toValue the
		// second.
		wh.appendElement(field, " between ? and ? ", new Object[] { fromValue, toValue });
		wh.appendElement(")");
	}

	public String getDescription(EntityFieldSpecSource metadata)
	{
		EntityFieldSpec f = metadata.getField(fieldName);
		// Without a field spec the raw toString form is used, for example price = [10,20].
		if (f != null)
			return f.getFieldTitle()
				+ " = ["
				+ f.format(fromValue)
				+ ","
				+ f.format(toValue)
				+ "]";
		else
			return toString();
	}

	public String toString()
	{
		return fieldName + " = [" + fromValue + "," + toValue + "]";
	}
}
