/*
 * Replacement, written for this project, of com.l2fprod.common.beans.BaseBeanInfo: bean info listing the
 * properties added to it.
 */
package com.l2fprod.common.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

public class BaseBeanInfo extends SimpleBeanInfo {
	private final Class<?> beanClass;
	private final List<PropertyDescriptor> properties = new ArrayList<>();

	public BaseBeanInfo(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	/** Adds the read/write property of that name of the bean class. */
	public ExtendedPropertyDescriptor addProperty(String name) {
		try {
			ExtendedPropertyDescriptor descriptor = new ExtendedPropertyDescriptor(name, beanClass);
			properties.add(descriptor);
			return descriptor;
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		return properties.toArray(new PropertyDescriptor[0]);
	}
}
