/*
 * Finds entities whose field value differs from a given value. The pseudo-field UID is answered
 * from the collection's full UID list without any index. Every other field goes to the
 * collection's index for that field, and error OPA0009 is reported through the context if there is
 * none.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.NotEqualsOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

/**
 * <p>
 * Query expression that matches entities with a field value not equal to the
 * indicated value.
 * </p>
 * 
 */
public class OperaNotEquals extends NotEqualsOp implements OperaExpression
{
	private static final long serialVersionUID = -8614408166714479916L;

	public OperaNotEquals(String fieldName, Object value)
	{
		super(fieldName, value);
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		// Deal with a UID-special case.
		if(fieldName.equals("UID"))
		{
			// For UID the value must be a Long, or the cast fails. Starting from every UID in the
			// collection, the key is dropped only when the collection reports it valid.
			UIDVector entityUIDs = operaCollection.getUIDs(context);
			long key = ((Long) value).longValue();
			// For example, with UIDs {1, 2, 3}, a value of 2 gives {1, 3}, and a value of 9 gives
			// {1, 2, 3} unchanged.
			if(operaCollection.isValidUID(context, key))
				entityUIDs.remove(key);
			return entityUIDs;
		}
		OperaEntityIndex index = operaCollection
			.getEntityIndex(context, fieldName);
		if(index == null)
		{
			String fieldTitle = EntityFields.getFieldTitle(coll.getInfoSourceName(),
				fieldName);
			context.handleException("OPA0009", new String[] { fieldTitle,
				coll.getTitle() });
		}
		// Unlike the less-than and like tests, no hit cap is computed; the raw value goes straight
		// to the index.
		return index.getNEQsubset(context, value);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// The field spec formats the value for display; without a spec the raw field name and
		// value are printed with <>.
		if(field != null)
			desc = field.getFieldTitle() + " <> " + field.format(value);
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " <> " + value;
	}
}
