// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.filter;

import com.solterio.util.expression.LogicalExpression;

/** Accepts the objects for which the expression is true. */
public class ExpressionFilter implements Filter {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final LogicalExpression expression;

	public ExpressionFilter(String name, LogicalExpression expression) {
		this.name = name;
		this.expression = expression;
	}

	public boolean accept(Object o) { return expression.evaluate(o); }
	public String getName() { return name; }
}
