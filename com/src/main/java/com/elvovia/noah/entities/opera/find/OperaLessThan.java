/*
 * Finds entities whose field value is below a limit by asking the collection's index on that
 * field, and builds a readable description of the test. The collection must be an Opera collection
 * with an index on the field, or error OPA0009 is reported through the context. A null limit skips
 * the index and yields a new UIDVector built with arguments 0 and 1.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.LessThanOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

/**
 * <p>
 * Query expression that matches entities with a field value less than the
 * indicated limit
 * </p>
 * 
 */
public class OperaLessThan extends LessThanOp implements OperaExpression
{
	private static final long serialVersionUID = 920505644422167919L;

	public OperaLessThan(String fieldName, Object value)
	{
		super(fieldName, value);
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		OperaEntityIndex index = operaCollection.getEntityIndex(context,
			fieldName);
		// The error parameters are the field's display title, looked up through the collection's
		// info source name, and the collection title.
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
			// The hit cap is computed from the collection size: with 15 entities, 15 / 2 = 7 is
			// raised to 10; with 100 entities the cap is 50.
			return index.getLTsubset(context, value, maxHits);
		}
		else
			// For the expression fieldName < null defaults to an empty set.
			return new UIDVector(0, 1);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// The field spec formats the limit the way the field is displayed; without a spec, the raw
		// field name and value are printed instead.
		if(field != null)
			desc = field.getFieldTitle() + " < " + field.format(value);
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " < " + value;
	}
}
