package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;

import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * This is the major component in the entity view that all primitive field based form elements rely upon.
 * Based upon the type and level fields will have different behaviours. 
 * 
 *
 */
public class JBoundTextField extends JFormattedTextField implements BoundComponent
{
	private static final long serialVersionUID = -2741103244069413569L;
	FormElement element;
	boolean hasQuickPicker;
	StringFieldSpec.TextConverter textConverter;
	final static String EMPTY = "";

	public JBoundTextField(FormElement element, AbstractFormatter formatter)
	{
		// The factory always returns this one formatter, whatever the source field.
		super(new BoundFormatterFactory(formatter));
		this.element = element;		
		// On focus loss the edit is committed, or reverted if commitEdit throws.
		setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		setStyle();
		
		// Only string fields get a plain document with converter and filter. Other fields keep the
		// default document.
		if (element.getSpec() instanceof StringFieldSpec)
			setupStringFieldDocument();
		else
			this.textConverter = null;
	}
	
	protected void setupStringFieldDocument()
	{
		StringFieldSpec spec = (StringFieldSpec)element.getSpec();		
        this.textConverter = spec.getTextConverter();        
        
        // Add the textConverter, if defined.
        if (this.textConverter != null)
        {
            addKeyListener(new KeyAdapter()
                {    	
                	public void keyTyped(KeyEvent e)
                	{                		
                		// Converts each typed character before it is inserted.
                		e.setKeyChar(textConverter.convertChar(e.getKeyChar()));
                	}
                }
            );
        }
        
        // Install a plain document.
		PlainDocument sdt = new PlainDocument();
		// A filter on the previous document is discarded with it, so the filter goes onto the new
		// document.
		setDocument(sdt);
		
		DocumentFilter filt = spec.getTextFilter();

		// Set the filter.
		if (filt != null)
		{
			sdt.setDocumentFilter(filt);
		}
	}
	
	protected void setStyle()
	{
		EntityFieldSpec spec = element.getSpec();		
		EntityView ev = element.getForm().getEntityView();
		UITheme theme = ev.getViewContainer().getClientFrame().getTheme();
		theme.getStyle(ev.getLevel(), "entityview.edit").apply(this);
		setColumns(spec.getWidth());		
		addMouseListener(new TextFieldContextMenu(theme, this, allowCopyWhenNotEditable(spec)));
	}
	
	protected boolean allowCopyWhenNotEditable(EntityFieldSpec spec)
	{
		if (spec instanceof StringFieldSpec)
        {
            return ((StringFieldSpec)spec).allowCopyWhenNotEditable();
        }
        else if (spec instanceof NumberFieldSpec)
        {
        	return ((NumberFieldSpec)spec).allowCopyWhenNotEditable();
        }
        else {
        	return false;
        }        
    }

	public String getFieldName()
	{
		return element.getSpec().getFieldName();
	}

	/**
	 * Converts the text to its internal representation and passes it to the form element,
	 * reporting any validation errors.
	 */
	public void commitEdit() throws ParseException
	{
		ParseException pe = null;
		// Starts true so that every exception path reports an error. It is cleared only after the
		// element accepts the value.
		boolean error = true;
		try
		{
			// Empty text stays null, so an empty field clears the value without parsing.
			Object value = null;
			try
			{
				String text = getText();
	
				if (text != null && !text.equals(EMPTY))
				{
                    if (this.textConverter != null)
                    {                        
                        // Also converts text that did not arrive as typed characters, such as
                        // pasted text.
                        text = this.textConverter.convertText(text);
                    }
                                         
                    // Format the text in its internal representation.
					AbstractFormatter atf = getFormatter();
					// Without a formatter, the raw text is stored.
					value = (atf != null) ? atf.stringToValue(text) : text;
				}
			} 
			catch (ParseException e)
			{
				// Soft fail. Note that we record the exception for later use.
				// It might have a better ui message.
				pe = e;
				// The parse error is kept in pe so that showMessages can use its message.
				throw e;
			}
	
			try
			{
				element.setFieldValue(value);
				error = false;
			} 
			catch (Exception e)
			{
				// Soft fail, revert textbox to value in form.
				throw new ParseException("", 0);
			}
		} 
		finally
		{
			// Reports messages regardless of what errors may have occurred.
			element.showMessages(error, pe);
			
			if (error)
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Focus returns to the field after current event handling, so the user
							// can correct the entry.
							requestFocusInWindow();
						}
					}
				);
			}
		}

		// Reached only after the element has accepted the value.
		super.commitEdit();
	}

	public FormElement getElement()
	{
		return element;
	}
	
	// Selects all text when the field gains focus.
	protected void processFocusEvent(FocusEvent fe)
	{
		super.processFocusEvent(fe);
		
		if (fe.getID() == FocusEvent.FOCUS_GAINED)
		{
			selectAll();
		}
	}

	static class BoundFormatterFactory extends AbstractFormatterFactory
	{
		AbstractFormatter formatter;

		BoundFormatterFactory(AbstractFormatter formatter)
		{
			this.formatter = formatter;
		}

		public AbstractFormatter getFormatter(JFormattedTextField source)
		{
			return formatter;
		}

		void setFormatter(AbstractFormatter formatter)
		{
			this.formatter = formatter;
		}
	}
}
