package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.InfoSource;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * A filled report, as the info source of a report view.
 */
public class NoahJRReport implements InfoSource
{
    JasperPrint print;

    public NoahJRReport(JasperPrint print)
    {
        this.print = print;
    }

    public JasperPrint getJasperPrint()
    {
        return print;
    }

    /**
     * A filled report is not stored, so it has no UID.
     */
    public long getUID()
    {
        return 0;
    }

    public String getInfoSourceName()
    {
        return print.getName();
    }

    public InfoSource getParentInfoSource(NoahContext ctx)
    {
        return null;
    }
}
