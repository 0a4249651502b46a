package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import net.sf.jasperreports.swing.JRViewer;

/**
 * Shows the pages of a filled report in the JasperReports viewer, with its tool bar for paging,
 * zoom, printing and saving.
 */
public class NoahJRViewer extends JPanel
{
    private static final long serialVersionUID = -4817393154366221409L;

    /**
     * The report may be null; it is then shown once loadReport gets one.
     */
    public NoahJRViewer(NoahContext ctx, UITheme theme, int level, NoahJRReport report)
    {
        super(new BorderLayout());
        theme.getStyle(level, "infoview.panel").apply(this);
        loadReport(ctx, report);
    }

    public void loadReport(NoahContext ctx, NoahJRReport report)
    {
        removeAll();
        if (report != null)
        {
            add(new JRViewer(report.getJasperPrint()), BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
