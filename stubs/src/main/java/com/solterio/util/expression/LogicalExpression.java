// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.expression;

import com.solterio.calendar.category.Category;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyKey;

import java.io.Serializable;

/** Compares a property of an object with a value. The only operator is EQUALS (1). */
public class LogicalExpression implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int EQUALS = 1;
	private final Object key;
	private final Object value;

	public LogicalExpression(Object key, int operator, Object value) {
		if (operator != EQUALS)
			throw new IllegalArgumentException("Unknown operator " + operator);
		this.key = key;
		this.value = value;
	}

	/** True when the object's property (a category's property by its key) equals the value. */
	public boolean evaluate(Object o) {
		Object v = o instanceof Category && key instanceof PropertyKey ? ((Category) o).getProperty((PropertyKey) key) : null;
		return MigUtil.equals(v, value);
	}
}
