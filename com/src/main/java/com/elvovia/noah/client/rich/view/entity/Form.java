package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.awt.Component;
import java.awt.Dimension;

/**
 * FormFocusPolicy casts its focus container to Form, so any container using that policy must
 * implement this interface.
 */
public interface Form {

	public NoahContext getContext();

	public EntityView getEntityView();

	public void refresh();

	public Dimension getDefaultEditSize(int level);

	public FormElement getFormElement(String fieldName);

	public void setCurrentFormElement(FormElement fe);

	public FormElement getCurrentFormElement();

	public FormElement getFirstFormElement();

	public FormElement getLastFormElement();

	/**
	 * FormFocusPolicy walks these until it returns to its start element, so the order should be
	 * cyclic; getElementAfter also stops on null.
	 */
	public FormElement getPreviousFormElement(FormElement fe);

	public FormElement getNextFormElement(FormElement fe);

	public Component getDefaultComponent();

	// Fixes the value of the current element into the entity if possible
	public void commitCurrentField()
	throws NoahException;

	// Validates all required fields having non-null values on this form
	public void validateRequiredFields()
	throws NoahException;
}
