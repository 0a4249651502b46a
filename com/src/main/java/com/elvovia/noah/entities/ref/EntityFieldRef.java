package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.Entity;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Base for reflective field access by naming convention: getX or isX, setX, canGetX, canSetX,
 * isXRequired and getXUnit, each optionally taking NoahContext first. Only the class name, field
 * name, suffix and mutable flag are serialized.
 */
public abstract class EntityFieldRef implements Serializable {

	private static final long serialVersionUID = 8087325279793998461L;

	public static final String PATH_SEPARATOR = ".";

	// fields
	String entityClassName;

	/**
	 * Restored from entityClassName by getEntityClass after deserialization.
	 */
	transient Class<?> entityClass;

	String fieldName;
	boolean mutable;
	/**
	 * Appended to fieldName by getFullFieldName; for example "amount" with suffix "Total" gives
	 * "amountTotal".
	 */
	String aggregateSuffix;

	transient String fullFieldName;

	/**
	 * Constructor.
	 */
	public EntityFieldRef(Class<?> entityClass, String fieldName)
			throws NoahException {
		this(entityClass, fieldName, null);
	}

	/**
	 * Constructor for aggregate fields.
	 */
	public EntityFieldRef(Class<?> entityClass, String fieldName,
			String aggregateSuffix) throws NoahException {
		this.entityClassName = entityClass.getName();
		this.entityClass = entityClass;
		this.fieldName = fieldName;
		// Starts true; each later getFieldSetMethod call overwrites it.
		this.mutable = true;
		this.aggregateSuffix = aggregateSuffix;
	}

	/**
	 * Get name of field.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Get full name of field with aggregate suffix.
	 */
	public String getFullFieldName() {
		if (fullFieldName == null) {
			if (aggregateSuffix == null) {
				fullFieldName = fieldName;
			} else {
				fullFieldName = fieldName + aggregateSuffix;
			}
		}
		return fullFieldName;
	}

	/**
	 * Is field mutable.
	 */
	public boolean isMutable() {
		return mutable;
	}

	/**
	 * Check if field is mutable and throw exception if not.
	 */
	protected void checkMutable() throws NoahException {
		if (!mutable) {
			throw new NoahException("immutable " + entityClassName + "."
					+ fieldName);
		}
	}

	/**
	 * Get field java type.
	 */
	public abstract Class<?> getType();

	/**
	 * Get field value.
	 */
	public abstract Object getValue(NoahContext instance, Entity entity)
			throws NoahException;

	/**
	 * Get indexed field value.
	 */
	public abstract Object getValue(NoahContext instance, Entity entity,
			Object fieldIndex) throws NoahException;

	/**
	 * Get field default unit.
	 */
	public abstract MeasureUnit getUnit(NoahContext instance, Entity entity)
			throws NoahException;

	/**
	 * Test if field may be read.
	 */
	public abstract boolean canGetValue(NoahContext instance, Entity entity)
			throws NoahException;

	/**
	 * Set field value.
	 */
	public abstract void setValue(NoahContext instance, Entity entity,
			Object value) throws NoahException;

	/**
	 * Test if field value may be changed.
	 */
	public abstract boolean canSetValue(NoahContext instance, Entity entity)
			throws NoahException;
	
	public abstract boolean isRequired(NoahContext instance, Entity entity)
			throws NoahException;

	/**
	 * Get value from java method with passed field index.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            entity instance
	 * @param fieldIndex
	 *            field index
	 * @param getMethod
	 *            getter method
	 * 
	 * @return value
	 * @throws NoahException
	 */
	protected Object getFieldValue(final NoahContext context,
			final Entity source, final Object fieldIndex, final Method getMethod)
			throws NoahException {
		Object value = null;
		try {
			// Indexed getters take (NoahContext, Object). If handleException returns instead of
			// throwing, null is returned.
			value = getMethod.invoke(source, context, fieldIndex);
		} catch (Exception e) {
			context.handleException(e);
		}
		return value;
	}

	/**
	 * Get value from java method with passed field possible parameter types.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            source instance
	 * @param getMethod
	 *            getter method
	 * 
	 * @return field value
	 * @throws NoahException
	 */
	protected Object getFieldValue(final NoahContext context,
			final Entity source, final Method getMethod) throws NoahException {
		Object value = null;
		try {
			if (getMethod != null) {
				// Only getters with no arguments or with a single NoahContext are invoked. Any
				// other shape, such as an indexed getter, yields null.
				final Class[] types = getMethod.getParameterTypes();
				if (types.length == 0) {
					value = getMethod.invoke(source, (Object[]) null);
				} else if (types.length == 1
						&& types[0].equals(NoahContext.class)) {
					value = getMethod.invoke(source, context);
				}
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return value;
	}

	/**
	 * Get field unit.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            instance
	 * @param unitMethod
	 *            unit method
	 * 
	 * @return field's measure unit
	 * @throws NoahException
	 */
	protected MeasureUnit getFieldUnit(final NoahContext context,
			final Entity source, final Method unitMethod) throws NoahException {
		if (unitMethod == null) {
			return null;
		}

		MeasureUnit defaultUnit = null;
		try {
			final Class[] types = unitMethod.getParameterTypes();
			if (types.length == 0) {
				defaultUnit = (MeasureUnit) unitMethod.invoke(source,
						(Object[]) null);
			} else if (types[0].equals(NoahContext.class)) {
				defaultUnit = (MeasureUnit) unitMethod.invoke(source, context);
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return defaultUnit;
	}

	/**
	 * Set field value with passed java method.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            source instance
	 * @param setMethod
	 *            setter method
	 * @param value
	 *            value
	 * @throws NoahException
	 */
	protected void setFieldValue(final NoahContext context,
			final Entity source, final Method setMethod, final Object value)
			throws NoahException {
		try {
			Object val = value;
			if (val == null) {
				// invoke cannot unbox null into a primitive parameter, so null becomes zero or
				// false for int, long, double, float and boolean. Other primitive types still
				// receive null.
				final Class type = getType();
				if (type.isPrimitive()) {
					if (type == int.class) {
						val = new Integer(0);
					} else if (type == long.class) {
						val = new Long(0);
					} else if (type == double.class) {
						val = new Double(0);
					} else if (type == float.class) {
						val = new Float(0);
					} else if (type == boolean.class) {
						val = new Boolean(false);
					}
				}
			}
			// The setter shape is decided by its first parameter: (NoahContext, value) or (value).
			if (setMethod.getParameterTypes()[0].equals(NoahContext.class)) {
				setMethod.invoke(source, context, val);
			} else {
				setMethod.invoke(source, val);
			}
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	/**
	 * Test if field can be set.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            instance
	 * @param canMethod
	 *            'can set' method
	 * 
	 * @return flag
	 * @throws NoahException
	 */
	protected boolean canSetFieldValue(final NoahContext context,
			final Entity source, final Method canMethod) throws NoahException {
		if (canMethod == null) {
			// A field without a 'can set' method is settable.
			return true;
		}

		// If the call fails and handleException returns, the default true stands.
		boolean canSetValue = true;

		try {
			final Class[] types = canMethod.getParameterTypes();
			if (types.length == 0) {
				canSetValue = ((Boolean) canMethod.invoke(source,
						(Object[]) null)).booleanValue();
			} else if (types[0].equals(NoahContext.class)) {
				canSetValue = ((Boolean) canMethod.invoke(source, context))
						.booleanValue();
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return canSetValue;
	}

	/**
	 * Test if field can be read.
	 * 
	 * @param context
	 *            noah context
	 * @param source
	 *            source instance
	 * @param canMethod 
	 * 			 'can get' method
	 * 
	 * @return flag
	 * @throws NoahException
	 */
	protected boolean canGetFieldValue(final NoahContext context,
			final Entity source, final Method canMethod) throws NoahException {
		if (canMethod == null) {
			// A field without a 'can get' method is readable.
			return true;
		}

		boolean canGetValue = true;
		try {
			final Class[] types = canMethod.getParameterTypes();
			if (types.length == 0) {
				canGetValue = ((Boolean) canMethod.invoke(source, (Object[]) null)).booleanValue();
			} else if (types[0].equals(NoahContext.class)) {
				canGetValue = ((Boolean) canMethod.invoke(source, context)).booleanValue();
			}
		} catch (Exception e) {
			context.handleException(e);
		}

		return canGetValue;
	}
	
	protected boolean isRequired(
			final NoahContext context, final Entity source, 
			final Method isRequiredMethod) throws NoahException {
		if (isRequiredMethod == null) {
			// A field without an is...Required method is not required, including when its call
			// fails and handleException returns.
			return false;
		}
		boolean isRequired = false;
		try {
			final Class[] types = isRequiredMethod.getParameterTypes();
			if (types.length == 0) {
				isRequired = ((Boolean) isRequiredMethod.invoke(source, (Object[]) null)).booleanValue();
			} else if (types[0].equals(NoahContext.class)) {
				isRequired = ((Boolean) isRequiredMethod.invoke(source, context)).booleanValue();
			}
		} catch (Exception e) {
			context.handleException(e);
		}
		return isRequired;
	}

	/**
	 * Get soft get field method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * @return get field method
	 * @throws NoahException
	 */
	protected Method getFieldGetMethod(Class<?> clazz, String fieldName)
			throws NoahException {
		Method method = null;
		// Lookup order is getX(), getX(NoahContext), getX(NoahContext, Object), then the same
		// three with isX, and the first match wins. For example "name" gives getName. fieldName
		// must be non-empty, or charAt(0) throws.
		String methodName = "get" + Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1);
		try {
			method = clazz.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName, new Class[] {
						NoahContext.class, Object.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		if (method == null) {
			methodName = "is"
					+ Character.toUpperCase(fieldName.charAt(0))
					+ fieldName.substring(1);
			try {
				method = clazz.getMethod(methodName, (Class[]) null);
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName, new Class[] {
						NoahContext.class, Object.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		if (method == null) {
			// The getter is the only mandatory accessor; all other lookups return null when
			// absent.
			throw new NoahException("missing field: " + clazz.getName()
					+ "." + fieldName);
		} else {
			// Lets public methods declared in non-public classes be invoked.
			method.setAccessible(true);
		}

		return method;
	}

	/**
	 * Get hard get field unit method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * 
	 * @return Method or null
	 */
	protected Method getFieldUnitMethod(Class<?> clazz, String fieldName) {
		Method method = null;
		String methodName = "get"
				+ Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1) + "Unit";
		try {
			method = clazz.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}
		return method;
	}

	/**
	 * Get soft can get field method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * 
	 * @return Method or null
	 */
	protected Method getCanGetFieldMethod(Class<?> clazz, String fieldName) {
		Method method = null;
		String methodName = "canGet"
				+ Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1);
		try {
			method = clazz.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		return method;
	}
	
	/**
	 * Get soft is required field method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * 
	 * @return method or null
	 */
	protected Method getIsRequiredMethod(Class<?> clazz, String fieldName) {
		Method method = null;
		String methodName = "is"
				+ Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1)+"Required";
		try {
			method = clazz.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		return method;
	}

	/**
	 * Get soft set field method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * @param type
	 *            field java type
	 * 
	 * @return Method or null
	 */
	protected Method getFieldSetMethod(Class<?> clazz, String fieldName,
			Class<?> type) {
		Method method = null;
		String methodName = "set" + Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1);
		try {
			// The parameter type must equal the getter's return type, since getMethod matches
			// exact parameter types only.
			method = clazz.getMethod(methodName, new Class[] { type });
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName, new Class[] {
						NoahContext.class, type });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		// Side effect: mutable reflects the most recent setter lookup.
		mutable = (method != null);
		return method;
	}

	/**
	 * Get soft 'can set' field method.
	 * 
	 * @param clazz
	 *            entity class
	 * @param fieldName
	 *            field name
	 * 
	 * @return Method or null
	 */
	protected Method getCanSetFieldMethod(Class<?> clazz, String fieldName) {
		Method method = null;
		String methodName = "canSet"
				+ Character.toUpperCase(fieldName.charAt(0))
				+ fieldName.substring(1);
		try {
			method = clazz.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException e) {
			// do nothing
		}

		if (method == null) {
			try {
				method = clazz.getMethod(methodName,
						new Class[] { NoahContext.class });
			} catch (NoSuchMethodException e) {
				// do nothing
			}
		}

		return method;
	}

	/**
	 * Get aggregate suffix.
	 */
	public String getAggregateSuffix() {
		return aggregateSuffix; 
	}

	/**
	 * Get entity class.
	 */
	public Class<?> getEntityClass() {
		if (entityClass == null && entityClassName != null) {
			try {
				// On failure entityClass stays null and null is returned.
				entityClass = Class.forName(entityClassName);
			} catch (Exception x) {
				// nop
			}
		}
		return entityClass;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return fieldName;
	}
}
