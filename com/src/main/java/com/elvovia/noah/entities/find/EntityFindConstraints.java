/*
 * Declares the constraints of an entity find: a filter expression that can be set or combined, the
 * order-by sorting, an optional progress reporter, and factory methods that build the comparison
 * nodes of such expressions.
 */
package com.elvovia.noah.entities.find;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.AndOp;
import com.elvovia.noah.entities.find.expression.BetweenOp;
import com.elvovia.noah.entities.find.expression.EqualsOp;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.GreaterThanEqualsOp;
import com.elvovia.noah.entities.find.expression.GreaterThanOp;
import com.elvovia.noah.entities.find.expression.InOp;
import com.elvovia.noah.entities.find.expression.LessThanEqualsOp;
import com.elvovia.noah.entities.find.expression.LessThanOp;
import com.elvovia.noah.entities.find.expression.LikeOp;
import com.elvovia.noah.entities.find.expression.NotEqualsOp;
import com.elvovia.noah.entities.find.expression.NotInOp;
import com.elvovia.noah.entities.find.expression.OrOp;

import java.io.Serializable;

public interface EntityFindConstraints extends Cloneable, Serializable  {

    void setProgressReporter(ProgressReporter reporter);

    ProgressReporter getProgressReporter();

    void append(EntityFindConstraints constraints);

    void setExpression(Expression expression);

    Expression getExpression();

    void andExpression(Expression expression);

    void orExpression(Expression expression);

    void setOrderByFields(String[] orderByFieldNames);

    EntityCollectionSorting getSorting();

    /**
     * Declared without a checked exception and with a narrowed return type, so callers need no
     * cast or CloneNotSupportedException handling.
     */
    EntityFindConstraints clone();

    AndOp and(Expression a, Expression b);

    OrOp or(Expression a, Expression b);

    /**
     * eq, neq, in and nin take a NoahContext and may throw NoahException, while the range and like
     * builders take only a field name and values.
     */
    EqualsOp eq(NoahContext ctx, String fieldName, Object value) throws NoahException;

    NotEqualsOp neq(NoahContext ctx, String fieldName, Object value)
            throws NoahException;

    /**
     * One in/nin overload takes an EntityFindSet with a list name and returns the specific op
     * type; the other takes an array of values and declares only Expression.
     */
    InOp in(NoahContext cxt, String fieldName, EntityFindSet findSet,
            String findSetListName) throws NoahException;

    NotInOp nin(NoahContext cxt, String fieldName, EntityFindSet findSet,
            String findSetListName) throws NoahException;

    LessThanOp lt(String fieldName, Object value);

    LessThanEqualsOp lte(String fieldName, Object value);

    GreaterThanOp gt(String fieldName, Object value);

    GreaterThanEqualsOp gte(String fieldName, Object value);

    BetweenOp between(String fieldName, Object a, Object b);

    LikeOp like(String fieldName, String expression);

    Expression in(NoahContext cxt, String fieldName, Object[] values) throws NoahException;

    Expression nin(NoahContext cxt, String fieldName, Object[] values) throws NoahException;
}
