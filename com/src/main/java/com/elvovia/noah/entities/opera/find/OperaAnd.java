/*
 * Evaluates a logical AND node of a find expression against an Opera entity collection by running
 * both child expressions and intersecting their UID vectors. It also renders the node as localized
 * or plain text.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.expression.AndOp;
import com.elvovia.noah.entities.find.expression.Expression;

public class OperaAnd extends AndOp implements OperaExpression
{
    private static final long serialVersionUID = -4038206440308390282L;

    public OperaAnd(Expression l, Expression r)
    {
        super(l, r);
    }

    public final UIDVector execute(NoahContext ctx,
                                   EntityCollection collection)
        throws NoahException
    {
        // Both children are cast to OperaExpression, so a child built outside the Opera factories
        // fails here with a ClassCastException.
        UIDVector lv = ((OperaExpression)left)
            .execute(ctx, collection);
        // Short-circuit: an empty left result makes the AND empty, so the right side is never
        // executed and the left vector itself is returned.
        if (lv.size() == 0)
            return lv;

        UIDVector rv = ((OperaExpression)right)
            .execute(ctx, collection);

        return lv.intersection(rv);
    }

    public String getDescription(EntityFieldSpecSource spec)
    {
        StringDictionary dict = StringDictionary.getInstance();
        return "(" + left.getDescription(spec) +
            " " + dict.getString("Opera.find.and.label") + " " +
            right.getDescription(spec) + ")";
    }

    public String toString()
    {
        return "(" + left.toString() + " and " + right.toString() + ")";
    }
}
