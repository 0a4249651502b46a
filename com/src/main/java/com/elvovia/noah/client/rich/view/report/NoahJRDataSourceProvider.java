package com.elvovia.noah.client.rich.view.report;

import net.sf.jasperreports.engine.JRException;

/**
 * Helpers for the data sources that feed entities to JasperReports.
 */
public class NoahJRDataSourceProvider
{
    /**
     * A JRException is returned as it is; anything else is wrapped in one.
     */
    public static JRException toJRException(Throwable e)
    {
        return e instanceof JRException ? (JRException) e : new JRException(e);
    }
}
