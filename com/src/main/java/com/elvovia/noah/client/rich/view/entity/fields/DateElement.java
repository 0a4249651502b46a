/*
 * Binds a date field to a JBoundDateChooser, a masked text editor with a popup calendar. The
 * editor's mask is built from the date spec's format pattern. F3 with no modifiers opens the
 * calendar: usesKey claims the key and onKeyEvent acts on its release. Value pushes that arrive
 * while the editor is being built are dropped, so building the chooser cannot overwrite the field.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.common.NoahException;

import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;

public class DateElement extends AbstractFormElement
{
	/**
	 * True only for the duration of createEditorComponent; setFieldValue checks it to drop pushes
	 * made by the chooser's constructor.
	 */
	boolean inCreateEditor = false;
	public DateElement(Form form, EntityFieldSpec spec) throws NoahException
	{
		super(form, spec);
	}
	
	protected void doRefresh() throws NoahException
	{
		super.doRefresh();
		JComponent mfdc = getEditorComponent();
		Object value = getFieldValue();
		
		((JBoundDateChooser)mfdc).setDate((java.util.Date)value);
		mfdc.setEnabled(isFieldEditable());
		mfdc.setVisible(isFieldVisible());
	}
	
	protected JComponent createEditorComponent() throws NoahException
	{
		// The spec's format must be a SimpleDateFormat, since its pattern is read back with
		// toPattern.
		String fmt = ((SimpleDateFormat)((DateFieldSpec)getSpec()).getFormat()).toPattern();
		// Each day, month and year letter becomes a mask digit slot, so "dd.MM.yyyy" yields
		// "##.##.####"; other characters stay as literals.
		String mask = fmt.replaceAll("[dMy]", "#");
		Object placeHolder = null;
		// Ignore field value updates fired while the editor is being built.
		inCreateEditor = true;
		try {
			return new JBoundDateChooser(this, fmt, mask);
		}
		finally {
			inCreateEditor = false;
		}
	}
	
	/**
	 * Claims F3 with no modifier keys held, whatever the event type; every other key returns
	 * false.
	 */
	public boolean usesKey(KeyEvent ke)
	{
		int keyCode = ke.getKeyCode();
		int modifiers = ke.getModifiersEx();

		if (keyCode == KeyEvent.VK_F3 && modifiers == 0)
			return true;

		return false;
	}
	
	/**
	 * Passes the value to the superclass unless the editor is still being built.
	 */
	public void setFieldValue(Object val) throws NoahException
	{		
		if (!inCreateEditor)
			super.setFieldValue(val);
	}
	
	/**
	 * Acts only on the release of F3 without modifiers, opening the calendar and consuming the
	 * event; an already consumed event is reported as processed without further work.
	 */
	public boolean onKeyEvent(KeyEvent ke)
	{
		if (ke.isConsumed())
			return true;

		boolean processed = false;
		int id = ke.getID();
		int keyCode = ke.getKeyCode();
		int modifiers = ke.getModifiersEx();

		// Releases of the bare Shift, Ctrl and Alt keys are skipped.
		if (id == KeyEvent.KEY_RELEASED && (keyCode != KeyEvent.VK_SHIFT)
				&& (keyCode != KeyEvent.VK_CONTROL) && (keyCode != KeyEvent.VK_ALT)) {
			if (keyCode == KeyEvent.VK_F3 && modifiers == 0)
			{
				((JBoundDateChooser)getEditorComponent()).openCalendar();
				processed = true;
			}
		}

		if (processed)
			ke.consume();

		return processed;
	}	
	
	
}
