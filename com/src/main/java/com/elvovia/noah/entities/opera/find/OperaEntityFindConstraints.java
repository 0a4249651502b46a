/*
 * Builds and runs Opera find constraints: factory methods create Opera expression nodes,
 * andExpression and orExpression graft them into one tree held in expr, and execute evaluates that
 * tree into a UIDVector. Sorting is kept alongside and created on first use. Entity values given
 * to eq, neq and the list forms of in and nin are turned into EntityRef objects first. The other
 * comparison factories pass their values through unchanged.
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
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
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * An Opera implementation of EntityFindConstraints
 *
 * @see EntityFindConstraints
 */
public class OperaEntityFindConstraints implements EntityFindConstraints
{
    private static final long serialVersionUID = -3990319769007036575L;

    /**
     * Root of the constraint tree; null means no constraint has been added yet.
     */
    Expression expr;
    
    /**
     * Created lazily by getSorting(), so code inside this class should read it through that method
     * rather than the field.
     */
    EntityCollectionSorting sorting;
    
    /**
     * Only stored and returned here; nothing in this class reports progress through it.
     */
    ProgressReporter progressReporter;

    public OperaEntityFindConstraints()
    {
    }

    public EntityFindConstraints clone()
    {
        try {
            // super.clone() copies fields shallowly, so the clone shares expr and progressReporter
            // with this object. Only sorting is cloned so that changing the clone's order does not
            // change the original's. Any failure becomes an InternalError.
            EntityFindConstraints clone = (EntityFindConstraints) super.clone();
            ((OperaEntityFindConstraints)clone).sorting =
                (sorting != null ? sorting.clone() : null);
            return clone;
        } catch (Exception exc) {
            throw new InternalError("OperaEntityFindConstraints.clone()");
        }
    }

    /**
     * Merges another constraint set into this one: its expression is ANDed onto the current tree,
     * and its sorting is appended to this one's.
     */
    public void append(EntityFindConstraints c)
    {
        if (c.getExpression() != null) {
            andExpression(c.getExpression());
        }
        getSorting().append(c.getSorting());
    }

    public void setExpression(Expression e)
    {
        expr = e;
    }

    public Expression getExpression()
    {
        return expr;
    }

    /**
     * A null expression is ignored. The first expression becomes the root, and each later one
     * wraps the existing tree as the left child, so andExpression(a), (b), (c) yields and(and(a,
     * b), c).
     */
    public void andExpression(Expression e)
    {
        if ( e == null )
            return;

        if ( expr != null )
            expr = and(expr, e);
        else
            expr = e;
    }

    /**
     * Same grafting as andExpression but with OR: or(or(a, b), c) after three calls.
     */
    public void orExpression(Expression e)
    {
        if ( e == null )
            return;

        if ( expr != null )
            expr = or(expr, e);
        else
            expr = e;
    }
    
    public void setOrderByFields(String[] fields)
    {
        getSorting().setOrderByFields(fields);
    }

    public EntityCollectionSorting getSorting() {
        if (sorting == null) {
            sorting = new EntityCollectionSorting();
        }
        return sorting;
    }
    
    /**
     * Entities become EntityRef values so that comparisons use a reference. Any other object is
     * returned unchanged. If building the reference throws, the exception is swallowed and the
     * original Entity is returned.
     */
    protected Object entityToRef(NoahContext ctx, Object o)
    {
        if ( o instanceof Entity )
        {
            try {
                return new EntityRef(ctx, (Entity)o);
            }
            catch ( Exception exc )
            {
            }
        }
        return o;
    }

    public AndOp and(Expression left, Expression right)
    {
        return new OperaAnd(left, right);
    }

    public OrOp or(Expression left, Expression right)
    {
        return new OperaOr(left, right);
    }

    public EqualsOp eq(NoahContext ctx, String field_name, Object value)
        throws NoahException
    {
        return new com.elvovia.noah.entities.opera.find.OperaEquals(field_name, entityToRef(ctx, value));
    }

    public NotEqualsOp neq(NoahContext ctx, String field_name, Object value)
        throws NoahException
    {
        return new OperaNotEquals(field_name, entityToRef(ctx, value));
    }

    /**
     * The set-based form takes the values as given, with no EntityRef conversion, and ignores ctx.
     */
    public InOp in(NoahContext ctx, String field_name, EntityFindSet set, String set_uid_field_name)
        throws NoahException
    {
        return new OperaIn(field_name, set, set_uid_field_name);
    }

    public NotInOp nin(NoahContext ctx, String field_name, EntityFindSet set, String set_uid_field_name)
        throws NoahException
    {
        return new OperaNotIn(field_name, set, set_uid_field_name);
    }

    /**
     * The comparison factories from here down store their values as given, with no
     * entity-to-reference conversion.
     */
    public LessThanOp lt(String field_name, Object value)
    {
        return new OperaLessThan(field_name, value);
    }

    public LessThanEqualsOp lte(String field_name, Object value)
    {
        return new OperaLessThanEquals(field_name, value);
    }

    public GreaterThanOp gt(String field_name, Object value)
    {
        return new OperaGreaterThan(field_name, value);
    }

    public GreaterThanEqualsOp gte(String field_name, Object value)
    {
        return new OperaGreaterThanEquals(field_name, value);
    }

    public BetweenOp between(String field_name, Object f, Object t)
    {
        return new OperaBetween(field_name, f, t);
    }

    public LikeOp like(String field_name, String pat)
    {
        return new OperaLike(field_name, pat);
    }

    /**
     * Expands a value list into equality tests: an empty list returns null, which andExpression
     * and orExpression then ignore. One value gives a single eq, and longer lists go to buildIn.
     */
    public Expression in(NoahContext ctx, String field_name, Object[] list)
        throws NoahException
    {
        int len = list.length;
        if ( len == 0 )
            return null;
        else if ( len == 1 )
            return eq(ctx, field_name, entityToRef(ctx, list[0]));
        else
            return buildIn(ctx, field_name, list, 0);
    }

    protected Expression buildIn(NoahContext ctx, String field_name, Object[] list, int index)
        throws NoahException
    {
        // Builds a right-leaning OR chain from index onward: [x, y, z] becomes or(eq x, or(eq y,
        // eq z)).
        if ( index+1 < list.length )
            return or(eq(ctx, field_name, entityToRef(ctx, list[index])),
                      buildIn(ctx, field_name, list, index+1));
        else
            return eq(ctx, field_name, entityToRef(ctx, list[index]));
    }

    /**
     * Mirror of the list form of in: an empty list gives null, one value gives neq, and more
     * values are chained by buildNin.
     */
    public Expression nin(NoahContext ctx, String field_name, Object[] list)
        throws NoahException
    {
        int len = list.length;
        if ( len == 0 )
            return null;
        else if ( len == 1 )
            return neq(ctx, field_name, entityToRef(ctx, list[0]));
        else
            return buildNin(ctx, field_name, list, 0);
    }

    protected Expression buildNin(NoahContext ctx, String field_name, Object[] list, int index)
        throws NoahException
    {
        // Right-leaning AND of inequalities, so a value passes only if it differs from every
        // entry: [x, y] becomes and(neq x, neq y).
        if ( index+1 < list.length )
            return and(neq(ctx, field_name, entityToRef(ctx, list[index])),
                       buildNin(ctx, field_name, list, index+1));
        else
            return neq(ctx, field_name, entityToRef(ctx, list[index]));
    }

    public UIDVector execute(NoahContext ctx, EntityCollection coll)
        throws NoahException
    {
        // The root must be an OperaExpression; this holds whenever the tree was built only through
        // this class's factory methods.
        if (expr != null) {
            return ((OperaExpression)expr).execute(ctx, coll);
        }
        
        // With no expression the result is null rather than an empty vector, so callers must
        // handle null separately from "no matches".
        return null;
    }

    public String toString()
    {
        return "Constraint: " +
            (expr != null ? expr.toString() : "?");
    }

    public ProgressReporter getProgressReporter() {
        return progressReporter;
    }

    public void setProgressReporter(ProgressReporter progressReporter) {
        this.progressReporter = progressReporter;
    }
    
}
