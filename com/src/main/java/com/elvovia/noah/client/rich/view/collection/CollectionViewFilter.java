/*
 * Keeps one filter Expression per field name, each with an apply flag, and combines the applied
 * ones into the filter of an EntityFindConstraints created from the target collection. Callers
 * register filters either as ready expressions or through a FilterOperator, which builds the
 * expression with the same constraints object. getFilterExpression and getFilterConstraints
 * rebuild the combined expression from the maps on every call. The expression map, the flag map
 * and the constraints are shared mutable state, so clone copies all three before handing out an
 * independent filter.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.IntervalRelation;
import com.elvovia.noah.entities.find.expression.LikeOp;
import com.elvovia.noah.entities.find.expression.Relation;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class CollectionViewFilter
    implements Cloneable
{
    /**
     * Insertion-ordered, so applied expressions are combined in the order fields were first added;
     * replacing a field's expression keeps its original position.
     */
    LinkedHashMap fieldExpressions = new LinkedHashMap();
    /**
     * Keyed like fieldExpressions and kept in step by setFieldFilter and removeFieldFilter.
     */
    LinkedHashMap fieldApplyFlags = new LinkedHashMap();
    /**
     * Serves two roles: it builds field expressions for the FilterOperator overload, and it holds
     * the combined expression after getFilterExpression.
     */
    EntityFindConstraints constraints;
    
    public CollectionViewFilter(NoahContext context,
            EntityCollection targetCollection)
        throws NoahException
    {
        constraints = targetCollection.createConstraints(context);
    }
    
    public void setFieldFilter(String fieldName, Expression filterExpression,
            boolean apply)
    {
        try {
            if (LikeOp.class.isAssignableFrom(filterExpression.getClass())) {
                String searchFor = (String)((LikeOp)filterExpression).getValue();
            }
        } catch (Exception e) {
        }
        // A second call for the same field replaces its expression and flag.
        fieldExpressions.put(fieldName,filterExpression);
        fieldApplyFlags.put(fieldName, new Boolean(apply));
    }

    public void setFieldFilter(NoahContext context, String fieldName,
            FilterOperator filterOperator, Object filterValueA,
            Object filterValueB, boolean apply) throws NoahException
    {
        // The operator may return null for an unknown code or unsuitable values, and that null is
        // stored unchanged.
        setFieldFilter(fieldName, filterOperator.createFilterExpression(
                context,constraints,fieldName,filterValueA,filterValueB),apply);
    }
    
    public Expression getFieldFilter(String fieldName)
    {
        return (Expression)fieldExpressions.get(fieldName);
    }
    
    public void removeFieldFilter(String fieldName)
    {
        fieldExpressions.remove(fieldName);
        fieldApplyFlags.remove(fieldName);
    }
    
    public boolean getFieldApplyFlag(String fieldName)
    {
        Boolean apply = (Boolean)fieldApplyFlags.get(fieldName);
        // Fields with no registered filter count as not applied.
        return apply != null? apply.booleanValue() : false;
    }

    public void setFieldApplyFlag(String fieldName, boolean apply)
    {
        Boolean applyObject = (Boolean)fieldApplyFlags.get(fieldName);
        // Only fields that already have a filter get a flag, so a flag never exists without an
        // expression entry.
        if (applyObject != null)
            fieldApplyFlags.put(fieldName,apply);
    }

    public Object getFieldFilterValue(String fieldName)
    {
        Expression fieldFilterExpr = getFieldFilter(fieldName);
        if (fieldFilterExpr == null)
            return null;
        else if (fieldFilterExpr instanceof Relation)
            return ((Relation)fieldFilterExpr).getValue();
        else if (fieldFilterExpr instanceof IntervalRelation)
            return ((IntervalRelation)fieldFilterExpr).getFromValue();
        else
            return null;
    }

    public Object getFieldFilterValue2(String fieldName)
    {
        Expression fieldFilterExpr = getFieldFilter(fieldName);
        if (fieldFilterExpr == null)
            return null;
        else if (fieldFilterExpr instanceof IntervalRelation)
            return ((IntervalRelation)fieldFilterExpr).getToValue();
        else
            return null;
    }
    
    public void clear()
    {
        this.fieldExpressions.clear();
        this.fieldApplyFlags.clear();
        // The combined expression on the internal constraints is reset too, so it cannot outlive
        // the cleared maps.
        this.constraints.setExpression(null);
    }

    public EntityFindConstraints getFilterConstraints()
    {
        // Returns a clone rather than the internal constraints, so a caller changing the result
        // does not alter this filter.
        EntityFindConstraints retConstraints =
            constraints.clone();
        retConstraints.setExpression(getFilterExpression());
        return retConstraints;
    }
    
    public Expression getFilterExpression()
    {
        // Rebuilds from empty each time, so repeated calls never pile up expressions; with fields
        // a (applied), b (not applied) and c (applied), only a and then c are passed to
        // andExpression.
        constraints.setExpression(null);
        Iterator i = fieldExpressions.keySet().iterator();
        while (i.hasNext()) {
            String fieldName = (String)i.next();
            if (getFieldApplyFlag(fieldName)) 
                constraints.andExpression((Expression)fieldExpressions
                        .get(fieldName));
        }
        return constraints.getExpression();
    }
    
    @Override
    public CollectionViewFilter clone()
    {
        try {
            CollectionViewFilter clone = (CollectionViewFilter)super.clone();
            // HashMap.clone is shallow, so the Expression objects stay shared with the original;
            // only the maps themselves are separate.
            clone.fieldExpressions = (fieldExpressions != null)?
                (LinkedHashMap)fieldExpressions.clone() : null;
            clone.fieldApplyFlags = (fieldApplyFlags != null)?
                (LinkedHashMap)fieldApplyFlags.clone() : null;
            clone.constraints = (constraints != null)?
                    constraints.clone() : null;
            return clone;
        } catch (Exception e) {
            // super.clone cannot fail because the class is Cloneable, so the catch covers failures
            // in the copying steps and turns them into an unchecked error.
            throw new InternalError("CollectionViewFilter.clone(): " + 
                    e.getMessage());
        }
    }
}
