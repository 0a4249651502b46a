/*
 * Multi-line text editor for a StringElement, a scroll pane around a word-wrapping text area whose
 * rows and columns come from the spec's height and width. Focus given to the scroll pane is passed
 * to the area. When the area loses focus its text is committed to the element; a rejected text
 * shows error messages and the area takes focus again. The inner area forwards commitEdit and
 * getElement to the enclosing pane so callers can treat either as a bound component.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahException;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/*
* Handles text area fields for a form.
*/
public class JBoundTextArea extends JScrollPane implements BoundComponent, FocusListener
{
	private static final long serialVersionUID = 4343552945069374955L;
	StringElement element;
	JTextArea textArea;

	public JBoundTextArea(StringElement element) throws NoahException
	{
		super();
		this.element = element;

		createSubComponents();
	}

	protected void createSubComponents() throws NoahException
	{
		StringFieldSpec spec = (StringFieldSpec) element.getSpec();

		EntityView ev = element.getForm().getEntityView();
		UITheme theme = ev.getViewContainer().getClientFrame().getTheme();
		int level = ev.getLevel();
		
		// The theme styles the scroll pane itself; the text area gets the edit style separately
		// below.
		theme.applyScrollPaneStyle(this, level);

		// A spec height of 5 and width of 40 gives an area sized for 5 rows of 40 columns.
		textArea = new JTextAreaComponent(spec.getHeight(), spec.getWidth());
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		theme.getStyle(level, "entityview.edit").apply(textArea);
		textArea.addFocusListener(this);
		textArea.setTabSize(3);
		textArea.setBorder(null);

		setViewportView(textArea);
		
		// Focus that lands on the scroll pane is handed straight to the text area; this listener
		// does nothing on focus loss.
		addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent fe)
				{
					textArea.requestFocus();
				}
				
				public void focusLost(FocusEvent fe)
				{
				}
			}
		);

		
		// The spec decides whether the context menu allows copying while the area cannot be
		// edited.
		textArea.addMouseListener(new TextFieldContextMenu(theme, textArea, spec.allowCopyWhenNotEditable()));
	}

	public void setValue(Object value) throws NoahException
	{
		// A null value clears the area; any other value is shown through its toString.
		textArea.setText(value != null ? value.toString() : null);
	}

	public Object getValue()
	{
		return textArea.getText();
	}

	/**
	 * The area is enabled and disabled with the pane, so disabling the pane also stops editing.
	 */
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		textArea.setEnabled(enable);
	}

	public void focusGained(FocusEvent fe)
	{
		textArea.requestFocus();
		element.focusGained(fe);
	}

	/**
	 * The full text, including an empty string, is passed to the element; any rejection becomes a
	 * ParseException carrying the original message.
	 */
	public void commitEdit() throws ParseException
	{
		try {
			element.setFieldValue(textArea.getText());
		}
		catch (Exception e)
		{
			throw new ParseException(e.getMessage(), 0);
		}
	}
	
	public void focusLost(FocusEvent fe)
	{
		try {
			// element.focusLost runs even when the commit fails.
			commitEdit();
		}
		catch (Exception e)
		{
			// The rejected text is reported and the focus returns to the area, so the user can
			// correct it.
			element.showMessages(true);
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						textArea.requestFocusInWindow();
					}
				}
			);
		}

		element.focusLost(fe);
	}

	public FormElement getElement()
	{
		return element;
	}

	/**
	 * Gives the inner area the bound component methods, delegating both to the enclosing pane's
	 * element and commit.
	 */
	public final class JTextAreaComponent extends JTextArea implements BoundComponent
	{
		private static final long serialVersionUID = -1150812019283707981L;

		protected JTextAreaComponent(int rows, int columns)
		{
			super(rows, columns);
		}
	
		public FormElement getElement()
		{
			return element;
		}

		public void commitEdit() throws ParseException
		{
			JBoundTextArea.this.commitEdit();
		}
	}
}
