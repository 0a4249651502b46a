/*
 * Holds one named display window, a center and width pair, linked to a modality type. After every
 * insert, update and removal it clears that type's entry in the preset cache in PtsModalityType,
 * so cached arrays follow the stored records.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsModalityWindowPreset extends AbstractEntity {

	private static final long serialVersionUID = -7593671552940613924L;

	String name;
	int width;
	int center;
	EntityRef< PtsModalityType > modalityTypeRef	= new EntityRef<PtsModalityType>();
	
	public PtsModalityWindowPreset( NoahContext context, EntityCollection base, Entity container ) throws NoahException {
		super( context, base );
		// When the preset is created inside a modality type it links to that type at once; any
		// other container, or null, leaves the link empty.
		if ( container != null && container instanceof PtsModalityType ) {
			setModalityType( context, ( PtsModalityType ) container );
		}
	}

	public String getName( NoahContext context ) {
		return name;
	}

	public void setName( NoahContext context, String name ) throws NoahException {
		this.name	= name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth( int width ) {
		this.width = width;
	}

	public int getCenter() {
		return center;
	}

	public void setCenter( int center ) {
		this.center = center;
	}
	
	public void setModalityType( NoahContext context, PtsModalityType modalityType ) throws NoahException {
		modalityTypeRef.set( context, modalityType );
	}
	
	public PtsModalityType getModalityType( NoahContext context ) throws NoahException {
		return modalityTypeRef.get( context );
	}

	@Override
	public void onAfterInsert( NoahContext context ) throws NoahException {
		// Needs a linked modality type that has a code. The cleared entry is rebuilt on the next
		// getImageWindowPresets call for that code.
		PtsModalityType.clearImageWindowPresetCache( getModalityType( context ).getCode( context ) );
	}

	@Override
	public void onAfterRemove( NoahContext context ) throws NoahException {
		PtsModalityType.clearImageWindowPresetCache( getModalityType( context ).getCode( context ) );
	}

	@Override
	public void onAfterUpdate( NoahContext context ) throws NoahException {
		// Clearing on update too means an edited name, center or width is not served stale from
		// the cache.
		PtsModalityType.clearImageWindowPresetCache( getModalityType( context ).getCode( context ) );
	}
}
