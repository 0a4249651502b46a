package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.ref.EntityFieldRef;

/**
 * Shared helpers for job buttons on collection views, the same logic as CollectionTaskButton.
 */
public abstract class CollectionJobButton extends DefaultClientJobButton {

	/**
	 * Get the master entity, i.e. the DetailEntityCollection's master, or null 
	 * if there is no such master entity
	 */
	protected Entity getMasterEntity (NoahContext noahContext, 
			InfoView view) throws NoahException {
		Entity masterEntity = null;
		InfoSource source = null;

		InfoView parent = view.getParentView();
		if (parent != null) {
			source = parent.getInfoSource();
		}
		
		// The master is the parent view's info source, and only when that is an Entity.
		if (source != null && source instanceof Entity) {
			masterEntity = (Entity)source;
			InfoViewSpec viewSpec = view.getSpec();
			if (viewSpec instanceof DetailInfoViewSpec) {
				EntityFieldRef ref = EntityFields.
				getParentField (masterEntity.getClass(), 
						((DetailInfoViewSpec)viewSpec).getDetailFieldName());
				// For a detail spec, an entity-typed parent field named by the detail field name
				// replaces the master. Otherwise the parent's own entity stays the master.
				if (ref != null && Entity.class.isAssignableFrom(ref.getType())) {
					masterEntity = (Entity)ref.getValue(noahContext, masterEntity);
				}
			}
		}
		
		return masterEntity;
	}
	
	/**
	 * Does nothing unless the spec is a DetailInfoViewSpec and both the master and the master
	 * field name are non-null.
	 */
	protected void setMasterEntity (NoahContext noahContext, InfoView view, 
			Entity entity) throws NoahException {
		// view paramter is a View possibly containing a ViewSpec, in
		// which case we check if the spec applies to a DetailCollection
		// array field
		InfoViewSpec viewSpec = view.getSpec();
		if(viewSpec instanceof DetailInfoViewSpec) {
			String masterName = 
				((DetailInfoViewSpec)viewSpec).getMasterFieldName();
			Entity masterEntity = getMasterEntity (noahContext, view);
			if (masterEntity != null && masterName != null) {
				entity.setFieldValue(noahContext, masterName, masterEntity);
			}
		}
	}
	
	/**
	 * Determine the entity class to be used in the edit view,
	 * taken from the first EntityViewSpec attached to the
	 * collection view spec
	 */
	protected Class determineEntityClass (NoahContext noahContext, InfoView view)
		throws NoahException {
		
		Class entityClass = null;

		// determine the entity class based on the selected entity collection spec view spec
		CollectionViewSpec fileViewSpec = (CollectionViewSpec)view.getSpec();
		EntityViewSpec viewSpecs[] = fileViewSpec.getEntitySpecs();
		// One or more entity specs: the first one wins. None: the error goes to handleException,
		// and if that returns, null comes back, so callers must check for null.
		if (viewSpecs.length == 1) {
			entityClass =  viewSpecs[0].getEntityClass();						
		} else if (viewSpecs.length > 1) {
			entityClass =  viewSpecs[0].getEntityClass();						
		} else {
			noahContext.handleException("JFX0013", new String[] { fileViewSpec.getName() } );
		}
		return entityClass;
	}
	
	/**
	 * Checks the view and every ancestor. Any view-only EntityViewModeSpec disables editing, and
	 * other mode types never block it.
	 */
	protected boolean viewAllowsEditing(InfoView view) {
		boolean allowsEditing = true;
		InfoView viewer = view;
		
		while (viewer != null) {
			InfoViewModeSpec modeSpec = viewer.getCurrentModeSpec();
			if (modeSpec instanceof EntityViewModeSpec) {
				EntityViewModeSpec entityViewModeSpec = (EntityViewModeSpec)modeSpec;
				if (entityViewModeSpec.isViewOnly()) {
					allowsEditing = false;
					break;
				}
			}
			viewer = viewer.getParentView();
		}
		return allowsEditing;
	}

}
