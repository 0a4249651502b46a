/*
 * Contract for one field on a form. An element exposes its spec, its form and its neighbours, and
 * reads and writes the entity field value. It reports editable, visible and required state, shows
 * validation messages and provides its label and editor components. It also takes key events and
 * releases its references on dispose. AbstractFormElement is the implementation shown here.
 */
package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JComponent;

public interface FormElement {

	public EntityFieldSpec getSpec();

	public Form getForm();

	public FormElement getPreviousElement();

	public FormElement getNextElement();

	public void refresh()
	throws NoahException;

	public boolean isFieldEditable()
	throws NoahException;

	public boolean isFieldVisible()
	throws NoahException;

	public boolean isFieldRequired()
	throws NoahException;
	
	public void showMessages(boolean highlightIfValueInvalid);

	public void showMessages(boolean highlightIfValueInvalid, ParseException pe);

	public Object getFieldValue()
	throws NoahException;

	public void setFieldValue(Object newValue)
	throws NoahException;

	public Entity getEntity();

	public UITheme getTheme();

	public String getLabelText();

	public javax.swing.JComponent getLabelComponent();

	public javax.swing.JComponent getEditorComponent();

	/**
	 * Both return false by default in AbstractFormElement.
	 */
	public boolean usesKey(java.awt.event.KeyEvent ev);

	public boolean onKeyEvent(java.awt.event.KeyEvent ev);

	public void dispose();
}
