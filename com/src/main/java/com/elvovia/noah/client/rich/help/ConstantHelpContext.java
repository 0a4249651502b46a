/*
 * Implements HelpContext with answers fixed at construction: the view, section and bookmark passed
 * in are returned unchanged, and the caret position and move arguments are ignored.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.client.rich.view.InfoView;

public class ConstantHelpContext implements HelpContext
{
  InfoView viewContext;
  HelpSection section;
  String sectionBookmark;

  public ConstantHelpContext(InfoView aViewContext, HelpSection aSection, String aSectionBookmark)
  {
    viewContext = aViewContext;
    section = aSection;
    sectionBookmark = aSectionBookmark;
  }

  public InfoView getViewContext(){
    return viewContext;
  }

  public HelpSection getHelpSection(int aCaretPos, int aCaretMove){
    return section;
  }

  public String getHelpSectionBookmark(int aCaretPos, int aCaretMove){
    return sectionBookmark;
  }

}
