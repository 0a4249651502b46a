/*
 * Renders any cell as a label with a fixed 4-pixel inner margin, the table's normal or selection
 * colours and a focus border, and builds its text from the value: entities as {uid@source}, entity
 * collections as their entity type with "[]", anything else by toString. One instance is stamped
 * across many cells, so layout, repaint and most property-change calls do nothing. The subclasses
 * here replace setValue to change what is shown.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.theme.flat.FocusBorder;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class DefaultRenderer extends JLabel
	implements NoahCellRenderer, Serializable
{
	private static final long serialVersionUID = 2903518690927642458L;
	
	protected FocusBorder focusBorder;
	protected Border noFocusBorder;
	
	Insets margin;

	public DefaultRenderer()
	{
		super();
		setOpaque(true);
		setBorder(noFocusBorder);
		
		margin = new Insets(4, 4, 4, 4);
		
		focusBorder = new FocusBorder(Color.black, true);
		focusBorder.setSolidLine(true);
		focusBorder.setMargin(1);
		noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	}
	
	public Insets getInsets()
	{
		// The margin stands in for the border's insets, so padding stays 4 pixels on each side
		// whichever border is set.
		return margin;
	}
	
	public Insets getInsets(Insets insets)
	{
		// Swing's label UI asks with null, which JComponent.getInsets(Insets) answers with a new object.
		if (insets == null)
			insets = new Insets(0, 0, 0, 0);
		insets.set(margin.top, margin.left, margin.bottom, margin.right);
		return insets;
	}

	public void updateUI()
	{
		super.updateUI();
		// Clearing both colours after a look-and-feel change lets the label inherit them until the
		// next render sets them.
		setForeground(null);
		setBackground(null);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{

		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		
		setFont(table.getFont());

		if (hasFocus)
		{
			// The focus line takes the current foreground, which on a selected cell is the
			// selection foreground.
			focusBorder.setLineColor(getForeground());
			setBorder(focusBorder);

			if (table.isCellEditable(row, column))
			{
				// Editable focused cells switch to the look-and-feel's focus-cell colours.
				setForeground(UIManager.getColor("Table.focusCellForeground"));
				setBackground(UIManager.getColor("Table.focusCellBackground"));
			}
		}
		else
		{
			setBorder(noFocusBorder);
		}

		// The table must be a JCollectionTable; the cast fails otherwise.
		setValue((JCollectionTable)table, value);

		return this;
	}

	public boolean isOpaque()
	{
		Color back = getBackground();
		Component p = getParent();
		if (p != null)
			p = p.getParent();
		
		// p should now be the JTable.
		boolean colorMatch = (back != null)
				&& (p != null)
				&& back.equals(p.getBackground())
				&& p.isOpaque();

		// Reports itself transparent when its background equals the opaque table's, so that same
		// colour is not filled again.
		return !colorMatch && super.isOpaque();
	}
	
	/**
	 * A stamped renderer is never laid out or repainted on its own, so these calls do nothing.
	 */
	public void validate() {}
	public void revalidate() {}
	public void repaint(long tm, int x, int y, int width, int height) {}
	public void repaint(Rectangle r) {}
	
	protected void firePropertyChange( String propertyName, 
			Object oldValue, Object newValue) 
	{
		
		// Change events go out for "text" alone; every other property change, and all boolean ones
		// below, are dropped.
		if (propertyName == "text") {
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}
	
	public void firePropertyChange(
			String propertyName, boolean oldValue, boolean newValue) {
	}

	protected void setValue(JCollectionTable table, Object value)
	{
		if (value == null)
			setText("");
		else if (value instanceof Entity ) 
        {
			Entity e = (Entity)value;
			EntityCollection c = e.getCollection();
			// Keeps what follows the last dot, e.g. "app.model.Customer" becomes "Customer" and
			// UID 42 shows as "{42@Customer}"; an entity without a collection shows "?".
			String s = (c != null) ? c.getInfoSourceName() : "?";
			int ix = s.lastIndexOf('.');
			if (ix > 0)
				s = s.substring(ix+1);
			setText("{"+ e.getUID() + "@" + s +"}");
        }
		else if (value instanceof EntityCollection ) 
        	setText(((EntityCollection)value).getEntityClass().getSimpleName() + "[]");
		else
			setText(value.toString());
	}

	@Override
	public Object getReportValue(CollectionModel model, Object value) {
		return value;
	}

	@Override
	public Class getReportValueClass() {
		return String.class;
	}
}
