/*
 * Report view mode whose constructor calls createActions, which is empty here, so report modes get
 * no action buttons.
 */
package com.elvovia.noah.client.spec.view.report;

import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

public class ReportViewModeSpec extends InfoViewModeSpec
{
  private static final long serialVersionUID = -3776369310907519814L;

  public ReportViewModeSpec(InfoViewSpec viewSpec, String modeName)
  {
    super(viewSpec, modeName);
    createActions();
  }

  protected void createActions()
  {
  }
}
