/*
 * Abstract relation pairing one field name with one value, passed straight to Relation.
 */
package com.elvovia.noah.entities.find.expression;

public abstract class InOp extends Relation
{
    public InOp(String fieldname, Object value)
    {
        super(fieldname, value);
    }
}
