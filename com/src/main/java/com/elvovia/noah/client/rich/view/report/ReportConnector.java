package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * Gives report tools outside the client a context to read entities through.
 */
public interface ReportConnector
{
    public NoahContext getContext() throws NoahException;
}
