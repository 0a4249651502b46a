/*
 * Shows a NoahJRReport inside the info view framework, using a NoahJRViewer as the view pane.
 * createView builds the viewer from the frame's theme, the view level and the bound info source;
 * bindInfoSource later reloads a report into that same viewer. Failures in either step are logged
 * on the context rather than thrown, so if creation fails reportViewer stays null, later binds and
 * refreshes do nothing, and the last focused component is null. Header and action bars are left
 * empty.
 */
package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.InfoSource;

import java.awt.Component;

public class JReportView extends JInfoView
{
    private static final long serialVersionUID = -3825229518745275565L;
    
    NoahJRViewer reportViewer;

    public JReportView(InfoViewContainer parent, InfoView parentView, int level)
    {
        super(parent, parentView, level);
    }
 
    @Override
    public void bindInfoSource(InfoSource infoSource)
    {
        super.bindInfoSource(infoSource);
        
        NoahContext ctx = getContext();
        
        if (reportViewer != null)
        {
            try
            {
                // The info source must be a NoahJRReport; a failed cast or load is only logged.
                reportViewer.loadReport(ctx, (NoahJRReport) infoSource);
            }
            catch (Exception e)
            {
                ctx.logException(e);
            }
        }
    }
    
    @Override
    public void updateView(RefreshEvent event)
    {
        // Every refresh reason is treated alike: the viewer is just repainted.
        if (reportViewer != null)
        {
            reportViewer.repaint();
        }
    }
    
    @Override
    public void updateHeader(RefreshEvent event)
    {
    }
    
    @Override
    protected void createHeader()
    {
    }

    @Override
    protected void createActionBars()
    {
    }
    
    @Override
    protected void createView()
    {
        super.createView();
        
        NoahContext ctx = getContext();
        
        try
        {
            UITheme uiTheme = getViewContainer().getClientFrame().getTheme();
            int level = getLevel();
            reportViewer = new NoahJRViewer(ctx, uiTheme, level, (NoahJRReport) getInfoSource());
        }
        catch (Exception e)
        {
            ctx.logException(e);
        }
        
        // Only a successfully built viewer becomes the view pane.
        if (reportViewer != null)
        {
            setViewPane(reportViewer);
        }
    }

    @Override
    protected Component getLastFocusedComponent()
    {
        return reportViewer;
    }

    @Override
    public void onAction(ActionElement action) throws NoahException
    {
        // no actions so far        
    }
}
