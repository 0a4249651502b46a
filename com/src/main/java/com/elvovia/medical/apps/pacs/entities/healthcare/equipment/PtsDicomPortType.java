/*
 * Represents a DICOM port type, identified by a code string such as "STORAGE_SCP", whose display
 * name is derived from that code. getType finds a type by its code in the
 * "pts.equipment.DicomPortTypes" collection.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

public class PtsDicomPortType extends AbstractEntity {
	
	static final long serialVersionUID = -3660359201612531748L;

	/**
	 * These constants are the code values used with setCode and getType.
	 */
	public static final String STORAGE_SCP = "STORAGE_SCP";
	public static final String STORAGE_CMT_SCP = "STORAGE_CMT_SCP";
	public static final String STORAGE_SCU = "STORAGE_SCU";
	public static final String QUERY_SCP = "QUERY_SCP";
	public static final String QUERY_SCU = "QUERY_SCU";
	public static final String WORKLIST_SCP = "WORKLIST_SCP";
	public static final String WORKLIST_SCU = "WORKLIST_SCU";

	String code;
	String name;
	
	public PtsDicomPortType(NoahContext context, EntityCollection coll)
			throws NoahException {
		super(context, coll);
	}
	
	public String getName(NoahContext context) {
		return name;
	}
	
	public String getCode(NoahContext context) {
		return code;
	}

	/**
	 * Setting the code also sets the name from the dictionary key
	 * "Entity.pts.equipment.DicomPortTypes." + code + ".label", e.g. "...STORAGE_SCU.label". No
	 * other setter changes the name.
	 */
	public void setCode(NoahContext context, String code) {
		this.code = code;
		StringDictionary dict = StringDictionary.getInstance();
		name = dict.getString("Entity.pts.equipment.DicomPortTypes." + code + ".label"); 
	}

	public static PtsDicomPortType getType(NoahContext context, String code) throws NoahException {
		EntityCollection coll = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.equipment.DicomPortTypes");
		EntityFindConstraints cons = coll.createConstraints(context);
		cons.setExpression(cons.eq(context, "code", code));
		// At most one match is fetched and read at position 1; null is returned when the set is
		// empty.
		EntityFindSet res = coll.findEntities(context, cons, 1);
		if(res.getSize() > 0) {
			return (PtsDicomPortType) res.getEntityAt(context, 1);
		}
		return null;
	}
}
