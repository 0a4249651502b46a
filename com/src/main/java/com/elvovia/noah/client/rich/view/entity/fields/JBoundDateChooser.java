/*
 * Date chooser bound to a DateElement, pairing a masked text editor with a themed popup calendar.
 * The outer chooser and its text editor share one focus listener: gaining focus moves it into the
 * editor, and losing it pushes the current date to the element. The inner editor strips the time
 * from every date it reads or sets and pushes each date it sets to the element. commitEdit pushes
 * the date before committing and turns an element error into a ParseException.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.common.tools.DateTools;
import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;

public class JBoundDateChooser extends JDateChooser implements BoundComponent, FocusListener
{
	private static final long serialVersionUID = 7594993194733403745L;
	DateElement element;
	
	public JBoundDateChooser(DateElement element, String pattern, String mask)
	{
		// A static helper builds the calendar because the superclass needs it before this
		// constructor can use the element field.
		super(createCalendar(element), null, pattern, new JBoundTextFieldDateEditor(element, pattern, mask));
		
		this.element = element;
		
		UITheme theme = element.getTheme();
		int level = element.getForm().getEntityView().getLevel();

		theme.getStyle(level, "infoview.borderbutton").apply(calendarButton);
		theme.getStyle(level, "entityview.dropdown.popup").apply(popup);
		
		// The chooser and its text editor both report to this listener, so focus changes on either
		// reach the element.
		this.addFocusListener(this);
		
		((JComponent)dateEditor).addFocusListener(this);
		
		// Preferred and minimum width are the editor's column-based width plus the calendar
		// button's width; the height is kept as computed.
		int w = (int)(((JBoundTextFieldDateEditor)dateEditor).getOptimumWidth()+calendarButton.getPreferredSize().getWidth());
		int h = (int)getPreferredSize().getHeight();
		setPreferredSize(new Dimension(w, h));
		setMinimumSize(new Dimension(w, h));
	}
	
	/**
	 * The popup calendar, in the style of the popup it opens in.
	 */
	static JCalendar createCalendar(DateElement element)
	{
		JCalendar calendar = new JCalendar();
		element.getTheme().getStyle(element.getForm().getEntityView().getLevel(), "entityview.dropdown.popup").apply(calendar);
		return calendar;
	}
	
	public void focusGained(FocusEvent fe)	
	{
		element.focusGained(fe);		
		// Focus arriving on the chooser itself is passed on to the text editor; focus gained
		// directly by the editor is only reported.
		if (fe.getComponent() == this)
			((JComponent) dateEditor).requestFocus();
	}
	
	public void focusLost(FocusEvent fe)
	{
		try {
			// Any exception from pushing the date is caught, and element.focusLost runs whether or
			// not the value was accepted.
			element.setFieldValue(getDate());
		}
		catch (Exception e)
		{
		}
		
		element.focusLost(fe);		
	}

	public FormElement getElement()
	{
		return element;
	}
	
	public void openCalendar()
	{
		// Opens the popup as if the calendar button had been clicked.
		calendarButton.doClick();
	}
	
	/**
	 * Masked text editor that keeps only the date part and reports each change to the element.
	 */
	static public class JBoundTextFieldDateEditor extends JTextFieldDateEditor implements BoundComponent
	{
		private static final long serialVersionUID = -9074166497063844239L;
		DateElement element;
		int optimumWidth;
		
		public JBoundTextFieldDateEditor(DateElement element, String fmt, String mask)
		{			
			// The '_' character fills mask slots not yet typed.
			super(true, fmt, mask, '_');			
			this.element = element;
			element.getTheme().getStyle(element.getForm().getEntityView().getLevel(), "entityview.edit").apply(this);
			
			// One extra column is allowed beyond the spec width, so a width of 10 sizes the editor
			// for 11 columns of getColumnWidth each.
			int numCols = element.getSpec().getWidth()+1;
			
			optimumWidth = getColumnWidth() * numCols;
		}
		
		public Date getDate()
		{
			// The time of day is removed from every date read through this editor.
			return DateTools.stripTime(super.getDate());
		}
		
		protected void setDate(Date newDate, boolean firePropertyChange)
		{			
			Date stripped = DateTools.stripTime(newDate);
			// The stripped date is stored first and is then the value pushed to the element.
			super.setDate(stripped, firePropertyChange);
			
			try {
				// The element field is still null while the superclass constructor runs, since it
				// is assigned only after super returns.
				if (element != null)
					element.setFieldValue(stripped);
			}
			catch (Exception e)
			{				
			}
		}

		public FormElement getElement()
		{
			return element;
		}
		
		public int getOptimumWidth()
		{
			return optimumWidth;
		}

		public void commitEdit() throws ParseException
		{								
			// The date is pushed before the superclass commit, and element errors reject the commit.
			try {
				if (element != null)
					element.setFieldValue(getDate());
			}
			catch (Exception e)
			{
				// String.valueOf keeps a null exception message from reaching ParseException as
				// null; the original error stays attached as the cause.
				ParseException pe = new ParseException(String.valueOf(e.getMessage()), 0);
				pe.initCause(e);
				throw pe;
			}
			
			super.commitEdit();
		}
	}

	
}
