package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.report.ReportSpec;
import com.elvovia.noah.common.NoahException;

/**
 * Builds the report a spec describes over the data of a view and shows it.
 */
public interface ReportGenerator
{
    public void openReportView(InfoView viewContext, ReportSpec spec) throws NoahException;
}
