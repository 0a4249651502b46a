/*
 * A form page with one 20-column text field. saveData looks up the form formId and the examination
 * examinationId in the PTS entity base. It then stores the field's text as a new user form field
 * entity named "findings", tied to that form and examination, using the context given to the
 * constructor.
 */
package com.elvovia.medical.apps.pacs.forms;

import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserFormField;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

import javax.swing.JTextField;

/**
 * A page of the forms jar that the workstation loads by name (the host's part, for the tests): one
 * text field, stored as the form's field "findings" for the exam.
 */
public class FindingsPage extends StandardUserFormPage {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept from construction. saveData uses it for every lookup and store, so it must still be
	 * open when the page is saved.
	 */
	final NoahContext ctx;
	final long examinationId, formId;
	public final JTextField findings = new JTextField(20);

	public FindingsPage(NoahContext ctx, long examinationId, long formId) {
		this.ctx = ctx;
		this.examinationId = examinationId;
		this.formId = formId;
		add(findings);
	}

	@Override
	public String getTabName() {
		return "Findings";
	}

	@Override
	public void saveData() throws NoahException {
		EntityCollection fields = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.UserFormFields");
		// Each call builds and puts a fresh field entity. The form and examination are fetched by
		// id at save time, not when the page is built.
		PtsUserFormField field = new PtsUserFormField(ctx, fields);
		field.setForm(ctx, (PtsUserForm) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.UserForms").getEntity(ctx, formId));
		field.setExamination(ctx, (PtsExamination) EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations").getEntity(ctx, examinationId));
		field.setFieldName("findings");
		field.setStringValue(findings.getText());
		fields.putEntity(ctx, field);
	}
}
