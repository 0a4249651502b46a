package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.report.ReportSpec;
import com.elvovia.noah.client.spec.view.report.ReportViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Fills a compiled JasperReports definition (.jasper) with the rows of a collection and opens it in
 * a report view dialog.
 */
public class NoahJRReportGenerator implements ReportGenerator
{
    /**
     * The rows come from the spec's view override when it has one (its collection found from the
     * spec's parent override), else from the view: a collection view gives its collection and
     * current mode, an entity view its entity's collection with the fields of its current mode.
     */
    public void openReportView(InfoView viewContext, ReportSpec spec) throws NoahException
    {
        NoahContext ctx = viewContext.getContext();
        ClientFrame frame = viewContext.getViewContainer().getClientFrame();
        CollectionViewModeSpec modeSpec = spec.getViewSpecOverride();
        EntityCollection collection;
        if (modeSpec != null)
        {
            collection = (EntityCollection) modeSpec.getViewSpec().getInfoSource(ctx, spec.getParentOverride());
        }
        else if (viewContext instanceof CollectionView)
        {
            collection = ((CollectionView) viewContext).getEntityCollection();
            modeSpec = (CollectionViewModeSpec) viewContext.getCurrentModeSpec();
        }
        else
        {
            Entity entity = ((EntityView) viewContext).getEntity();
            collection = entity.getCollection();
            modeSpec = createModeSpec(ctx, spec.getName(), collection, (EntityViewModeSpec) viewContext.getCurrentModeSpec());
        }

        NoahJRReport report = fillReport(frame, collection, modeSpec, spec);
        frame.getInfoViewDialog(report.getInfoSourceName()).open(viewContext,
            new InfoViewsContents(new ReportViewSpec(spec.getDefinitionFile()), "reportview.Main", report));
    }

    /**
     * Loads the definition file and fills it with the spec's parameters, over the collection rows
     * that the spec's filter lets through, in the spec's order, at most the spec's maximum.
     */
    public NoahJRReport fillReport(ClientFrame frame, EntityCollection collection, CollectionViewModeSpec modeSpec, ReportSpec spec)
        throws NoahException
    {
        try
        {
            JasperReport jasperReport = (JasperReport) JRLoader.loadObjectFromFile(spec.getDefinitionFile());
            NoahJRDataSource dataSource = new NoahJRDataSource(frame, collection, spec.getFilter(), spec.getSorting(),
                modeSpec, getSubModeSpecs(collection, modeSpec), spec.getMaxRows());
            return new NoahJRReport(JasperFillManager.fillReport(jasperReport, spec.getParameters(), dataSource));
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
    }

    /**
     * The collection details of the entity's view, keyed as the report's nested data source
     * fields are named: "<detail field>.datasource".
     */
    protected HashMap<String, CollectionViewModeSpec> getSubModeSpecs(EntityCollection collection, CollectionViewModeSpec modeSpec)
    {
        HashMap<String, CollectionViewModeSpec> subModeSpecs = new HashMap<String, CollectionViewModeSpec>();
        EntityViewSpec entitySpec = ((CollectionViewSpec) modeSpec.getViewSpec()).getEntitySpec(collection.getEntityClass());
        if (entitySpec != null)
        {
            EntityViewModeSpec entityMode = (EntityViewModeSpec) entitySpec.getModeSpec(entitySpec.getDefaultMode());
            for (DetailInfoViewSpec detail : entityMode.getDetails())
            {
                if (detail instanceof DetailCollectionViewSpec)
                {
                    DetailCollectionViewSpec detailSpec = (DetailCollectionViewSpec) detail;
                    subModeSpecs.put(detailSpec.getDetailFieldName() + ".datasource",
                        (CollectionViewModeSpec) detailSpec.getModeSpec(detailSpec.getDefaultMode()));
                }
            }
        }
        return subModeSpecs;
    }

    /**
     * A collection mode whose columns are the fields an entity view mode shows.
     */
    protected CollectionViewModeSpec createModeSpec(NoahContext ctx, String name, EntityCollection collection, EntityViewModeSpec entityMode)
        throws NoahException
    {
        ArrayList<EntityFieldSpec> fields = new ArrayList<EntityFieldSpec>();
        for (EntityFieldSpec[][] row : entityMode.getGrid())
            for (EntityFieldSpec[] cell : row)
                if (cell != null)
                    for (EntityFieldSpec field : cell)
                        if (field != null)
                            fields.add(field);
        CollectionViewSpec viewSpec = new CollectionViewSpec(name);
        viewSpec.bindEntityCollection(ctx, collection);
        CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(viewSpec, CollectionViewSpec.BROWSE_MODE);
        modeSpec.setFields(fields.toArray(new EntityFieldSpec[fields.size()]));
        viewSpec.addModeSpec(modeSpec);
        return modeSpec;
    }
}
