package com.elvovia.noah.entities.find.expression;

/**
 * Abstract: a relation of one field to one value. Subclasses describe and evaluate it.
 */
public abstract class Relation implements Expression
{
    protected String fieldName;
    protected Object value;

    public Relation(String fieldName, Object value)
    {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Object getValue()
    {
        return value;
    }
}
