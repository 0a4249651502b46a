package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.LessThanEqualsOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

/**
 * <p>
 * Query expression that matches entities with a field value less than or equal
 * to the indicated limit.
 * </p>
 * 
 */
public class OperaLessThanEquals extends LessThanEqualsOp implements
	OperaExpression
{
	private static final long serialVersionUID = -3853228752435198694L;

	public OperaLessThanEquals(String fieldName, Object value)
	{
		super(fieldName, value);
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		OperaEntityIndex index = operaCollection.getEntityIndex(context,
			fieldName);
		if(index == null)
		{
			String fieldTitle = EntityFields.getFieldTitle(coll.getInfoSourceName(),
				fieldName);
			context.handleException("OPA0009", new String[] { fieldTitle,
				coll.getTitle() });
		}
		// A null limit gives an empty result, with no index lookup.
		if(value != null)
		{
			// Max number of hits: half the collection size, at least 10.
			int maxHits = Math.max(operaCollection.getSize(context) / 2, 10);
			// maxHits is half the collection size with a floor of 10. For example, 40 entities
			// give 20, and 12 entities give 10 rather than 6.
			return index.getLTEsubset(context, value, maxHits);
		}
		else
			// For the expression fieldName <= null defaults to an empty set.
			return new UIDVector(0, 1);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// Described with the field title and its formatted value when the source knows the field;
		// otherwise toString is used.
		if(field != null)
			desc = field.getFieldTitle() + " <= " + field.format(value);
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " <= " + value;
	}
}
