/*
 * Selects the UIDs of entities whose field value does not appear among the values of another find
 * set, answered by the collection's index on that field. The collection is cast to an Opera
 * collection, its index for fieldName is looked up, and the index compares against the named
 * target field of the inner find set.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.expression.NotInOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaNotIn extends NotInOp implements OperaExpression
{
	private static final long serialVersionUID = 2111106051269864190L;
	/**
	 * Field read from the inner find set's entities; the outer field's values are tested against
	 * its values.
	 */
	String targetFieldName;

	public OperaNotIn(String fieldName, EntityFindSet pValueSetFind,
		String targetFieldName)
	{
		super(fieldName, pValueSetFind);
		this.targetFieldName = targetFieldName;
	}

	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		OperaEntityCollection operaCollection = (OperaEntityCollection) coll;
		OperaEntityIndex index = operaCollection.getEntityIndex(context,
			fieldName);
		// With no index for the field, error OPA0009 is reported through the context with the
		// field's display title and the collection title.
		if(index == null)
		{
			String fieldTitle = EntityFields.getFieldTitle(coll.getInfoSourceName(),
				fieldName);
			context.handleException("OPA0009", new String[] { fieldTitle,
				coll.getTitle() });
		}
		// The inherited value holds the inner find set and is cast back to EntityFindSet.
		return index.getNINsubset(context, (EntityFindSet) value,
			targetFieldName);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		String desc;
		EntityFieldSpec field = source.getField(fieldName);
		// When the source has no spec for the field, toString supplies the raw field name.
		if(field != null)
			desc = field.getFieldTitle() + " not in {set}";
		else
			desc = toString();
		return desc;
	}

	public String toString()
	{
		return "" + fieldName + " not in {set}";
	}
}
