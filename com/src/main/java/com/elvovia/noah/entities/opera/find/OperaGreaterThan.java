/*
 * Evaluates a strict greater-than test on one indexed field of an Opera collection and formats the
 * test for display.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.GreaterThanOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaGreaterThan extends GreaterThanOp implements OperaExpression
{
    private static final long serialVersionUID = -8900258734840532619L;
    
    public OperaGreaterThan(String field_name, Object value)
    {
        super(field_name, value);
    }

    public final UIDVector execute(NoahContext ctx,
                                   EntityCollection collection)
        throws NoahException
    {
        OperaEntityCollection coll = (OperaEntityCollection)collection;
        OperaEntityIndex index = coll
            .getEntityIndex(ctx, fieldName);
        // A missing index is reported as OPA0009 with the field's display title and the collection
        // title.
        if ( index == null )
        {
            String fieldTitle = EntityFields.getFieldTitle(collection.getInfoSourceName(), fieldName);ctx.handleException("OPA0009",
                           new String[] { fieldTitle, collection.getTitle() });
        }

        // A null comparison value skips the index and yields an empty vector, so "field > null"
        // matches nothing.
        if ( value != null )
        {
            // The limit given to the index is half the collection size but never below ten; for
            // example 30 entities give 15, and 12 give max(6, 10) = 10.
            int hiHitCount = Math.max(coll.getSize(ctx)/2, 10);
            return index.getGTsubset(ctx, value, hiHitCount);
        }
        return new UIDVector(0,1);
    }

    public String getDescription(EntityFieldSpecSource spec)
    {
        EntityFieldSpec fs = spec.getField(fieldName);
        // Falls back to toString() when the spec has no entry for the field, showing the raw name
        // and value.
        if ( fs != null )
        {
            return fs.getFieldTitle() + " > " +
                fs.format(value);
        }
        return toString();
    }

    public String toString()
    {
        return fieldName + " > " + value;
    }
}
