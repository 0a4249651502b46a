/*
 * Selects the UIDs of entities whose field value appears among the values of another find set, and
 * the answer comes wholly from the collection's index on that field. The collection passed in is
 * cast to an Opera collection, its index for fieldName is looked up, and the index matches against
 * the target field of the inner find set.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.expression.InOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaIn extends InOp implements OperaExpression
{
	private static final long serialVersionUID = -2654016927167348125L;
	/**
	 * Field read from the inner find set's entities; the outer field's values are matched against
	 * its values.
	 */
	String targetFieldName;

	public OperaIn(String fieldName, EntityFindSet valueSetFind,
		String targetFieldName)
	{
		super(fieldName, valueSetFind);
		this.targetFieldName = targetFieldName;
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		OperaEntityIndex index = operaCollection.getEntityIndex(context,
			fieldName);
		// With no index for this field, error OPA0009 is reported through the context, with the
		// field's display title and the collection title as parameters.
		if(index == null)
		{
			String fieldTitle = EntityFields.getFieldTitle(coll.getInfoSourceName(),
				fieldName);
			context.handleException("OPA0009", new String[] { fieldTitle,
				coll.getTitle() });
		}
		// The value inherited from InOp holds the inner find set, so it is cast back to
		// EntityFindSet here.
		return index.getINsubset(context, (EntityFindSet) value,
			targetFieldName);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// Without a spec for the field, toString is used, which shows the raw field name instead
		// of its title.
		if(field != null)
			desc = field.getFieldTitle() + " in {set}";
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " in {set}";
	}
}
