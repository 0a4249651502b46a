/*
 * HelpSection implementation that answers full-text and per-bookmark text requests for a given
 * NoahContext.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.common.NoahContext;

public class NoahHelpSection implements HelpSection
{

  public String getFullText(NoahContext context){
    // TODO: Create this
    return null;
  }

  public String getBookmarkText(NoahContext context, String section){
    // TODO: create this
    return null;
  }

}
