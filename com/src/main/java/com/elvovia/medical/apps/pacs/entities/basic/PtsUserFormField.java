/*
 * Entity for one filled-in user form field. It points to its form and to the examination it was
 * filled for, and holds the field's name, a type code and the value.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * The value of one field of a user form filled for an examination. fieldType 0 keeps the value in
 * stringValue, 1 in numericalValue.
 */
public class PtsUserFormField extends AbstractEntity {

	private static final long serialVersionUID = -4412617283005964106L;

	/**
	 * Both references are read and set with a NoahContext through the accessors below.
	 */
	EntityRef<PtsUserForm> formRef = new EntityRef<PtsUserForm>();
	EntityRef<PtsExamination> examinationRef = new EntityRef<PtsExamination>();

	/**
	 * Name of the field within its form.
	 */
	String fieldName;
	/**
	 * Chooses which value field holds the data; this class gives it a getter only.
	 */
	int fieldType;
	String stringValue;
	double numericalValue;

	public PtsUserFormField(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public PtsUserForm getForm(NoahContext context) throws NoahException {
		return formRef.get(context);
	}

	public void setForm(NoahContext context, PtsUserForm form) throws NoahException {
		formRef.set(context, form);
	}

	public PtsExamination getExamination(NoahContext context) throws NoahException {
		return examinationRef.get(context);
	}

	public void setExamination(NoahContext context, PtsExamination examination) throws NoahException {
		examinationRef.set(context, examination);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public double getNumericalValue() {
		return numericalValue;
	}
}
