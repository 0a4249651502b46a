/*
 * Represents a filter comparison as an entity holding a short code, and turns that code into a
 * field Expression through the EntityFindConstraints factory methods. getOperatorCode maps an
 * expression back to its code, which lets a stored filter be shown again with the operator that
 * built it. getName looks up a display label in the StringDictionary by appending the code to a
 * fixed key prefix. CollectionViewFilter calls createFilterExpression from its operator-based
 * setFieldFilter and stores whatever expression comes back.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.expression.BetweenOp;
import com.elvovia.noah.entities.find.expression.EqualsOp;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.GreaterThanEqualsOp;
import com.elvovia.noah.entities.find.expression.GreaterThanOp;
import com.elvovia.noah.entities.find.expression.LessThanEqualsOp;
import com.elvovia.noah.entities.find.expression.LessThanOp;
import com.elvovia.noah.entities.find.expression.LikeOp;
import com.elvovia.noah.entities.find.expression.NotEqualsOp;

public class FilterOperator
    extends AbstractEntity
{
    private static final long serialVersionUID = 7880989745062778953L;
    
    /**
     * These codes are what createFilterExpression compares against and what getName appends to the
     * dictionary key.
     */
    public static final String EQ = "eq";
    public static final String NEQ = "neq";
    public static final String LT = "lt";
    public static final String LTE = "lte";
    public static final String GT = "gt";
    public static final String GTE = "gte";
    public static final String LIKE = "like";
    public static final String BETWEEN = "between";

    /**
     * Checks run in order and the first instanceof match wins; a null or unlisted expression type
     * yields null.
     */
    public static String getOperatorCode(Expression filterExpression)
    {
        String code = null;
        if (filterExpression instanceof EqualsOp)
            code = EQ;
        else if (filterExpression instanceof NotEqualsOp)
            code = NEQ;
        else if (filterExpression instanceof LessThanOp)
            code = LT;
        else if (filterExpression instanceof LessThanEqualsOp)
            code = LTE;
        else if (filterExpression instanceof GreaterThanOp)
            code = GT;
        else if (filterExpression instanceof GreaterThanEqualsOp)
            code = GTE;
        else if (filterExpression instanceof BetweenOp)
            code = BETWEEN;
        else if (filterExpression instanceof LikeOp)
            code = LIKE;
        return code;        
    }
   
    /**
     * Short machine-readable identifier of the filter operator. Values
     * for this field are defined by the constant fields above.
     */
    String code;
    
    public FilterOperator(NoahContext ctx, EntityCollection schema,
            String operatorCode) throws NoahException
    {
        super(ctx,schema);
        setCode(operatorCode);
    }

    public String getCode()
    {
        return this.code;
    }
    
    public void setCode(String code)
    {
        this.code = code;
    }
    
    /**
     * For code "gte" the key is "Label.filterOperators.gte".
     */
    public String getName()
    {
        return StringDictionary.getInstance().getString(
                "Label.filterOperators." + code);
    }

    /**
     * Builds the filter expression for the given field according to this
     * operator's code. Returns null if the code is unknown or the values
     * do not suit the operator (LIKE needs a String, BETWEEN a second value).
     */
    public Expression createFilterExpression(NoahContext ctx,
            EntityFindConstraints constraints, String fieldName,
            Object filterValueA, Object filterValueB)
        throws NoahException
    {
        Expression fieldExpr = null;
        
        // Calling equals on code throws NullPointerException if no code was set.
        if (code.equals(EQ))
            fieldExpr = constraints.eq(ctx, fieldName, filterValueA);
        else if (code.equals(NEQ))
            fieldExpr = constraints.neq(ctx, fieldName, filterValueA);
        else if (code.equals(LT))
            fieldExpr = constraints.lt(fieldName, filterValueA);
        else if (code.equals(LTE))
            fieldExpr = constraints.lte(fieldName, filterValueA);
        else if (code.equals(GT))
            fieldExpr = constraints.gt(fieldName, filterValueA);
        else if (code.equals(GTE))
            fieldExpr = constraints.gte(fieldName, filterValueA);
        else if (code.equals(LIKE) && (filterValueA instanceof String))
            fieldExpr = constraints.like(fieldName, (String)filterValueA);
        else if (code.equals(BETWEEN) && (filterValueB != null))
            fieldExpr = constraints.between(fieldName, filterValueA,
                    filterValueB);
        
        return fieldExpr;
    }

}
