/*
 * Report view spec built from a definition file, registering exactly one mode, "reportview.Main",
 * as a ReportViewModeSpec.
 */
package com.elvovia.noah.client.spec.view.report;

import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.common.NoahException;

public class ReportViewSpec extends AbstractInfoViewSpec
{
  private static final long serialVersionUID = -7691647506837135393L;

  public ReportViewSpec(String definitionFile)
    throws NoahException
  {
    super(definitionFile);

    addModeSpec(new ReportViewModeSpec(this, "reportview.Main"));
  }
}
