package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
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
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;

/**
 * Self-modifying search constraints.
 * Typically entities look like this: (f1=x and f2=y) or (f2=x and f3=z) or ...
 * Appending constraints can be performed with "and|orExpression" method.
 */
public class JdbcEntityFindConstraints implements EntityFindConstraints
{
	/**
	 * Holds one filter expression tree plus sorting, result limit and progress reporter;
	 * expressions only grow through andExpression and orExpression.
	 */
	private static final long serialVersionUID = -4123955436523416974L;

	Expression expr;
	EntityCollectionSorting sorting;
	int maxReturnedEntries = 0;
	ProgressReporter progressReporter;

	/** Get nax number entries returned by this filter */
	public int getMaxReturnedEntries()
	{
		return maxReturnedEntries;
	}

	/** Set max number entries returned */
	public void setMaxReturnedEntries(int maxReturnedEntries)
	{
		this.maxReturnedEntries = maxReturnedEntries;
	}

	/** CLones this object */
	public EntityFindConstraints clone()
	{
		// Object.clone copies fields shallowly, so the copy shares the same expression tree and
		// sorting object as the original.
		try
		{
			return (EntityFindConstraints) super.clone();
		}
		catch (Exception e)
		{
			throw new InternalError("OperaEntityFindConstraints.clone()");
		}
	}

	/**
	 * Appends constraints
	 */
	public void append(EntityFindConstraints constraints)
	{
		// A null expression in the other constraints is ignored and leaves this filter unchanged.
		if (constraints.getExpression() != null)
			andExpression(constraints.getExpression());
		// The other's order-by fields go after the existing ones, so the existing sort keys keep
		// priority.
		OrderByField []fields = constraints.getSorting().getOrderByFields();
		EntityCollectionSorting sorting = getSorting();
		for (OrderByField field: fields)
			sorting.addOrderByField(field);
	}

	/**
	 * Set filter expression
	 */
	public void setExpression(Expression expr)
	{
		this.expr = expr;
	}

	/**
	 * Getout filter expression
	 */
	public Expression getExpression()
	{
		return expr;
	}

	/**
	 * "And" passed expression to existing one
	 */
	public void andExpression(Expression expr)
	{
		// A null argument is a no-op. The first expression becomes the root as is; each later one
		// wraps the current root as its left side. For example, andExpression(a),
		// andExpression(b), then orExpression(c) gives or(and(a, b), c).
		if (expr == null)
			return;
		if (this.expr != null)
			this.expr = and(this.expr, expr);
		else
			this.expr = expr;
	}

	/**
	 * "Or" passed expression to existing one
	 */
	public void orExpression(Expression expr)
	{
		if (expr == null)
			return;
		if (this.expr != null)
			this.expr = or(this.expr, expr);
		else
			this.expr = expr;
	}

	/**
	 * Set subsequent sorting fields name.
	 */
	public void setOrderByFields(String[] fields)
	{
		getSorting().setOrderByFields(fields);
	}

	/**
	 * Get list of sorting fields
	 */
	public EntityCollectionSorting getSorting()
	{
		// Created on first use, so callers never receive null.
		if (sorting == null)
			sorting = new EntityCollectionSorting();
		return sorting;
	}

	/**
	 * Create "and" expression
	 */
	public AndOp and(Expression left, Expression right)
	{
		return new JdbcAnd(left, right);
	}

	/**
	 * Create "or" expression
	 */
	public OrOp or(Expression left, Expression right)
	{
		return new JdbcOr(left, right);
	}

	/**
	 * Create "equal" expression 
	 */
	public EqualsOp eq(NoahContext context, String fieldName, Object value)
		throws NoahException
	{
		return new JdbcEquals(fieldName, value);
	}

	/**
	 * Create "not equal" expression 
	 */
	public NotEqualsOp neq(NoahContext context, String fieldName, Object value)
		throws NoahException
	{
		return new JdbcNotEquals(fieldName, value);
	}

	/**
	 * Create "in" expression from EntityFindSet
	 */
	public InOp in(
		NoahContext context,
		String fieldName,
		EntityFindSet fs,
		String targetFieldName)
		throws NoahException
	{
		return new JdbcIn(fieldName, fs, targetFieldName);
	}

	/**
	 * Create "not in" expression from EntityFindSet
	 */
	public NotInOp nin(
		NoahContext context,
		String fieldName,
		EntityFindSet fs,
		String targetFieldName)
		throws NoahException
	{
		return new JdbcNotIn(fieldName, fs, targetFieldName);
	}

	/**
	 * Create "less than" expression 
	 */
	public LessThanOp lt(String fieldName, Object value)
	{
		return new JdbcLessThan(fieldName, value);
	}

	/**
	 * Create "less than or equals" expression 
	 */
	public LessThanEqualsOp lte(String fieldName, Object value)
	{
		return new JdbcLessThanEquals(fieldName, value);
	}

	/**
	 * Create "greater than" expression 
	 */
	public GreaterThanOp gt(String fieldName, Object value)
	{
		return new JdbcGreaterThan(fieldName, value);
	}

	/**
	 * Create "greater than or equals" expression 
	 */
	public GreaterThanEqualsOp gte(String fieldName, Object value)
	{
		return new JdbcGreaterThanEquals(fieldName, value);
	}

	/**
	 * Create "between" expression 
	 */
	public BetweenOp between(String fieldName, Object valueFrom, Object valueTo)
	{
		return new JdbcBetween(fieldName, valueFrom, valueTo);
	}

	/**
	 * Create "LIKE" expression
	 */
	public LikeOp like(String fieldName, String pattern)
	{
		return new JdbcLike(fieldName, pattern);
	}

	/**
	 * Create "in" expression from array
	 */
	public Expression in(NoahContext context, String fieldName, Object[] values)
		throws NoahException
	{
		// Length 1 gives a single equals and 2 to 4 give a chain of ORed equals. Length 0, or 5
		// and more, gives a JdbcIn, which renders an empty array as a false predicate.
		int length = values.length;
		if (length == 1)
		{
			return eq(context, fieldName, values[0]);
		}
		else if (length > 0 && length < 5)
		{
			return buildIn(context, fieldName, values, 0);
		}
		else
		{
			return new JdbcIn(context, fieldName, values);
		}
	}

	/**
	 * Construct "IN" expression by "or"-ing elements of array.
	 */
	protected Expression buildIn(
		NoahContext context,
		String fieldName,
		Object[] values,
		int pos)
		throws NoahException
	{
		// Builds a right-nested chain: [a, b, c] becomes or(eq a, or(eq b, eq c)). pos must be a
		// valid index, because the last branch reads values[pos].
		if (pos + 1 < values.length)
		{
			return or(
				eq(context, fieldName, values[pos]),
				buildIn(context, fieldName, values, pos + 1));
		}
		else
		{
			return eq(context, fieldName, values[pos]);
		}
	}

	/**
	 * Create "not in" expression from array
	 */
	public Expression nin(NoahContext context, String fieldName, Object[] values)
		throws NoahException
	{
		// No values gives null, meaning no constraint; one value gives a single not-equals;
		// otherwise each value is ANDed as a separate not-equals.
		if (values.length == 0)
		{
			return null;
		}
		if (values.length == 1)
		{
			return neq(context, fieldName, values[0]);
		}
		else
		{
			return buildNin(context, fieldName, values, 0);
		}
	}

	/**
	 * Construct "NOT IN" expression by "and"-ing elements of array.
	 */
	protected Expression buildNin(
		NoahContext context,
		String fieldName,
		Object[] values,
		int pos)
		throws NoahException
	{
		// Mirrors buildIn with and/neq: [a, b] becomes and(neq a, neq b). pos must be a valid
		// index of values.
		if (pos + 1 < values.length)
		{
			return and(
				neq(context, fieldName, values[pos]),
				buildNin(context, fieldName, values, pos + 1));
		}
		else
		{
			return neq(context, fieldName, values[pos]);
		}
	}

	/** 
	 * Translate to WHERE clause.
	 */
	public WhereClause getWhereClause(NoahContext context, JdbcEntityCollection collection)
		throws NoahException
	{
		// Returns null when no expression is set; callers must treat null as no filter.
		WhereClause wh = null;
		if (expr != null)
		{
			wh = new WhereClause();
			// The root must be a JdbcExpression, as the factory methods of this class produce.
			JdbcExpression jdbcExpression = (JdbcExpression) expr;
			jdbcExpression.appendWhereClause(context, collection, wh);
		}

		return wh;
	}

	public String toString()
	{
		return "Constraint: " + expr;
	}

	/** Get progress reporter */
	public ProgressReporter getProgressReporter()
	{
		return progressReporter;
	}

	/** Set progress reporter */
	public void setProgressReporter(ProgressReporter progressReporter)
	{
		this.progressReporter = progressReporter;
	}
}
