/*
 * Matches entities that satisfy at least one of two subexpressions by running both against the
 * collection and merging their UID results. Descriptions nest in parentheses, so chained ORs read
 * like (a < 5 or (b ~ x or c <> 2)).
 */
package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.OrOp;

/**
 * <p>
 * Query expression that matches entities with at least one of the specified
 * subexpressions matching the entity.
 * </p>
 *
 */
public class OperaOr extends OrOp implements OperaExpression
{
	private static final long serialVersionUID = 384738198153261581L;

	public OperaOr(Expression left, Expression right)
	{
		super(left, right);
	}

	/**
	 * Both sides must implement OperaExpression, because each is cast before it runs. The left
	 * side runs first, then the right side.
	 */
	public final UIDVector execute(NoahContext context, EntityCollection coll)
		throws NoahException
	{
		// Executes each subexpression and returns the union of
		// matching values.
		UIDVector leftResults = ((OperaExpression) left)
			.execute(context, coll);
		UIDVector rightResults = ((OperaExpression) right).execute(context,
			coll);
		// UIDs matched by both sides come from the union of the two results.
		return leftResults.union(rightResults);
	}

	public String getDescription(EntityFieldSpecSource source)
	{
		StringDictionary dict = StringDictionary.getInstance();
		// The word joining the two parts is read from the string dictionary under
		// Opera.find.or.label, so it follows the dictionary's text.
		String OR_LABEL = dict.getString("Opera.find.or.label");
		return "(" + left.getDescription(source) + " " + OR_LABEL + " "
			+ right.getDescription(source) + ")";
	}

	public String toString()
	{
		// Uses the literal word or, unlike getDescription, which uses the dictionary label.
		return "(" + left.toString() + " or " + right.toString() + ")";
	}
}
