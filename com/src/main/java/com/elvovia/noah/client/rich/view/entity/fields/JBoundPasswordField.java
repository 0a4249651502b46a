/*
 * Password field bound to a PasswordElement. A change monitor tracks edits, and on focus loss the
 * typed characters are pushed to the element only if an edit was seen; a rejected value shows
 * error messages. setValue ignores the field value and shows fixed text.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.common.NoahException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;

/*
* Handles password fields for a form.
*/
public class JBoundPasswordField extends JPasswordField implements BoundComponent, FocusListener
{
	private static final long serialVersionUID = 7007518498265465988L;
	PasswordElement element;
	/**
	 * Watches the field's text; its changed flag is read and cleared in focusLost.
	 */
	TextFieldChangeMonitor changeMonitor;

	public JBoundPasswordField(PasswordElement element) throws NoahException
	{
		super();
		this.element = element;

		addFocusListener(this);
		changeMonitor = new TextFieldChangeMonitor(this);
		
		setStyle();
	}
	
	protected void setStyle()
	{
		EntityView ev = element.getForm().getEntityView();
		ev.getViewContainer().getClientFrame().getTheme().getStyle(ev.getLevel(), "entityview.edit").apply(this);				
		setDisabledTextColor(Color.gray);
		
		setColumns(element.getSpec().getWidth());
		Dimension dim = getPreferredSize();
		double width = dim.getWidth();
		double height = dim.getHeight();
		// The preferred height gets 4 pixels beyond what the column count and style give, with the
		// width unchanged.
		dim.setSize(width, height+4.0);
		setPreferredSize(dim);
	}

	public void setValue(Object value) throws NoahException
	{
		// The value passed in is ignored; the field always shows the same fixed text.
		setText("dummydummy");
	}

	public Object getValue()
	{
		// Returns the typed characters as a char array, not a String.
		return getPassword();
	}

	public void focusGained(FocusEvent fe)
	{
		element.focusGained(fe);
	}

	public void focusLost(FocusEvent fe)
	{
		try {
			// Unchanged text is not pushed, so simply tabbing through the field leaves the
			// element's value alone.
			if (changeMonitor.hasChanged())
			{
				element.setFieldValue(getValue());
				// The changed flag is cleared only after a successful push, so a rejected value is
				// pushed again on the next focus loss.
				changeMonitor.setChanged(false);
			}
		}
		catch (Exception e)
		{
			// Errors are shown, and element.focusLost still runs afterwards.
			element.showMessages(true);
		}

		element.focusLost(fe);
	}

	public FormElement getElement()
	{
		return element;
	}
}
