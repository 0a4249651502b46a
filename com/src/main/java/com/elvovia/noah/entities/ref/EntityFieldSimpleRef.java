/*
 * Binds one named field of an entity class to its accessor methods, found by reflection from the
 * field name: a getter, an optional unit getter, optional 'can get', 'is required' and 'can set'
 * checks, and a setter whose parameter type is the getter's return type. Each public operation
 * hands the matching method to a helper inherited from EntityFieldRef, which chooses whether to
 * pass the context from the method's parameter types.
 */
package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.Entity;

import java.lang.reflect.Method;

public class EntityFieldSimpleRef extends EntityFieldRef {

	private static final long serialVersionUID = -3565327522377798442L;

	/**
	 * All found in the constructor and marked transient, so they are not part of the serialized
	 * form.
	 */
	transient Method getter;
	transient Method unitGetter;
	transient Method canGetter;
	transient Method isRequiredMethod;
	transient Method setter;
	transient Method canSetter;
	transient Class type;

	/**
	 * Constructor.
	 */
	public EntityFieldSimpleRef(Class entityClass, String fieldName)
			throws NoahException {
		this(entityClass, fieldName, null);
	}

	/**
	 * Constructor for aggregates.
	 */
	public EntityFieldSimpleRef(Class entityClass, String fieldName,
			String fieldSuffix) throws NoahException {
		super(entityClass, fieldName, fieldSuffix);

		// For the name ".count" no methods are looked up, so every method field stays null and
		// getType reports Long.
		if (!fieldName.equals(".count")) {
			getter = getFieldGetMethod(entityClass, fieldName);
			unitGetter = getFieldUnitMethod(entityClass, fieldName);
			canGetter = getCanGetFieldMethod(entityClass, fieldName);
			isRequiredMethod = getIsRequiredMethod(entityClass, fieldName); 
			// Looking up the setter also sets mutable, to false when no matching setter exists.
			setter = getFieldSetMethod(entityClass, fieldName, getter
					.getReturnType());
			canSetter = getCanSetFieldMethod(entityClass, fieldName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Class getType() {
		// The type is worked out once and cached in the transient field.
		if (type == null) {
			if (fieldName.equals(".count")) {
				type = Long.class;
			} else {
				type = getter.getReturnType();
			}
		}
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(NoahContext instance, Entity entity)
			throws NoahException {
		// With no getter, as for ".count", the helper returns null.
		return getFieldValue(instance, entity, getter);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(NoahContext instance, Entity entity,
			Object fieldIndex) throws NoahException {
		return getFieldValue(instance, entity, fieldIndex, getter);
	}

	/**
	 * {@inheritDoc}
	 */
	public MeasureUnit getUnit(NoahContext instance, Entity entity)
			throws NoahException {
		return getFieldUnit(instance, entity, unitGetter);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canGetValue(NoahContext instance, Entity entity)
			throws NoahException {
		return canGetFieldValue(instance, entity, canGetter);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRequired(NoahContext instance, Entity entity)
			throws NoahException {
		return isRequired(instance, entity, isRequiredMethod);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValue(NoahContext instance, Entity entity, Object value)
			throws NoahException {
		checkMutable();
		// checkMutable throws first when no setter was found.
		setFieldValue(instance, entity, setter, value);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canSetValue(NoahContext instance, Entity entity)
			throws NoahException {
		if (!isMutable()) {
			return false;
		}
		return canSetFieldValue(instance, entity, canSetter);
	}
}
