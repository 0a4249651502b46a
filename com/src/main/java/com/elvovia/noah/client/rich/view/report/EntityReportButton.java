/*
 * Opens a report for the single entity shown in an entity view. It builds a filter matching only
 * that entity's UID in its owning collection, names the report after the view spec, and passes the
 * subclass's report definition file and parameters to a new ReportGenerator. When the entity has
 * no collection, nothing is opened and no error is raised.
 */
package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.report.ReportSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.HashMap;

public abstract class EntityReportButton extends DefaultClientTaskButton
{
    @Override
    public void run(ClientTaskExecutionContext context) throws NoahException
    {
        NoahContext ctx = context.getNoahContext();

        // Requires an EntityView context; the cast fails for other view types.
        EntityView viewContext = (EntityView) context.getViewContext();

        Entity entity = viewContext.getEntity();
        EntityCollection entities = entity.getCollection();

        if (entities != null)
        {
            CollectionViewFilter filter = new CollectionViewFilter(ctx, entities);
            filter.setFieldFilter("UID",
                    entities.createConstraints(ctx).eq(ctx, "UID", entity.getUID()), true);

            ReportSpec reportSpec = new ReportSpec(viewContext.getSpec().getName(),
                    getReportDefFile(context));

            reportSpec.setFilter(filter);
            reportSpec.setParameters(getParameters());

            ReportGenerator rg = Noah.createReportGenerator();
            rg.openReportView(viewContext, reportSpec);
        }
    }

    protected abstract String getReportDefFile(ClientTaskExecutionContext context);

    /**
     * Null by default; subclasses override to pass values into the report.
     */
    protected HashMap<String, Object> getParameters()
    {
        return null;
    }

}
