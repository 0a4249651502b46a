/*
 * Entity for a user form: a code, a name, a description and its page class list, tied to an exam
 * category through an entity reference. A form created under an exam category takes that category
 * as its own.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * A user form of an exam category. formPages lists the page class names of the form, separated by
 * commas or new lines.
 */
public class PtsUserForm extends AbstractEntity {

	private static final long serialVersionUID = 2931540279816640537L;

	/**
	 * Read and written with a NoahContext through getCategory and setCategory.
	 */
	EntityRef<PtsExamCategory> categoryRef = new EntityRef<PtsExamCategory>();

	/**
	 * No validate override here, so this class requires none of these fields.
	 */
	String code;
	String name;
	String description;
	/**
	 * Kept as one string; this class does not split it.
	 */
	String formPages;

	public PtsUserForm(NoahContext context, EntityCollection collection) throws NoahException {
		// Delegates with no parent, so the form starts without a category.
		this(context, collection, null);
	}

	public PtsUserForm(NoahContext context, EntityCollection collection, Entity parentEntity) throws NoahException {
		super(context, collection);
		// Only a PtsExamCategory parent becomes the category; a null or any other parent leaves it
		// unset.
		if (parentEntity instanceof PtsExamCategory)
			setCategory(context, (PtsExamCategory) parentEntity);
	}

	public PtsExamCategory getCategory(NoahContext context) throws NoahException {
		return categoryRef.get(context);
	}

	public void setCategory(NoahContext context, PtsExamCategory category) throws NoahException {
		categoryRef.set(context, category);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFormPages() {
		return formPages;
	}

	public void setFormPages(String formPages) {
		this.formPages = formPages;
	}
}
