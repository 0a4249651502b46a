/*
 * Evaluates an inclusive range test on one indexed field of an Opera collection and formats the
 * range as text.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.BetweenOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaBetween extends BetweenOp implements OperaExpression
{
    private static final long serialVersionUID = 4246863045017360312L;

    public OperaBetween(String field_name, Object f, Object t)
    {
        super(field_name, f, t);
    }

    public final UIDVector execute(NoahContext ctx,
                                   EntityCollection collection)
        throws NoahException
    {
        OperaEntityCollection coll = (OperaEntityCollection)collection;
        OperaEntityIndex index = coll
            .getEntityIndex(ctx, fieldName);
        // A field without an index is reported as OPA0009 through the context, with the field's
        // display title and the collection title.
        if ( index == null )
        {
            String fieldTitle = EntityFields.getFieldTitle(collection.getInfoSourceName(), fieldName);
            ctx.handleException("OPA0009", new String[] {
                fieldTitle, collection.getTitle()
            });
        }

        // Both bounds are required; if either is null the index is not consulted and an empty
        // vector is returned, so an open-ended range matches nothing.
        if ( fromValue != null && toValue != null )
        {
            // The third index argument is half the collection size with a floor of ten: 1000
            // entities give 500, 8 entities give max(4, 10) = 10.
            int hiHitCount = Math.max(coll.getSize(ctx)/2, 10);
            // The result is the intersection of value >= from and value <= to, so both ends are
            // included; from=5, to=10 keeps entities holding 5 or 10.
            return index.getGTEsubset(ctx, fromValue, hiHitCount)
                .intersection
                (index.getLTEsubset(ctx, toValue, hiHitCount));
        }
        return new UIDVector(0,1);
    }

    public String getDescription(EntityFieldSpecSource spec)
    {
        EntityFieldSpec fs = spec.getField(fieldName);
        if ( fs != null )
        {
            return fs.getFieldTitle() + " = [" +
                fs.format(fromValue) + "," + fs.format(toValue) + "]";
        }
        return toString();
    }

    public String toString()
    {
        return fieldName + " = [" + fromValue + "," + toValue + "]";
    }
}
