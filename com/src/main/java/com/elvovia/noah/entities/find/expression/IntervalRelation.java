package com.elvovia.noah.entities.find.expression;

/**
 * Abstract: a relation of one field to a range given by two bound values.
 */
public abstract class IntervalRelation implements Expression
{
    protected String fieldName;
    protected Object fromValue, toValue;

    public IntervalRelation(String fieldName, Object fromValue, Object toValue)
    {
        this.fieldName = fieldName;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Object getFromValue()
    {
        return fromValue;
    }

    public Object getToValue()
    {
        return toValue;
    }
}
