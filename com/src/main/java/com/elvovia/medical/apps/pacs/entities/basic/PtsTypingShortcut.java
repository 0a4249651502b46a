/*
 * Maps a short typed code to the longer text it expands to, optionally tied to a department. The
 * department is held through an EntityRef and is set either by the constructor or by
 * setDepartment.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

@SuppressWarnings("serial")
public class PtsTypingShortcut extends AbstractEntity {

	private static final long serialVersionUID = -1561192501581650168L;
	
	String code;
	String expandsTo;
	
	EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();
	
	public PtsTypingShortcut(NoahContext context, EntityCollection collection,Entity relatedEntity)
			throws NoahException {
		super(context, collection);
		
		// Only a PtsDepartment is linked; any other related entity, or null (instanceof is false
		// for null), leaves the shortcut without a department.
		if (relatedEntity instanceof PtsDepartment){
			setDepartment(context, (PtsDepartment)relatedEntity);
		}
		
		
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExpandsTo() {
		return expandsTo;
	}

	public void setExpandsTo(String expandsTo) {
		this.expandsTo = expandsTo;
	}

	/**
	 * Resolves the stored reference through the given context, which is why this getter can throw
	 * a NoahException.
	 */
	public PtsDepartment getDepartment(NoahContext context)throws NoahException{
		return departmentRef.get(context);
	}
	
	public void setDepartment(NoahContext context, PtsDepartment department)throws NoahException{
		departmentRef.set(context, department);
	}
	
}
