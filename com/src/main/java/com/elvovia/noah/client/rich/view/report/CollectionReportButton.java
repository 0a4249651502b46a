/*
 * Opens report views for a collection view, either over the whole collection or once per selected
 * entity. run chooses the path from getMaxSelectedEntities: zero or less reports on the
 * collection, while a positive limit reports on the selection after checking its size. Subclasses
 * supply the report definition file and may override the selection limit, whether the current
 * filter and sorting carry over, and the report parameters. Each path builds a ReportSpec and
 * hands it to a fresh ReportGenerator, which opens the view relative to the collection view.
 */
package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.report.ReportSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;

import java.util.HashMap;

public abstract class CollectionReportButton extends DefaultClientTaskButton
{
    @Override
    public void run(ClientTaskExecutionContext context) throws NoahException
    {
        // The context's view must be a CollectionView; any other view type makes this cast fail.
        CollectionView viewContext = (CollectionView) context.getViewContext();

        int maxEntities = getMaxSelectedEntities();

        if (maxEntities <= 0)
        {
            runOnCollection(context);
        }
        else
        {
            Entity[] entities = viewContext.getSelectedEntities();
            // A null selection or one over the limit is refused with an alert naming the limit,
            // e.g. limit 1 with 2 selected shows 1; an empty array passes and opens nothing.
            if (entities == null || entities.length > maxEntities)
            {
                viewContext.getViewContainer().getClientFrame().alert(
                        "UI.SelectMaximum", new String[] { String.valueOf(maxEntities) });
                return;
            }
            runOnSelection(context, entities);
        }
    }

    protected void runOnSelection(ClientTaskExecutionContext context, Entity[] selected)
            throws NoahException
    {
        if (selected == null)
        {
            return;
        }

        NoahContext ctx = context.getNoahContext();

        CollectionView viewContext = (CollectionView) context.getViewContext();

        ReportGenerator rg = Noah.createReportGenerator();

        // Each selected entity gets its own report view, filtered to just that entity by matching
        // its UID; entities without a collection are skipped.
        for (Entity selectedEntity : selected)
        {
            EntityCollection entities = selectedEntity.getCollection();
            if (entities == null)
            {
                continue;
            }
            CollectionViewFilter filter = new CollectionViewFilter(ctx, entities);
            filter.setFieldFilter("UID",
                    entities.createConstraints(ctx).eq(ctx, "UID", selectedEntity.getUID()), true);

            ReportSpec reportSpec = new ReportSpec(viewContext.getSpec().getName(),
                    getReportDefFile(context));

            reportSpec.setFilter(filter);
            reportSpec.setParameters(getParameters());

            rg.openReportView(viewContext, reportSpec);
        }
    }

    protected void runOnCollection(ClientTaskExecutionContext context) throws NoahException
    {
        CollectionView viewContext = (CollectionView) context.getViewContext();

        CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) viewContext.getCurrentModeSpec();

        InfoSource infoSource = null;
        if (modeSpec.getViewSpec() instanceof DetailCollectionViewSpec)
        {
            /*
             * for detail collection views we pass also the parent's infoSource
             */
            infoSource = viewContext.getParentView().getInfoSource();
        }

        ReportSpec reportSpec = new ReportSpec(modeSpec, infoSource, getReportDefFile(context));

        // When true, the report shows the same rows in the same order as the view currently does.
        if (applyFilters())
        {
            reportSpec.setFilter(viewContext.getFilter());
            reportSpec.setSorting(viewContext.getSorting());
        }

        reportSpec.setParameters(getParameters());

        ReportGenerator rg = Noah.createReportGenerator();
        rg.openReportView(viewContext, reportSpec);
    }

    protected abstract String getReportDefFile(ClientTaskExecutionContext context);

    /**
     * Zero by default, so run reports on the whole collection unless a subclass sets a positive
     * limit.
     */
    protected int getMaxSelectedEntities()
    {
        return 0;
    }

    protected boolean applyFilters()
    {
        return true;
    }

    protected HashMap<String, Object> getParameters()
    {
        return null;
    }

}
