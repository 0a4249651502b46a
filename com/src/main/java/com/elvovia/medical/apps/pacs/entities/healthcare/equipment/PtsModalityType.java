/*
 * Stores a modality type identified by a short code, and gives access to the window presets and
 * hanging protocols linked to it. getType finds a type by its code. Views of related records are
 * built lazily for each instance and kept in transient fields. getImageWindowPresets turns the
 * preset records for a code into ImageWindowPreset arrays, which it keeps in a cache shared by all
 * instances. PtsModalityWindowPreset clears a code's cache entry after each insert, update or
 * removal, so the next call rebuilds it from storage.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.util.HashMap;

public class PtsModalityType extends AbstractEntity {
	
	static final long serialVersionUID = -3660359201612531748L;
	/**
	 * These code values are what the code field holds, and what getType and getImageWindowPresets
	 * match against.
	 */
	public static final String MR = "MR";
	public static final String CT = "CT";
	public static final String US ="US";
	public static final String NM ="NM";
	public static final String XR ="XR";
	public static final String CR ="CR";
	public static final String XA ="XA";
	public static final String RF ="RF";
	public static final String ES ="ES";
	public static final String MG ="MG";
	public static final String OT = "OT"; 
	public static final String XX = "XX"; 
	
	String code;
	String name;
	int minValue;
	int maxValue;
	transient EntityCollection windowPresets;
	transient EntityCollection hangingProtocols;
	/**
	 * Keyed by modality code and guarded by the class lock, because both methods that touch it are
	 * static synchronized. A stored null means the query found no presets, and that null is
	 * returned as is until the entry is cleared.
	 */
	transient static HashMap<String, ImageWindowPreset[]> imageWindowPresetsCache = new HashMap<String, ImageWindowPreset[]>();
	
	/**
	 * Asks for at most one record whose code equals the argument and returns it, or null when none
	 * matches; result sets are indexed from 1.
	 */
	public static PtsModalityType getType( NoahContext context, String code ) throws NoahException {
		PtsModalityType type	= null;
		EntityCollection coll			= EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.ModalityTypes" );
		EntityFindConstraints consts	= coll.createConstraints( context );
		consts.setExpression( consts.eq( context, "code", code ) );
		EntityFindSet set				= coll.findEntities( context, consts, 1 );
		if ( set.getSize() > 0 )
			type	= (PtsModalityType) set.getEntityAt( context, 1 );
		return type;
	}

	public PtsModalityType( NoahContext context, EntityCollection base ) throws NoahException {
		super( context, base );
	}
	
	public EntityCollection getWindowPresets( NoahContext context ) throws NoahException {
		// Built once per instance as a view of the preset records whose modalityType is this
		// object. The field is transient, so it is rebuilt after deserialization.
		if ( windowPresets == null ) {
			EntityCollection coll			= EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.ModalityWindowPresets" );
			EntityFindConstraints consts	= coll.createConstraints( context );
			consts.setExpression( consts.eq( context, "modalityType", this ) );
			windowPresets					= createView( context, "pts.equipment.ModalityWindowPresets", coll, consts );
		}
		return windowPresets;
	}
	
	public EntityCollection getHangingProtocols( NoahContext context ) throws NoahException {
		if ( hangingProtocols == null ) {
			EntityCollection coll			= EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.HangingProtocols" );
			EntityFindConstraints consts	= coll.createConstraints( context );
			consts.setExpression( consts.eq( context, "modalityType", this ) );
			hangingProtocols				= createView( context, "pts.equipment.HangingProtocols", coll, consts );
		}
		return hangingProtocols;
	}
	

	
	public static synchronized void clearImageWindowPresetCache( String modalityCode ) {
		imageWindowPresetsCache.remove( modalityCode );
	}
	
	/**
	 * Answers from the cache when the code is present, even if the cached value is null. Otherwise
	 * it queries up to 10 preset records whose modalityType.code matches and copies the name,
	 * center and width of each. For example, 3 matching records give an array of length 3, filled
	 * from set positions 1 to 3. When nothing matches, null is cached and returned rather than an
	 * empty array.
	 */
	public static synchronized ImageWindowPreset[] getImageWindowPresets( NoahContext context, String code ) throws NoahException {
		if ( imageWindowPresetsCache.containsKey( code ) )
			return imageWindowPresetsCache.get( code );
		else {
			ImageWindowPreset[] res				= null;
			EntityCollection coll				= EntitiesSetup.getPtsBase( context ).getEntityCollection( context, "pts.equipment.ModalityWindowPresets" );
			EntityFindConstraints consts		= coll.createConstraints( context );
			consts.setExpression( consts.eq( context, "modalityType.code", code ) );
			EntityFindSet set					= coll.findEntities( context, consts, 10 );
			if ( set.getSize() > 0 ) {
				res								= new ImageWindowPreset[ set.getSize() ];
				for ( int i=1; i <= set.getSize(); i++ ) {
					PtsModalityWindowPreset obj = (PtsModalityWindowPreset) set.getEntityAt( context, i );
					res[i-1]					= new ImageWindowPreset( obj.getName( context ), obj.getCenter(), obj.getWidth() );
				}
			}
			imageWindowPresetsCache.put( code, res );
			return res;
		}
	}
	
	public String getName( NoahContext context ) {
		return name;
	}

	public void setName( NoahContext context, String name ) throws NoahException {
		this.name	= name;
	}

	public String getCode( NoahContext context ) {
		return code;
	}

	public void setCode( NoahContext context, String code ) {
		this.code	= code;
		// Overwrites any earlier name with the dictionary label for the code; for example, code CT
		// reads the key Entity.pts.equipment.ModalityTypes.CT.label. Call setName afterwards to
		// keep a different name.
		this.name	= StringDictionary.getInstance().getString( "Entity.pts.equipment.ModalityTypes." + code + ".label" );
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue( int minValue ) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue( int maxValue ) {
		this.maxValue = maxValue;
	}
}
