/*
 * Replacement, written for this project, of com.l2fprod.common.propertysheet.Property: one row of a property
 * sheet, holding a value that is read from and written to a bean.
 */
package com.l2fprod.common.propertysheet;

public interface Property {
	String getName();

	String getDisplayName();

	String getShortDescription();

	String getCategory();

	Class<?> getType();

	boolean isEditable();

	Object getValue();

	void setValue(Object value);

	void readFromObject(Object bean);

	/** Writes the value through the bean's setter; a failure is a RuntimeException caused by the setter's exception. */
	void writeToObject(Object bean);
}
