/*
 * Binds a boolean form field to a checkbox: createEditorComponent builds a JBoundCheckBox tied to
 * this element, and each refresh copies the field's value, editability and visibility onto it.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahException;

import javax.swing.JComponent;

public class BooleanElement extends AbstractFormElement
{
	public BooleanElement(Form form, EntityFieldSpec spec) throws NoahException
	{
		super(form, spec);
	}
	
	protected void doRefresh() throws NoahException
	{
		super.doRefresh();
		JBoundCheckBox jcc = (JBoundCheckBox)getEditorComponent();
		// The field value must be a non-null Boolean here, because the cast result is unboxed to
		// pass to setSelected.
		jcc.setSelected((Boolean)getFieldValue());
		jcc.setEnabled(isFieldEditable());
		jcc.setVisible(isFieldVisible());
	}
	
	protected JComponent createEditorComponent() throws NoahException
	{
		return new JBoundCheckBox(this);
	}
}
