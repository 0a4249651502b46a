/*
 * Supplies help text for a NoahContext, either whole or for one named bookmark.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.common.NoahContext;

public interface HelpSection
{
  public String getFullText(NoahContext context);

  public String getBookmarkText(NoahContext context, String section);

}
