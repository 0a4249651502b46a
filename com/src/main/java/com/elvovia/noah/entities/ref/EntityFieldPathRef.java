/*
 * Resolves a dotted field path such as "owner.address.city" against an entity class and reads or
 * writes the last field by walking the chain. At construction the path is split into names, then
 * one getter per level is found on each level's class, the next level's class being the return
 * type of the previous getter; setters are found the same way. At run time every operation first
 * follows the getters of all levels but the last to reach the target entity, then works on the
 * last level's getter, setter or check method, with a missing intermediate entity giving null,
 * true, false or an exception depending on the operation.
 */
package com.elvovia.noah.entities.ref;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityFields;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EntityFieldPathRef extends EntityFieldRef {

	private static final long serialVersionUID = -3857169149629422567L;

	/**
	 * Number of path levels and their names in order; depth always equals fieldNames.length.
	 */
	int depth;
	String[] fieldNames;

	/**
	 * Index i of getters and setters belongs to level i; the 'can get', 'is required' and 'can
	 * set' methods are found for the last level only, and all are looked up in the constructor.
	 */
	transient Method[] getters;
	transient Method canGetter;
	transient Method isRequiredMethod;
	transient Method[] setters;
	transient Method canSetter;

	/**
	 * Constructor.
	 */
	public EntityFieldPathRef(Class entityClass, String fieldName)
			throws NoahException {
		this(entityClass, fieldName, null);
	}

	/**
	 * Constructor for aggregates.
	 */
	public EntityFieldPathRef(Class entityClass, String fieldName,
			String fieldSuffix) throws NoahException {
		super(entityClass, fieldName, fieldSuffix);
		initializeFieldNames(fieldName);
		initializeGetters();
		initializeSetters();
	}

	/**
	 * Get field names.
	 */
	public String[] getFieldNames() {
		// A copy, so callers cannot change the path this reference walks.
		return fieldNames.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public Class getType() {
		// Type of the final field, e.g. the return type of getCity for "owner.address.city".
		return getters[depth - 1].getReturnType();
	}

	/**
	 * Builds one reference per path prefix: for "owner.address.city" it asks EntityFields for
	 * "owner", "owner.address" and "owner.address.city".
	 */
	public EntityFieldRef[] getComponents() throws NoahException {
		EntityFieldRef[] components = new EntityFieldRef[depth];
		String fieldName = "";
		for (int i = 0; i < depth; i++) {
			fieldName += fieldNames[i];
			components[i] = EntityFields.getField(entityClass, fieldName);
			fieldName += PATH_SEPARATOR;
		}
		return components;
	}

	/**
	 * Follows the first depth - 1 getters, so a depth of 1 returns the given entity itself; each
	 * intermediate value must be an Entity, and a null link stops the walk and returns null.
	 */
	protected Entity getTargetEntity(NoahContext instance, Entity entity)
			throws NoahException {
		int genealogyLevel = depth - 1;
		for (int i = 0; i < genealogyLevel; i++) {
			entity = (Entity) getFieldValue(instance, entity, getters[i]);
			if (entity == null) {
				break;
			}
		}
		return entity;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(NoahContext instance, Entity entity)
			throws NoahException {
		// This walks the path once more before getValue walks it again for the read.
		if (!canGetValue(instance, entity)) {
			return null;
		}
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			return getFieldValue(instance, targetEntity, getters[depth - 1]);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValue(NoahContext instance, Entity entity,
			Object fieldIndex) throws NoahException {
		// The final getter is called with the context and the index, unlike the plain getValue.
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			if (canGetFieldValue(instance, targetEntity, canGetter)) {
				return getFieldValue(instance, targetEntity, fieldIndex,
						getters[depth - 1]);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public MeasureUnit getUnit(NoahContext instance, Entity entity)
			throws NoahException {
		// Paths resolve no unit method, so no unit is reported.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canGetValue(NoahContext instance, Entity entity)
			throws NoahException {
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			return canGetFieldValue(instance, targetEntity, canGetter);
		} else {
			// A broken chain counts as readable; getValue then returns null.
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRequired(NoahContext instance, Entity entity)
			throws NoahException {
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			return isRequired(instance, targetEntity, isRequiredMethod);
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValue(NoahContext instance, Entity entity, Object value)
			throws NoahException {
		checkMutable();
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			// Only the last setter is called; the setters of the earlier levels are resolved but
			// not used here.
			setFieldValue(instance, targetEntity, setters[depth - 1], value);
		} else {
			throw new NoahException("setting on null entity");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canSetValue(NoahContext instance, Entity entity)
			throws NoahException {
		if (!isMutable()) {
			return false;
		}
		Entity targetEntity = getTargetEntity(instance, entity);
		if (targetEntity != null) {
			return canSetFieldValue(instance, targetEntity, canSetter);
		} else {
			return false;
		}
	}

	/**
	 * Initialize field names.
	 */
	protected void initializeFieldNames(String fieldPath) {
		if (fieldPath.indexOf(PATH_SEPARATOR) < 0) {
			depth = 1;
			fieldNames = new String[] { fieldPath };
		} else {
			ArrayList fieldsList = new ArrayList(10);
			// StringTokenizer drops empty tokens, so "a..b" gives a depth of 2, not 3.
			StringTokenizer st = new StringTokenizer(fieldPath, PATH_SEPARATOR);
			while (st.hasMoreTokens()) {
				String field = st.nextToken();
				fieldsList.add(field);
			}
			depth = fieldsList.size();
			fieldNames = new String[depth];
			for (int i = 0; i < depth; i++) {
				fieldNames[i] = (String) fieldsList.get(i);
			}
		}
	}

	protected void initializeGetters() throws NoahException {
		getters = new Method[depth];
		Class entityClass = this.entityClass;
		for (int i = 0; i < depth; i++) {
			getters[i] = getFieldGetMethod(entityClass, fieldNames[i]);
			if (i == depth - 1) {
				canGetter = getCanGetFieldMethod(entityClass, fieldNames[i]);
				isRequiredMethod = getIsRequiredMethod(entityClass,
						fieldNames[i]); 
			}
			// The next level is looked up on the declared return type of this getter, not on the
			// runtime class of the value.
			entityClass = getters[i].getReturnType();
		}
	}

	protected void initializeSetters() throws NoahException {
		setters = new Method[depth];
		Class entityClass = this.entityClass;
		for (int i = 0; i < depth; i++) {
			// Each lookup also resets the inherited mutable flag, so after this loop it reflects
			// the last setter looked up.
			setters[i] = getFieldSetMethod(entityClass, fieldNames[i],
					getters[i].getReturnType());
			// A level without a setter stops the loop, leaving mutable false and canSetter null,
			// so canSetValue returns false and setValue throws from checkMutable.
			if (setters[i] == null) {
				canSetter = null;
				break;
			} else if (i == depth - 1) {
				canSetter = getCanSetFieldMethod(entityClass, fieldNames[i]);
			}
			entityClass = getters[i].getReturnType();
		}
	}
}
