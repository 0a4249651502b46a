/*
 * Contract for a view holding editable text: read, replace or append it, keep a snapshot, and
 * expand shortcuts.
 */
package com.elvovia.noah.client.rich.view.text;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahException;

public interface TextView extends InfoView {

	public void saveTextSnapshot();
	public String getTextSnapshot();
	public String getTextContent();
	public void setTextContent(String content);
	public void appendText(String text) throws NoahException ;
	public String getShortcutExpansion(String shortcut);
}
