/*
 * Paints true/false cells as a centred, transparent check box that takes the table's normal or
 * selection colours and switches to a focus border on the focused cell. One instance is reused for
 * every cell it renders.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.FocusBorder;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BooleanRenderer extends JCheckBox
implements NoahCellRenderer
{
	private static final long serialVersionUID = -7464604325490058387L;
	
	UITheme theme;
	/**
	 * Set once the theme style has been applied, so the style lookup runs on the first render
	 * only.
	 */
	boolean appliedStyle;

	protected FocusBorder focusBorder;
	protected Border noFocusBorder;

	public BooleanRenderer(UITheme theme)
	{
		super();

		setHorizontalAlignment( JCheckBox.CENTER );
		setOpaque( false );

		this.theme = theme;
		appliedStyle = false;

		focusBorder = new FocusBorder(Color.black, true);
		focusBorder.setSolidLine(true);
		focusBorder.setMargin(1);
		noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{

		// The flag is set even when there is no theme, so a null theme is not checked again.
		if (!appliedStyle)
		{
			if (theme != null)
				theme.getStyle(1, "collectionview.checkbox").apply(this);

			appliedStyle = true;
		}

		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}

		// null renders unchecked; any other value is cast to Boolean.
		setSelected((value != null && ((Boolean) value).booleanValue()));

		if (hasFocus)
		{
			setBorder(focusBorder);
		}
		else
		{
			setBorder(noFocusBorder);
		}

		return this;
	}

	
	@Override
	public Object getReportValue(CollectionModel model, Object value) {
		// Reports take the raw cell value, declared as Boolean.
		return value;
	}

	@Override
	public Class getReportValueClass() {
		return Boolean.class;
	}
}
