/*
 * Shows an Icon value centred and never sets any text; any other value, null included, clears the
 * icon.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import javax.swing.Icon;
import javax.swing.JLabel;

public class IconRenderer extends DefaultRenderer
{
	private static final long serialVersionUID = 3525049810765904417L;

	public IconRenderer()
	{
		super();
		setHorizontalAlignment(JLabel.CENTER);
	}

	public void setValue(JCollectionTable table, Object value)
	{
		setIcon((value instanceof Icon) ? (Icon) value : null);
	}
}
