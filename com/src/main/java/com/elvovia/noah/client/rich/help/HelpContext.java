/*
 * Describes help for a UI element: its InfoView, plus a section and bookmark that may depend on
 * caret position and movement.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.client.rich.view.InfoView;

public interface HelpContext
{
  public InfoView getViewContext();

  public HelpSection getHelpSection(int aCaretPos, int aCaretMove);

  public String getHelpSectionBookmark(int aCaretPos, int aCaretMove);

}
