/*
 * Describes how an entity class is shown and edited as a set of named mode specs, keyed by the
 * mode constants below. The static factory builds the add mode from a grid of field specs and
 * copies it into the edit mode. checkViewMode later derives a view mode from the edit mode when
 * none was registered. The entity class is held both by name and as a transient Class, which
 * getEntityClass resolves again from the name when it is null, such as after deserialization. The
 * boolean flags are stored for callers to read.
 */
package com.elvovia.noah.client.spec.view.entity;

import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * <p>This is the generic specification for EntityView. An EntityView is responsible for showing
 * and editing data about an entity of a specific class on the local data model.</p>
 *
 * <p>The specification is created using EntityViewModeSpec objects which contain view specs for
 * view/add/edit modes.</p>
 *
 */
public class EntityViewSpec extends AbstractInfoViewSpec{
	private static final long serialVersionUID = 1389752650440721071L;

	/**
	 * Keys under which mode specs are registered with addModeSpec and looked up with getModeSpec;
	 * the factory registers the add and edit modes, and checkViewMode registers the view mode.
	 */
	public static final String ADD_ENTITY_MODE = "entityview.AddEntity";
	public static final String EDIT_ENTITY_MODE = "entityview.EditEntity";
	public static final String VIEW_ENTITY_MODE = "entityview.ViewEntity";
	public static final String CONFIRM_MODE = "entityview.Confirm";

	String entityClassName;
	/**
	 * Transient, so it is null after deserialization; entityClassName is kept so getEntityClass
	 * can rebuild it.
	 */
	transient Class entityClass;
	boolean allowsMultipleUpdates;
	boolean allowsMultipleInserts;
	boolean editAfterInsert;
	boolean refreshesParentView;
	boolean reloadEntityOnRefresh;
	private int auditableOperation;

 	/**
 	 * Same as the overload below, with a null bundle.
 	 */
 	public static EntityViewSpec createEntityViewSpec(NoahContext context, String specName, Class entityClass, String title, 
			                                          int rows, int columns, Object[] fieldArray, int[][] positionArray, DetailInfoViewSpec[] detailArray) 
			                                          throws NoahException {
		return createEntityViewSpec(context, specName, null, entityClass, title, 
				                    rows, columns, fieldArray, positionArray, detailArray);
	}	

	/**
	 * fieldArray and positionArray run in parallel. Each field is an EntityFieldSpec or an
	 * EntityFieldSpec array, and its position holds the ints passed first to setFieldAt.
	 * positionArray needs at least as many entries as fieldArray, since it is indexed without a
	 * length check. Details are added before fields, and all of them go to the add mode.
	 */
	public static EntityViewSpec createEntityViewSpec(NoahContext context, String specName, String bundle, Class entityClass, String title, 
													  int rows, int columns, Object[] fieldArray, int[][] positionArray, DetailInfoViewSpec[] detailArray) 
													  throws NoahException {
		EntityViewSpec entityViewSpec = new EntityViewSpec(specName, bundle, entityClass);

		EntityViewModeSpec addModeSpec = new EntityViewModeSpec(entityViewSpec, ADD_ENTITY_MODE, rows, columns);
		addModeSpec.setTitle(null, title, null);

		if(detailArray != null) {
			for(int i = 0; i < detailArray.length; i++) {
				addModeSpec.addDetail(detailArray[i]);			
			}			
		}

		if(fieldArray != null) {
			for(int i = 0; i < fieldArray.length; i++) {
				Object field = fieldArray[i];
				boolean isSingleField = true;
				// Any other element type fails with a ClassCastException at the casts below.
				if(field instanceof EntityFieldSpec[]){
					isSingleField = false;
				}
				
				// Two values give a row and a column, e.g. {1, 0}. Any other length uses the first
				// three values, e.g. {1, 0, 2}, so a length of zero or one throws
				// ArrayIndexOutOfBoundsException.
				if(positionArray[i].length == 2) {
					if(isSingleField) {
						addModeSpec.setFieldAt(positionArray[i][0], positionArray[i][1], 
							                   (EntityFieldSpec)field);												
					} else {
						addModeSpec.setFieldAt(positionArray[i][0], positionArray[i][1], 
											   (EntityFieldSpec[])field);												
					}
				} else {
					if(isSingleField) {
						addModeSpec.setFieldAt(positionArray[i][0], positionArray[i][1], 
											   positionArray[i][2], (EntityFieldSpec)field);												
					} else {
						addModeSpec.setFieldAt(positionArray[i][0], positionArray[i][1], 
											   positionArray[i][2], (EntityFieldSpec[])field);												
					}
				}
			}			
		}
		entityViewSpec.addModeSpec(addModeSpec);

		// The edit mode is copied only after the add mode is complete, so it starts with the same
		// title, details and fields; no view mode is created here.
		EntityViewModeSpec editModeSpec = addModeSpec.copy(EDIT_ENTITY_MODE);
		entityViewSpec.addModeSpec(editModeSpec);

		return entityViewSpec;
	}

	public EntityViewSpec(String specName, String bundle, Class entityClass) {
		super(specName, bundle);
		// A null entityClass fails here with NullPointerException. allowsMultipleUpdates and
		// reloadEntityOnRefresh stay false, and auditableOperation stays 0.
		this.entityClassName = entityClass.getName();
		this.entityClass = entityClass;
		this.allowsMultipleInserts = true;
		this.editAfterInsert = true;
		this.refreshesParentView = true;
	}

	public EntityViewSpec copy(String specName) {
		return copy(specName, false);
	}

	public EntityViewSpec copy(String specName, boolean complete) {
		return copy(specName, this.entityClass, complete);
	}

	/**
	 * The copy is built with this spec's entity class and filled by copyValuesTo, and only then is
	 * it given copyEntityClass; entityClassName keeps the value copied from this spec.
	 */
	public EntityViewSpec copy(String specName, Class copyEntityClass, boolean complete) {
		EntityViewSpec copySpec = new EntityViewSpec(specName, getIconFile(), getEntityClass());
		copyValuesTo(copySpec, complete);
		copySpec.entityClass = copyEntityClass;
		return copySpec;
	}

	/**
	 * Besides the superclass values, only the class name, the class and allowsMultipleInserts are
	 * copied; the other flags keep the copy's constructor defaults.
	 */
	protected void copyValuesTo(InfoViewSpec copySpec, boolean complete) {
		super.copyValuesTo(copySpec, complete);
		EntityViewSpec theCopySpec = (EntityViewSpec)copySpec;
		theCopySpec.entityClassName = this.entityClassName == null ? null : new String(this.entityClassName);
		theCopySpec.entityClass = this.entityClass;
		theCopySpec.allowsMultipleInserts = this.allowsMultipleInserts;
	}

	public Class getEntityClass() {
		if(entityClass == null) {
			try {
				// Any failure, including a null name, is swallowed, so the result is null and the
				// lookup is tried again on the next call.
				entityClass = Class.forName(entityClassName);
			} catch (Exception ex) {}
		}
		return entityClass;
	}

	public void checkViewMode() {
		EntityViewModeSpec editModeSpec = (EntityViewModeSpec)getModeSpec(EntityViewSpec.EDIT_ENTITY_MODE);
		EntityViewModeSpec viewModeSpec = (EntityViewModeSpec)getModeSpec(EntityViewSpec.VIEW_ENTITY_MODE);
		// Only fills in a missing view mode, so repeated calls add it at most once; without an
		// edit mode nothing is added.
		if(viewModeSpec == null && editModeSpec != null) {
			addModeSpec(editModeSpec.copy(VIEW_ENTITY_MODE));
		}
	}

	// APPLICATION FLAGS
	public boolean allowsMultipleInserts() {
		return allowsMultipleInserts;
	}

	public void setAllowsMultipleInserts(boolean b) {
		allowsMultipleInserts = b;
	}

	public boolean editAfterInsert() {
		return editAfterInsert;
	}

	public void setEditAfterInsert(boolean b) {
		editAfterInsert = b;
	}

	public boolean allowsMultipleUpdates() {
		return allowsMultipleUpdates;
	}

	public void setAllowsMultipleUpdates(boolean b) {
		allowsMultipleUpdates = b;
	}

	public boolean refreshesParentView() {
		return refreshesParentView;
	}

	public void setRefreshesParentView(boolean b) {
		refreshesParentView = b;
	}

	public boolean reloadEntityOnRefresh() {
		return reloadEntityOnRefresh;
	}

	public void setReloadEntityOnRefresh(boolean b) {
		reloadEntityOnRefresh = b;
	}

	public void setAuditableOperation(int i) {
		auditableOperation = i;
	}

	public int getAuditableOperation() {
		return auditableOperation;
	}
}
