/*
 * Evaluates an equality test on one field of an Opera collection. The answer comes from the
 * field's index, or for the UID pseudo-field from the collection's UID validity check.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.expression.EqualsOp;
import com.elvovia.noah.entities.opera.OperaEntityCollection;
import com.elvovia.noah.entities.opera.index.OperaEntityIndex;

public class OperaEquals extends EqualsOp implements OperaExpression
{
    private static final long serialVersionUID = 2497518752997682845L;

    public OperaEquals(String field_name, Object value)
    {
        super(field_name, value);
    }

    public final UIDVector execute(NoahContext ctx,
                                   EntityCollection collection)
        throws NoahException
    {
        OperaEntityCollection coll = (OperaEntityCollection)collection;
        // The UID field needs no index: the result holds just that UID when the collection accepts
        // it as valid, and is empty otherwise.
        if ( fieldName.equals("UID") )
        {
            UIDVector uids = new UIDVector(1,1);
            // For the UID field the value must be a Long, because it is cast and unboxed directly.
            long uid = ((Long)value).longValue();
            if ( coll.isValidUID(ctx, uid) )
                uids.add(uid);

            return uids;
        }

        OperaEntityIndex index = coll
            .getEntityIndex(ctx, fieldName);
        // Any other field must have an index on the collection; if it has none, OPA0009 is
        // reported with the field title and the collection title.
        if ( index == null )
        {
            String fieldTitle = EntityFields.getFieldTitle(collection.getInfoSourceName(), fieldName);
            ctx.handleException("OPA0009", new String[] {
                fieldTitle, collection.getTitle()
            });
        }

        return index.getEQsubset(ctx, value);
    }

    public String getDescription(EntityFieldSpecSource spec)
    {
        // The field spec supplies a display title and value formatting when it knows the field.
        EntityFieldSpec fs = spec.getField(fieldName);
        if ( fs != null )
        {
            return fs.getFieldTitle() + " = " +
                fs.format(value);
        }
        // When the spec lacks the field, the raw field name and the unformatted value are used.
        return toString();
    }

    public String toString()
    {
        return fieldName + " = " + value;
    }
}
