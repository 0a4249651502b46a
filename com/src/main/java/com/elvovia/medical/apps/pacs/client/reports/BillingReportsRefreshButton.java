/*
 * Rebuilds the two result tables on the billing report screen from the current
 * BillingReportsParams. refreshViews reads the params behind the source view. It builds one table
 * bound to pts.reporting.BillingReporting and one bound to
 * pts.reporting.AnalyticalBillingReporting, then sets them as the details of a copy of the view
 * spec for the current mode and refreshes the view. The columns and the report button depend on
 * the group-by code in the params, with null handled like "0".
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReporting;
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
import java.util.Vector;

public class BillingReportsRefreshButton extends DefaultClientTaskButton 
{
	private static final long serialVersionUID = 6326964927711682160L;


	/**
	 * Builds the year and month table. Department name and revenue sum columns are added only when
	 * the group code is null or "0", while year and month are always added. So for codes "1" to
	 * "3" the table shows only year and month.
	 */
	protected DetailCollectionViewSpec defineAnalyticalBillingStatsDetailViewSpec(BillingReportsParams params, 
			NoahContext context) throws NoahException
	{
		Class infoClass = PtsBillingReporting.class;
		// The third argument, billingStats, matches the getBillingStats method on
		// BillingReportsParams.
		DetailCollectionViewSpec spec = new DetailCollectionViewSpec("pts.reporting.AnalyticalBillingReporting", null, "billingStats");
		
		spec.bindEntityCollection(context, EntitiesSetup.getCollectionRef(context, "pts.reporting.AnalyticalBillingReporting"));
		
		Vector<EntityFieldSpec> fields = new Vector<EntityFieldSpec>();
		Vector<OrderByField> orderBy = new Vector<OrderByField>();	
		
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0")){
			StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.AnalyticalBillingReporting", infoClass, "department.name");
			departmentName.setWidth(40);
			fields.add(departmentName);
			orderBy.add(new OrderByField("department.name"));
		}
		
		NumberFieldSpec theYear = new NumberFieldSpec("pts.reporting.AnalyticalBillingReporting", infoClass, "year");
		theYear.setWidth(5);
		// The #### pattern prints whole numbers with no grouping separator, so a four-digit year
		// is shown as plain digits.
		theYear.setFormat(new DecimalFormat("####"));
		fields.add(theYear);
		orderBy.add(new OrderByField("year"));
		
		NumberFieldSpec theMonth = new NumberFieldSpec("pts.reporting.AnalyticalBillingReporting", infoClass, "month");
		theMonth.setWidth(5);
		theMonth.setFormat(new DecimalFormat("####"));
		fields.add(theMonth);
		orderBy.add(new OrderByField("month"));
		
		
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0")){
			NumberFieldSpec revenue = new NumberFieldSpec("pts.reporting.AnalyticalBillingReporting", infoClass, "totalRevenue.sum");
			revenue.setWidth(5);
			// #,##0.00 always shows two decimals with grouping, so 1234.5 becomes 1,234.50 in a
			// locale that uses comma and period.
			revenue.setFormat(new DecimalFormat("#,##0.00"));
			fields.add(revenue);
		}
		
	
		
		// The mode spec takes arrays, so the vectors are copied element by element in build order,
		// which keeps columns and sort fields in the order added above.
		EntityFieldSpec[] fieldsArray = new EntityFieldSpec[fields.size()];
		for (int i = 0; i < fields.size(); i++)
			fieldsArray[i] = fields.elementAt(i);
		
		OrderByField[] orderByArray = new OrderByField[orderBy.size()];
		for (int i = 0; i < orderBy.size(); i++)
			orderByArray[i] = orderBy.elementAt(i);
	
		final CollectionViewModeSpec defaultViewSpec = new CollectionViewModeSpec (spec, "collectionview.View");
		defaultViewSpec.setFields(fieldsArray);
		defaultViewSpec.setOrderByFields(orderByArray);
		spec.addModeSpec(defaultViewSpec);
		spec.setDefaultMode("collectionview.View");
		
		// The main action bar is emptied first, so it ends up holding just the one report button
		// added below.
		ActionBarSpec actions = spec.getModeSpec("collectionview.View").getMainActionBar();
		
		actions.removeAllActions();

		// DptAnalyticalStats is the default; it is replaced by BillDptAnalyticalStats when the
		// group code is null or "0".
		ActionButtonSpec action = new ActionButtonSpec ("ExamStatsReport", PtsReportButtons.DptAnalyticalStats.class);
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0"))
			action = new ActionButtonSpec ("ExamStatsReport", PtsReportButtons.BillDptAnalyticalStats.class);
		
		actions.addAction(action);
		
		return spec;
	}
	
	
	/**
	 * Builds the table bound to pts.reporting.BillingReporting; its third argument matches
	 * getBillingStatsTotal. Department name and revenue sum are added only for a null or "0" group
	 * code, so for any other code the field list and the order list both stay empty.
	 */
	protected DetailCollectionViewSpec defineBillingStatsDetailViewSpec(BillingReportsParams params, 
			NoahContext context) throws NoahException
	{
		Class infoClass = PtsBillingReporting.class;
		DetailCollectionViewSpec spec = new DetailCollectionViewSpec("pts.reporting.BillingReporting", null, "billingStatsTotal");
		
		spec.bindEntityCollection(context, EntitiesSetup.getCollectionRef(context, "pts.reporting.BillingReporting"));
		
		Vector<EntityFieldSpec> fields = new Vector<EntityFieldSpec>();
		Vector<OrderByField> orderBy = new Vector<OrderByField>();	
		
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0")){
			StringFieldSpec departmentName = new StringFieldSpec("pts.reporting.BillingReporting", infoClass, "department.name");
			departmentName.setWidth(40);
			fields.add(departmentName);
			orderBy.add(new OrderByField("department.name"));
		}
		
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0")){
			NumberFieldSpec paidAmount = new NumberFieldSpec("pts.reporting.BillingReporting", infoClass, "totalRevenue.sum");
			paidAmount.setWidth(10);
			paidAmount.setFormat(new DecimalFormat("#,##0.00"));
			fields.add(paidAmount);
		}
		
	
		
		EntityFieldSpec[] fieldsArray = new EntityFieldSpec[fields.size()];
		for (int i = 0; i < fields.size(); i++)
			fieldsArray[i] = fields.elementAt(i);
		
		OrderByField[] orderByArray = new OrderByField[orderBy.size()];
		for (int i = 0; i < orderBy.size(); i++)
			orderByArray[i] = orderBy.elementAt(i);
	
		final CollectionViewModeSpec defaultViewSpec = new CollectionViewModeSpec (spec, "collectionview.View");
		defaultViewSpec.setFields(fieldsArray);
		defaultViewSpec.setOrderByFields(orderByArray);
		spec.addModeSpec(defaultViewSpec);
		spec.setDefaultMode("collectionview.View");
		
		ActionBarSpec actions = spec.getModeSpec("collectionview.View").getMainActionBar();
		
		actions.removeAllActions();

		// Same choice as in the other table: DptExamStats, unless the group code is null or "0",
		// in which case BillDptGroupedStats is used.
		ActionButtonSpec action = new ActionButtonSpec ("ExamStatsReport", PtsReportButtons.DptExamStats.class);
		if (params.getGroupBySelection(context) == null || 
				params.getGroupBySelection(context).getCode(context).equals("0"))
			action = new ActionButtonSpec ("ExamStatsReport", PtsReportButtons.BillDptGroupedStats.class);
		
		actions.addAction(action);
		
		return spec;
	}
	
	

	@Override
	public void refreshViews(ClientTaskExecutionContext taskContext) {
		final InfoView sourceView = taskContext.getViewContext();
		NoahContext context = taskContext.getNoahContext();
		// The source view's info source is cast to BillingReportsParams, so any other type throws
		// ClassCastException here.
		BillingReportsParams params = (BillingReportsParams)sourceView.getInfoSource();
		
		try
		{
			DetailCollectionViewSpec billingStatsSpec = defineBillingStatsDetailViewSpec(params, context);
			DetailCollectionViewSpec analyticalBillingStatsSpec = defineAnalyticalBillingStatsDetailViewSpec(params, context);
			EntityViewSpec sourceSpec = (EntityViewSpec)sourceView.getSpec();
			// The spec is copied under the same name rather than edited in place, and only the
			// mode the view is in now receives the new details.
			EntityViewSpec newSpec = sourceSpec.copy(sourceSpec.getName(), true);
			String mode = sourceView.getCurrentModeSpec().getModeName();
			EntityViewModeSpec modeSpec = (EntityViewModeSpec)newSpec.getModeSpec(mode);
			// Existing details are removed first, so repeated presses do not stack extra tables.
			// The BillingReporting table is added first, then the analytical one.
			modeSpec.removeDetails();
			modeSpec.addDetail(billingStatsSpec);
			modeSpec.addDetail(analyticalBillingStatsSpec);
			((EntityView)sourceView).setIsModified(false);
			((EntityView)sourceView).setSpec(newSpec, mode);
			// The modified flag is cleared and the new spec is applied before the UPDATE refresh
			// event is sent to the view.
			RefreshEvent refreshEvent = new RefreshEvent(sourceView, RefreshEvent.UPDATE);
			sourceView.refresh(refreshEvent);
		}
		catch (NoahException ex)
		{
			// A NoahException raised while building the specs is only logged, and the view keeps
			// its old spec without a refresh.
			context.logException(ex);
		}
	}


}
