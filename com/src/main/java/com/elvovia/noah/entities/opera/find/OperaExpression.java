/*
 * Opera find nodes implement this to evaluate themselves against a collection, returning the
 * matching entity UIDs as a UIDVector.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.expression.Expression;

public interface OperaExpression extends Expression
{
    UIDVector execute(NoahContext ctx, EntityCollection collection)
        throws NoahException;
}
