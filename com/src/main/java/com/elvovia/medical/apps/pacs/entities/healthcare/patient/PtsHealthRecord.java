/*
 * Records a health event for a patient, holding a record type, a date and free-text comments. The
 * patient and type references are created eagerly, and the date starts as the moment of
 * construction. The two-argument constructor delegates with no parent. The three-argument one uses
 * the parent entity, when given, as the record's patient. getPatientName reads the patient through
 * its reference and returns that patient's full name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Date;

public class PtsHealthRecord extends AbstractEntity {

	static final long serialVersionUID = 3954085878486817317L;
	/**
	 * Both references exist from construction, so the getters and setters use them without null
	 * checks.
	 */
	EntityRef<PtsPatient> patientRef = new EntityRef<PtsPatient>();
	EntityRef<PtsHealthRecordType> typeRef = new EntityRef<PtsHealthRecordType>();
	/**
	 * Defaults to the time the record object is created, keeping both the date and the time of
	 * day; setDate can replace it.
	 */
	Date date = new Date();
	String comments;

	//-----------------------------------------------------------------------------------
	public PtsHealthRecord(NoahContext context, EntityCollection collection) throws NoahException {
		// Passing null as the parent leaves the patient unset until setPatient is called.
		this(context, collection,null);
	}
	//-----------------------------------------------------------------------------------
	public PtsHealthRecord(NoahContext context,
			EntityCollection collection, Entity parentEntity) throws NoahException  {
		super(context,collection);
		// A non-null parent is cast to PtsPatient, so passing any other entity type throws
		// ClassCastException.
		if( parentEntity != null)
			setPatient(context,(PtsPatient)parentEntity);
	}
	//-----------------------------------------------------------------------------------
	public PtsPatient getPatient(NoahContext context) throws NoahException { return patientRef.get(context); }
	//-----------------------------------------------------------------------------------
	public String getPatientName(NoahContext context) throws NoahException {
		PtsPatient p = getPatient(context);
		// Returns null instead of failing when no patient is set.
		return (p==null?null:p.getFullName() );
	}
	//-----------------------------------------------------------------------------------
	public String getComments() {return comments;}
	//-----------------------------------------------------------------------------------
	public Date getDate() { return date;}
	//-----------------------------------------------------------------------------------
	public PtsHealthRecordType getType(NoahContext context) throws NoahException {return typeRef.get(context);}
	//-----------------------------------------------------------------------------------
	public void setComments(String _comments) {comments=_comments;}
	//-----------------------------------------------------------------------------------
	public void setDate(Date date) {this.date=date;}
	//-----------------------------------------------------------------------------------
	public void setPatient(NoahContext context,PtsPatient _patient) throws NoahException {patientRef.set(context,_patient);}
	//-----------------------------------------------------------------------------------
	public void setType(NoahContext context, PtsHealthRecordType finding) throws NoahException {typeRef.set(context, finding);}
}
