/*
 * Checkbox bound to a BooleanElement. Each selection change is pushed to the element as a Boolean;
 * if the element rejects it, the box is flipped back, messages are shown and focus is requested
 * again. A one-shot flag keeps the item event caused by that flip-back from being pushed in turn.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

public class JBoundCheckBox extends JCheckBox implements BoundComponent, ItemListener
{
	private static final long serialVersionUID = -2409723988854588878L;
	BooleanElement element;
	/**
	 * Set just before a programmatic revert so the item event it fires is skipped once, then
	 * cleared by that event.
	 */
	boolean ignoreStateChange;

	public JBoundCheckBox(BooleanElement element)
	{
		super();

		this.element = element;
		this.ignoreStateChange = false;
		
		addItemListener(this);
		
		setStyle();
	}
	
	protected void setStyle()
	{
		setOpaque(false);
		
		EntityView ev = element.getForm().getEntityView();
		// The style comes from the client frame's theme, looked up by the entity view's level and
		// the checkbox style key.
		ev.getViewContainer().getClientFrame().getTheme().getStyle(ev.getLevel(), "entityview.checkbox").apply(this);
	}

	public String getFieldName()
	{
		return element.getSpec().getFieldName();
	}

	public void itemStateChanged(ItemEvent ie)
	{
		if (ignoreStateChange)
		{
			ignoreStateChange = false;
			return;
		}

		boolean newState = ie.getStateChange() == ItemEvent.SELECTED;
		boolean error = false;
		try
		{
			element.setFieldValue(new Boolean(newState));
		} 
		catch (Exception e)
		{
			// Soft fail, revert checkbox.
			error = true;
			ignoreStateChange = true;
			// Setting the opposite state fires itemStateChanged again; ignoreStateChange makes
			// that call return without pushing a value.
			setSelected(!newState);
		}
		finally
		{			
			// Runs on success too, with error false, so messages are always refreshed after a
			// change.
			element.showMessages(error);
			
			if (error)
			{
				// Focus is requested later on the event thread, after the current event has
				// finished.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						requestFocusInWindow();
					}
				});
			}
		}			
	}

	public FormElement getElement()
	{
		return element;
	}
}
