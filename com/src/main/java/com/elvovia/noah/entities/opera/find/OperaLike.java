/*
 * Finds entities whose string field matches a pattern value through the collection's index on that
 * field, and builds a readable description using the ~ sign. The collection must be an Opera
 * collection with an index on the field, or error OPA0009 is reported through the context. A null
 * pattern skips the index and yields a new UIDVector built with arguments 0 and 1.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.LikeOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

/**
 * <p>
 * Query expression that matches entities with string values like the
 * given value.
 * </p>
 * 
 */
public class OperaLike extends LikeOp implements OperaExpression
{
	private static final long serialVersionUID = -8019677035089295868L;

	public OperaLike(String fieldName, String value)
	{
		super(fieldName, value);
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		OperaEntityIndex index = operaCollection.getEntityIndex(context,
			fieldName);
		// The error parameters are the field's display title, looked up through the info source
		// name, and the collection title.
		if(index == null)
		{
			String fieldTitle = EntityFields.getFieldTitle(coll.getInfoSourceName(),
				fieldName);
			context.handleException("OPA0009", new String[] { fieldTitle,
				coll.getTitle() });
		}
		if(value != null)
		{
			// Max number of hits: half the collection size, at least 10.
			int maxHits = Math.max(operaCollection.getSize(context) / 2, 10);
			// The value is stored by LikeOp as an Object and is cast back to String. The cap works
			// as in the less-than test: 40 entities give 20, and 12 entities give 6, which is
			// raised to 10.
			return index.getLIKEsubset(context, (String) value, maxHits);
		}
		else
			// For the expression fieldName ~ null defaults to an empty set.
			return new UIDVector(0, 1);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// The field spec formats the pattern for display; when the field is unknown to the source,
		// the raw field name and value are printed.
		if(field != null)
			desc = field.getFieldTitle() + " ~ " + field.format(value);
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " ~ " + value;
	}
}
