/*
 * Abstract interval relation on one field and two values, all handed unchanged to
 * IntervalRelation.
 */
package com.elvovia.noah.entities.find.expression;

public abstract class BetweenOp extends IntervalRelation
{
    public BetweenOp(String fieldname, Object value1, Object value2)
    {
        super(fieldname, value1, value2);
    }
}
