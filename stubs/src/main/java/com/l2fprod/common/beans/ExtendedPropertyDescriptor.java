/*
 * Replacement, written for this project, of com.l2fprod.common.beans.ExtendedPropertyDescriptor: a bean property
 * with the category it is shown under in a property sheet.
 */
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class ExtendedPropertyDescriptor extends PropertyDescriptor {
	private String category;

	public ExtendedPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
		super(name, beanClass);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
