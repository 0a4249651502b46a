/*
 * Shows date cells as text from a DateFormat, the default-locale date format unless another is
 * passed in, and gives reports the same formatted string.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.view.collection.CollectionModel;

import java.text.DateFormat;

public class DateRenderer extends DefaultRenderer
{
	private static final long serialVersionUID = -8940499386629418203L;
	DateFormat formatter;

	public DateRenderer()
	{
		this(DateFormat.getDateInstance());
	}

	public DateRenderer(DateFormat formatter)
	{
		this.formatter = formatter;
	}

	@Override
	public void setValue(JCollectionTable table, Object value)
	{
		setText(getTextValue(value));
	}

	@Override
	public Object getReportValue(CollectionModel model, 
			Object value)
	{
		return getTextValue(value);
	}

	protected String getTextValue(Object value)
	{
		// null shows as an empty string.
		return (value == null) ? "" : formatter.format(value);
	}
}
