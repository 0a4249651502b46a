/*
 * Evaluates an inclusive greater-or-equal test on one indexed field of an Opera collection and
 * formats the test for display.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.GreaterThanEqualsOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaGreaterThanEquals extends GreaterThanEqualsOp implements OperaExpression
{
    private static final long serialVersionUID = -5432973857634669465L;

    public OperaGreaterThanEquals(String field_name, Object value)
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
        // Without an index on the field, OPA0009 is reported through the context with the field
        // title and the collection title.
        if ( index == null )
        {
            String fieldTitle = EntityFields.getFieldTitle(collection.getInfoSourceName(), fieldName);
            ctx.handleException("OPA0009",
                           new String[] { fieldTitle, collection.getTitle() });
        }

        // A null bound skips the index and returns an empty vector, so the test then matches no
        // entities.
        if ( value != null )
        {
            // Half the collection size, floored at ten, is passed to the index: 200 entities give
            // 100, while 19 give max(9, 10) = 10.
            int hiHitCount = Math.max(coll.getSize(ctx)/2, 10);
            // Unlike OperaGreaterThan, entities equal to the bound are kept, through the index's
            // GTE subset.
            return index.getGTEsubset(ctx, value, hiHitCount);
        }
        return new UIDVector(0,1);
    }

    public String getDescription(EntityFieldSpecSource spec)
    {
        EntityFieldSpec fs = spec.getField(fieldName);
        // If the spec does not know the field, the plain toString() form with the raw name and
        // value is returned instead.
        if ( fs != null )
        {
            return fs.getFieldTitle() + " >= " +
                fs.format(value);
        }
        return toString();
    }

    public String toString()
    {
        return fieldName + " >= " + value;
    }
}
