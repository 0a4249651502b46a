/*
 * Edits a date or time field as formatted text through the StringElement base class.
 * createFormatter picks the format from whichever spec the field has and wraps it in a formatter
 * that treats empty text and null values as one another, so a field can be cleared.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.text.DateFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;

public class DateElementText extends StringElement
{
	public DateElementText(Form form, EntityFieldSpec spec) throws NoahException
	{
		super(form, spec);
	}
	
	/**
	 * Any failure, including a spec that is neither kind, goes to the context's exception handler
	 * and yields a null formatter.
	 */
	protected JFormattedTextField.AbstractFormatter createFormatter() throws NoahException
	{
		NoahContext ctx = getContext();
		
		try {
			DateFormatter result = null;

			DateFormat dt = null;
			
			// The spec is either a date or a time field spec.
			if (getSpec() instanceof DateFieldSpec)
				dt = ((DateFieldSpec)getSpec()).getFormat();
			else
				dt = ((TimeFieldSpec)getSpec()).getFormat();
			
			// Without a format from the spec the formatter falls back to DateFormatter's default
			// format.
			if (dt != null)
				result = new NullableDateFormatter(dt);
			else
				result = new NullableDateFormatter();

			return result;
		} 
		catch  (Exception e) { 
			ctx.handleException(e);
			return null;
		}
	}
	
	
	
	/**
	 * Maps empty or null text to a null value and a null value to null text, delegating every
	 * other case to DateFormatter.
	 */
	protected class NullableDateFormatter extends DateFormatter
	{
		private static final long serialVersionUID = 8862604482445316214L;
		final static String EMPTY = "";
		
		public NullableDateFormatter()
		{
			super();
		}
		
		public NullableDateFormatter(DateFormat format)
		{
			super(format);
		}
		
		public Object stringToValue(String text) throws ParseException
		{
			// Only non-empty text is parsed; "" and null both give null instead of a
			// ParseException.
			if (text != null && !text.equals(EMPTY))
				return super.stringToValue(text);
			else
				return null;
		}

		public String valueToString(Object value) throws ParseException
		{
			// A null value is returned as null text instead of being passed to the superclass.
			if (value == null)
				return null;
			else
				return super.valueToString(value);
		}	
	}
}
