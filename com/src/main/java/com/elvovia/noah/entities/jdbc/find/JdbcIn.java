/*
 * Membership condition that renders field in (?, ?, ...) with one placeholder per value. The
 * values come either from an array or from one field of each entity in another find set.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.expression.InOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

/**
 * @see com.elvovia.noah.entities.find.expression.InOp
 */
public class JdbcIn extends InOp implements JdbcExpression
{
	private static final long serialVersionUID = 4586499554737311604L;

	/**
	 * Field read from each entity of the find set; only the find-set constructor sets it.
	 */
	String targetFieldName;

	public JdbcIn(String fieldName, EntityFindSet fs, String targetFieldName)
	{
		super(fieldName, fs);
		this.targetFieldName = targetFieldName;
	}

	public JdbcIn(NoahContext context, String fieldName, Object[] values)
	{
		super(fieldName, values);
	}

	public final void appendWhereClause(
		NoahContext context,
		JdbcEntityCollection coll,
		WhereClause wh)
		throws NoahException
	{
		JdbcField nestedField;

		nestedField = coll.getMetadata().getFieldByAccessor(context, (JdbcEntityBase) coll.getEntityBase(context), fieldName);
		StringBuffer sb = new StringBuffer(" in (");
		Object[] param;
		int i, size;

		// The branch follows the runtime type of value: a find set here, otherwise it must be an
		// Object array.
		if (value instanceof EntityFindSet)
		{
			EntityFindSet fs = (EntityFindSet) (value);
			size = fs.getSize();
			// An empty set emits the always-false 1 = 2 instead of an empty in list, so no rows
			// match.
			if (size == 0)
			{
				// an empty set matches nothing
				wh.appendElement(" 1 = 2 ");
				return;
			}
			param = new Object[size];
			for (i = 0; i < size; i++)
			{
				// Find set positions are 1-based, so entity i + 1 supplies parameter i.
				Object val = fs.getEntityAt(context, i + 1).getFieldValue(context, targetFieldName);
				if (i > 0)
					sb.append(", ");
				sb.append("?");
				param[i] = val;
			}
		}
		else
		{
			Object[] values = (Object[]) (value);
			size = values.length;

			if (size == 0)
			{
				// an empty list matches nothing
				wh.appendElement(" 1 = 2 ");
				return;
			}

			// Three values give in (?, ?, ?), and the array itself becomes the parameter list.
			for (i = 0; i < size; i++)
			{
				if (i > 0)
				{
					sb.append(", ");
				}
				sb.append("?");
			}
			param = values;
		}

		sb.append(") ");
		wh.appendElement(nestedField, sb.toString(), param);
	}

	public String getDescription(EntityFieldSpecSource metadata)
	{
		EntityFieldSpec f = metadata.getField(fieldName);
		if (f != null)
			return f.getFieldTitle() + " in {set}";
		else
			return toString();
	}

	public String toString()
	{
		return fieldName + " in {set}";
	}
}
