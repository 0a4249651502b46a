package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * The class designates the consumable type. The consumables can be 
 * of specific functution type and physical type. 
 * 
 * Functional types define the consumables by function they have
 * to perform during the usage. 
 * 
 * EXAMPLE: Both of ADL-11 Jet and Kodak 2090 need clear 8x10 films.
 * The physical parameters 'Unit' and 'Name' distinguish the consumables
 * in the physical terms. ADL-11e uses 'Kodak Lightspeed Plus' and Kodak 2090 uses 'Kodak Lightspeed Blue'.
 * Moreover in Kodak 2090, these films can be one cut in 2 pieces, i.e. they have
 * Unit '2Sh 8x10"' while in ADL-11, they are 
 * not divisible, i.e. they have Unit = '1 Sheet 8x10"'. 
 * 
 * 'Shadower' is also the consumable type. 
 *  
 * EXAMPLE: Shadower Alliance 8x10 and Shadower Alliance 10x12 have 
 * the same function, but they are of different size and use different amount
 * of film.
 */
public class PtsConsumableType extends AbstractEntity {

	static final long serialVersionUID = -3894247196893414054L;

	String name;
	
	public PtsConsumableType(NoahContext context, EntityCollection coll) throws NoahException {
		super(context, coll);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Both types are matched on "name", which is the dictionary label. If a label's text changes,
	 * a second row is added instead of the existing one being found. Unlike the scheduling lists,
	 * exceptions propagate to the caller here.
	 */
	static public void loadDefaults(NoahContext context, EntityCollection eCol) throws NoahException {
		
		StringDictionary dict = StringDictionary.getInstance();
		
		PtsConsumableType film = new PtsConsumableType(context, eCol);
		// Film is the functional type shared by consumables that differ only in name and unit.
		film.setName(dict.getString("Entity.pts.equipment.ConsumableType.film.label"));
		AbstractEntity.putEntityIfNotExists(context, eCol, film, "name");
		
		PtsConsumableType shadower = new PtsConsumableType(context, eCol);
		shadower.setName(dict.getString("Entity.pts.equipment.ConsumableType.shadower.label"));
		AbstractEntity.putEntityIfNotExists(context, eCol, shadower, "name");
		
	}
	
	
	

}
