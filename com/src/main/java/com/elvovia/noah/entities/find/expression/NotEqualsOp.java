/*
 * Abstract relation of a field name and a value, stored by the Relation constructor.
 */
package com.elvovia.noah.entities.find.expression;

public abstract class NotEqualsOp extends Relation
{
    public NotEqualsOp(String fieldname, Object value)
    {
        super(fieldname, value);
    }
}
