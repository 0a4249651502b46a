/*
 * Rebuilds the two exam statistics tables under the report parameters view each time the refresh
 * task runs. refreshViews reads the ExamReportsParams from the view and builds two details: a
 * totals table and a table split by year and month. Both are grouped by the same group-by code. It
 * then swaps them into a copy of the view's current mode spec, installs that copy and fires an
 * UPDATE refresh. Each define method maps the codes "0" to "5" to one or two grouping columns, the
 * matching sort keys and a report button class, so the two methods must be kept in step.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

public class ExamReportsRefreshButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = -6095036097407269586L;

    /**
     * Builds the "examStats" detail. Its columns are the grouping column or columns, then year,
     * month, exam count and series count, sorted by the grouping keys, then year, then month. For
     * code "3" the columns are department.name, doctor.fullName, year, month, counter.sum and
     * seriesCounter.sum, ordered by department.name, doctor.fullName, year, month.
     */
    protected DetailCollectionViewSpec defineAnalyticalExamStatsDetailViewSpec(ExamReportsParams params,
            NoahContext context) throws NoahException {
        final Class collectionEntityClass = PtsStatisticalReporting.class;

        DetailCollectionViewSpec examStatsDetail = new DetailCollectionViewSpec(
                "pts.reporting.AnalyticalStatisticalReporting", null, "examStats");
        // The collection reference is looked up under the same name the detail spec uses, so
        // renaming one means renaming the other.
        examStatsDetail.bindEntityCollection(context,
                EntitiesSetup.getCollectionRef(context, "pts.reporting.AnalyticalStatisticalReporting"));

        // Insertion order in these vectors sets both the column order and the sort priority. They
        // are raw vectors, copied into typed arrays further down.
        Vector fields = new Vector();
        Vector orderByFields = new Vector();

        // No group-by selection groups by department, as ExamReportsParams does.
        String code = params.getGroupBySelection(context) == null ? "0" : params.getGroupBySelection(context).getCode(context);
        // These ifs are independent, but the codes exclude each other, so at most one of them adds
        // grouping columns. A code outside "0" to "5" adds none, leaving only the year, month and
        // count columns.
        if (code.equals("0")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));
        }
        if (code.equals("1")) {
            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));
        }
        if (code.equals("2")) {
            StringFieldSpec modalityName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "modality.name");
            modalityName.setWidth(40);
            fields.add(modalityName);
            orderByFields.add(new OrderByField("modality.name"));
        }
        // Codes "3" and "4" use the same two columns in opposite order, which also reverses which
        // key the rows are sorted on first.
        if (code.equals("3")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));

            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));
        }
        if (code.equals("4")) {
            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));

            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));
        }
        // Code "5" groups by department first and modality second.
        if (code.equals("5")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));

            StringFieldSpec modalityName = new StringFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                    collectionEntityClass, "modality.name");
            modalityName.setWidth(40);
            fields.add(modalityName);
            orderByFields.add(new OrderByField("modality.name"));
        }

        // The "####" pattern prints the number with no thousands separator, so a four-digit year
        // is not split by a grouping comma.
        final NumberFieldSpec year = new NumberFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                collectionEntityClass, "year");
        year.setWidth(5);
        year.setFormat(new DecimalFormat("####"));
        fields.add(year);
        // Year and month are sort keys after the grouping keys, so rows inside one group run in
        // period order.
        orderByFields.add(new OrderByField("year"));

        final NumberFieldSpec month = new NumberFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                collectionEntityClass, "month");
        month.setWidth(5);
        month.setFormat(new DecimalFormat("####"));
        fields.add(month);
        orderByFields.add(new OrderByField("month"));

        // The count columns are displayed but never sorted on. The integer instance uses the
        // default locale's grouping and shows no fraction digits.
        final NumberFieldSpec examCount = new NumberFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                collectionEntityClass, "counter.sum");
        examCount.setWidth(5);
        examCount.setFormat(NumberFormat.getIntegerInstance());
        fields.add(examCount);

        final NumberFieldSpec seriesCount = new NumberFieldSpec("pts.reporting.AnalyticalStatisticalReporting",
                collectionEntityClass, "seriesCounter.sum");
        seriesCount.setWidth(5);
        seriesCount.setFormat(NumberFormat.getIntegerInstance());
        fields.add(seriesCount);

        // The array length equals the number of specs added: 5 or 6 here, or 4 when the code
        // matched no branch.
        EntityFieldSpec[] fieldsArr = new EntityFieldSpec[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldsArr[i] = (EntityFieldSpec) fields.elementAt(i);
        }

        OrderByField[] orderByFieldsArr = new OrderByField[orderByFields.size()];
        for (int i = 0; i < orderByFields.size(); i++) {
            orderByFieldsArr[i] = (OrderByField) orderByFields.elementAt(i);
        }

        // The same mode name string is used to register the mode, make it the default and fetch
        // its action bar, so all three must match.
        final CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(examStatsDetail, "collectionview.View");
        modeSpec.setFields(fieldsArr);
        modeSpec.setOrderByFields(orderByFieldsArr);

        examStatsDetail.addModeSpec(modeSpec);
        examStatsDetail.setDefaultMode("collectionview.View");

        // Clears whatever actions the new mode spec starts with, so the bar carries only the
        // report button added below.
        ActionBarSpec mainActionBar = examStatsDetail.getModeSpec("collectionview.View").getMainActionBar();
        mainActionBar.removeAllActions();

        // This first value is the fallback: a code outside "0" to "5" keeps the department report
        // button even though no department column was added.
        ActionButtonSpec button = new ActionButtonSpec("ExamStatsReport",
                PtsReportButtons.DptAnalyticalStats.class);
        if (code.equals("0")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.DptAnalyticalStats.class);
        } else if (code.equals("1")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.DocAnalyticalStats.class);
        } else if (code.equals("2")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.ModAnalyticalStats.class);
        } else if (code.equals("3")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.DptDocAnalyticalStats.class);
        } else if (code.equals("4")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.DocDptAnalyticalStats.class);
        } else if (code.equals("5")) {
            button = new ActionButtonSpec("ExamStatsReport",
                    PtsReportButtons.DptModAnalyticalStats.class);
        }
        mainActionBar.addAction(button);

        return examStatsDetail;
    }

    /**
     * Builds the "examStatsTotal" detail on the StatisticalReporting collection. It has no year or
     * month columns, so each row gives one group's counts, and its buttons come from the ExamStats
     * family. For code "2" the columns are modality.name, counter.sum and seriesCounter.sum,
     * ordered by modality.name only.
     */
    protected DetailCollectionViewSpec defineExamStatsDetailViewSpec(ExamReportsParams params, NoahContext context)
            throws NoahException {

        final Class collectionEntityClass = PtsStatisticalReporting.class;

        DetailCollectionViewSpec examStatsDetail = new DetailCollectionViewSpec(
                "pts.reporting.StatisticalReporting", null, "examStatsTotal");
        examStatsDetail.bindEntityCollection(context,
                EntitiesSetup.getCollectionRef(context, "pts.reporting.StatisticalReporting"));

        Vector fields = new Vector();
        Vector orderByFields = new Vector();

        // Derived exactly as in the analytical method, so both tables share one grouping.
        String code = params.getGroupBySelection(context) == null ? "0" : params.getGroupBySelection(context).getCode(context);
        if (code.equals("0")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));
        }
        if (code.equals("1")) {
            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));
        }
        if (code.equals("2")) {
            StringFieldSpec modalityName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "modality.name");
            modalityName.setWidth(40);
            fields.add(modalityName);
            orderByFields.add(new OrderByField("modality.name"));
        }
        if (code.equals("3")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));

            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));
        }
        if (code.equals("4")) {
            StringFieldSpec doctorName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "doctor.fullName");
            doctorName.setWidth(40);
            fields.add(doctorName);
            orderByFields.add(new OrderByField("doctor.fullName"));

            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));
        }
        if (code.equals("5")) {
            StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "department.name");
            departmentName.setWidth(40);
            fields.add(departmentName);
            orderByFields.add(new OrderByField("department.name"));

            StringFieldSpec modalityName = new StringFieldSpec("pts.reporting.StatisticalReporting",
                    collectionEntityClass, "modality.name");
            modalityName.setWidth(40);
            fields.add(modalityName);
            orderByFields.add(new OrderByField("modality.name"));
        }

        // Only the grouping keys are added to the sort list here, so rows are ordered by group
        // alone.
        final NumberFieldSpec examCount = new NumberFieldSpec("pts.reporting.StatisticalReporting",
                collectionEntityClass, "counter.sum");
        examCount.setWidth(5);
        examCount.setFormat(NumberFormat.getIntegerInstance());
        fields.add(examCount);

        final NumberFieldSpec seriesCount = new NumberFieldSpec("pts.reporting.StatisticalReporting",
                collectionEntityClass, "seriesCounter.sum");
        seriesCount.setWidth(5);
        seriesCount.setFormat(NumberFormat.getIntegerInstance());
        fields.add(seriesCount);

        // Holds 3 or 4 specs, or 2 when no grouping branch matched.
        EntityFieldSpec[] fieldsArr = new EntityFieldSpec[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldsArr[i] = (EntityFieldSpec) fields.elementAt(i);
        }

        OrderByField[] orderByFieldsArr = new OrderByField[orderByFields.size()];
        for (int i = 0; i < orderByFields.size(); i++) {
            orderByFieldsArr[i] = (OrderByField) orderByFields.elementAt(i);
        }

        // The mode name must match the names passed to setDefaultMode and getModeSpec below.
        final CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(examStatsDetail, "collectionview.View");
        modeSpec.setFields(fieldsArr);
        modeSpec.setOrderByFields(orderByFieldsArr);

        examStatsDetail.addModeSpec(modeSpec);
        examStatsDetail.setDefaultMode("collectionview.View");

        // Actions are removed before the single report button is added, so only that button
        // appears.
        ActionBarSpec mainActionBar = examStatsDetail.getModeSpec("collectionview.View").getMainActionBar();
        mainActionBar.removeAllActions();

        // Same fallback rule as the analytical button: an unmatched code keeps the department
        // button.
        ActionButtonSpec button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptExamStats.class);
        if (code.equals("0")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptExamStats.class);
        } else if (code.equals("1")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DocExamStats.class);
        } else if (code.equals("2")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.ModExamStats.class);
        } else if (code.equals("3")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptDocExamStats.class);
        } else if (code.equals("4")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DocDptExamStats.class);
        } else if (code.equals("5")) {
            button = new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptModExamStats.class);
        }
        mainActionBar.addAction(button);

        return examStatsDetail;
    }

    /**
     * Assumes the view's info source is an ExamReportsParams, its spec an EntityViewSpec and the
     * view itself an EntityView; otherwise a ClassCastException escapes, since only NoahException
     * is caught.
     */
    @Override
    public void refreshViews(ClientTaskExecutionContext taskContext) {
        InfoView _viewContext = taskContext.getViewContext();

        NoahContext _noahContext = taskContext.getNoahContext();

        ExamReportsParams params = (ExamReportsParams) _viewContext.getInfoSource();

        try {
            // Both details are built before the spec is touched, so a failure in either leaves the
            // view as it was.
            DetailCollectionViewSpec statsDetail = defineExamStatsDetailViewSpec(params, _noahContext);
            DetailCollectionViewSpec anStatsDetail = defineAnalyticalExamStatsDetailViewSpec(params, _noahContext);

            EntityViewSpec viewSpec = (EntityViewSpec) _viewContext.getSpec();
            // Edits a copy under the same name rather than the live spec, and the copy is
            // installed through setSpec.
            EntityViewSpec viewSpecCopy = viewSpec.copy(viewSpec.getName(), true);
            // The current mode name is read before the swap so the rebuilt spec opens in the same
            // mode.
            String modeName = _viewContext.getCurrentModeSpec().getModeName();
            EntityViewModeSpec modeSpec = (EntityViewModeSpec) viewSpecCopy.getModeSpec(modeName);

            // Existing details are removed first, so each refresh replaces the two tables instead
            // of appending another pair.
            modeSpec.removeDetails();
            modeSpec.addDetail(statsDetail);
            modeSpec.addDetail(anStatsDetail);

            ((EntityView) _viewContext).setIsModified(false);
            ((EntityView) _viewContext).setSpec(viewSpecCopy, modeName);

            // The UPDATE refresh runs after the new spec is installed and reloads the view with
            // the rebuilt tables.
            _viewContext.refresh(new RefreshEvent(_viewContext, RefreshEvent.UPDATE));
        } catch (NoahException e) {
            // The exception is only logged. setSpec runs after both builds, so a failure leaves
            // the previous tables in place.
            _noahContext.logException(e);
        }

    }
}
