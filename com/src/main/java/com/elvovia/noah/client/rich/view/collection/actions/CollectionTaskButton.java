package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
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
 * Shared helpers for task buttons on collection views, the same logic as CollectionJobButton.
 */
public abstract class CollectionTaskButton extends DefaultClientTaskButton {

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
		
		// Only an Entity info source on the parent view can be a master. Without a parent the
		// result is null.
		if (source != null && source instanceof Entity) {
			masterEntity = (Entity)source;
			InfoViewSpec viewSpec = view.getSpec();
			if (viewSpec instanceof DetailInfoViewSpec) {
				EntityFieldRef ref = EntityFields.
				getParentField (masterEntity.getClass(), 
						((DetailInfoViewSpec)viewSpec).getDetailFieldName());
				// Follows the detail field's parent field when it holds an Entity. A non-entity or
				// missing field keeps the parent entity as master.
				if (ref != null && Entity.class.isAssignableFrom(ref.getType())) {
					masterEntity = (Entity)ref.getValue(noahContext, masterEntity);
				}
			}
		}
		
		return masterEntity;
	}
	
	/**
	 * Writes the master into the entity's master field. This is skipped for non-detail specs, a
	 * null master or a null field name.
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
		// The first entity spec is used however many there are. With none, null is returned after
		// handleException, and callers treat null as "nothing to do".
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
	 * Walks up the parent chain and stops at the first view-only entity mode.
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
