/*
 * Four independent fields, one per value type, each with a plain getter and setter. Nothing ties
 * them together, so more than one may be set at once, and a caller reads whichever one matches the
 * column.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.Date;

/**
 * Holds the value typed into the search dialog, in the field that matches the searched column's
 * type.
 */
public class SearchCriteriaEntity
    extends AbstractEntity
{
    private static final long serialVersionUID = 6655409311823137025L;

    /**
     * Wrapper types, so a value never entered reads as null rather than 0, and a search for 0 can
     * be told apart from no entry.
     */
    Double doubleValue;
    Integer intValue;
    Date dateValue;
    String stringValue;

    /**
     * Any NoahException comes from the AbstractEntity constructor; no field is set here.
     */
    public SearchCriteriaEntity(NoahContext ctx, EntityCollection schema) throws NoahException
    {
        super(ctx,schema);
    }

    public Double getDoubleValue()
    {
        return doubleValue;
    }

    public void setDoubleValue(Double doubleValue)
    {
        this.doubleValue = doubleValue;
    }

    public Integer getIntValue()
    {
        return intValue;
    }

    public void setIntValue(Integer intValue)
    {
        this.intValue = intValue;
    }

    public Date getDateValue()
    {
        return dateValue;
    }

    public void setDateValue(Date dateValue)
    {
        this.dateValue = dateValue;
    }

    public String getStringValue()
    {
        return stringValue;
    }

    public void setStringValue(String stringValue)
    {
        this.stringValue = stringValue;
    }
}
