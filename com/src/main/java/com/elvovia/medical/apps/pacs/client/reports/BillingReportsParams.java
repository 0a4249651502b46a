/*
 * Holds the filter settings for the billing report (a month range, an optional doctor and
 * department, and a grouping choice) and turns them into query views over the
 * pts.reporting.BillingReporting collection. The protected constructor sets the range to run from
 * January through the current month of the current year. The setters change these fields, and
 * getBillingStats and getBillingStatsTotal read them at call time. Both methods build the same
 * filter and group sorting, and getBillingStats also sorts by year and month. getInfoSource
 * returns one shared instance, so settings made through one view carry over to the next.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.view.InfoSourceProvider;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Calendar;
import java.util.Date;

public class BillingReportsParams extends AbstractEntity implements InfoSourceProvider 
{
	private static final long serialVersionUID = -2363215592217355745L;

	/**
	 * Created on the first getInfoSource call and reused afterwards. Only the protected
	 * constructor creates the doctor and department refs; the public no-argument constructor
	 * leaves them unset.
	 */
	static BillingReportsParams instance;
	
	/**
	 * Month numbers are 1-based (1 is January), as the constructor sets them.
	 */
	int startYear;
	int startMonth;
	
	int endYear;
	int endMonth;			

	EntityRef<PtsDoctor> doctorRef;
	EntityRef<PtsDepartment> departmentRef;
	
	/**
	 * Null is handled like code "0". The code picks one of the sort layouts in the two query
	 * methods.
	 */
	PtsBillingReportingGroupBySelection groupBySelection;
	
	public BillingReportsParams()
	{
			
	}

	
	@Override
	public InfoSource getInfoSource(NoahContext context, InfoSource view) throws NoahException {
		if (instance == null)
			instance = new BillingReportsParams(context, null);
		return instance;
	}


	protected BillingReportsParams(NoahContext context, EntityCollection parentCollection)
			throws NoahException {
		super(context, parentCollection);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		startYear = c.get(Calendar.YEAR);
		startMonth = 1;
		endYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so a clock in March reads 2 and endMonth becomes 3. Start
		// and end both use the current year.
		endMonth = c.get(Calendar.MONTH) + 1;
		
		doctorRef = new EntityRef<PtsDoctor>();
		departmentRef = new EntityRef<PtsDepartment>();
	}
	
	
	public EntityCollection getBillingStats(NoahContext context) throws NoahException
	{
		EntityBase entityBase = EntitiesSetup.getPtsBase(context);
		EntityCollection entityColl = entityBase.getEntityCollection(context, "pts.reporting.BillingReporting");
		
		EntityFindConstraints findConstraints = entityColl.createConstraints(context);
		
		// Both ends are turned into one month count by PtsBillingReporting.getTotalMonths, so a
		// range that crosses a year end can still be filtered on the single totalMonths field.
		int startTotalMonth = PtsBillingReporting.getTotalMonths(startYear, startMonth);
		int endTotalMonth = PtsBillingReporting.getTotalMonths(endYear, endMonth);
		
		findConstraints.setExpression(findConstraints.between("totalMonths", startTotalMonth, endTotalMonth));

		// Doctor and department filters are ANDed on only when set. Each getter resolves its
		// EntityRef and is called twice here, once for the test and once for the value.
		if (getDoctor(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "doctor", getDoctor(context)));
		
		if (getDepartment(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "department", getDepartment(context)));
		
		
		// Group codes: null or "0" sorts by department name, "1" by doctor full name, "2" by
		// department then doctor, and "3" by doctor then department. Any other code adds no group
		// field. Each field is flagged as grouping and appended in the order shown.
		if (groupBySelection == null || 
				groupBySelection.getCode(context).equals("0")){
			OrderByField orderByField = new OrderByField("department.name");
			orderByField.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("1")){
			OrderByField orderByField = new OrderByField("doctor.fullName");
			orderByField.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("2")){
			OrderByField orderByField0 = new OrderByField("department.name");
			orderByField0.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField0);
			OrderByField orderByField1 = new OrderByField("doctor.fullName");
			orderByField1.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField1);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("3")){
			OrderByField orderByField0 = new OrderByField("doctor.fullName");
			orderByField0.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField0);
			OrderByField orderByField1 = new OrderByField("department.name");
			orderByField1.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField1);
		}
		
		// Year and then month are appended after any group fields. getBillingStatsTotal leaves
		// these two out, so its sorting has only the department and doctor fields.
		OrderByField orderByField = new OrderByField("year");
		orderByField.setGrouping(true);
		findConstraints.getSorting().addOrderByField(orderByField);
		
		orderByField = new OrderByField("month");
		orderByField.setGrouping(true);
		findConstraints.getSorting().addOrderByField(orderByField);
	
		
		
		// The returned view layers the constraints over the base collection under the same info
		// source name.
		entityColl = entityBase.createEntityCollectionView(context, "pts.reporting.BillingReporting", entityColl, findConstraints);

		return entityColl;
	}

	public EntityCollection getBillingStatsTotal(NoahContext context) throws NoahException
	{
		EntityBase entityBase = EntitiesSetup.getPtsBase(context);
		EntityCollection entityColl = entityBase.getEntityCollection(context, "pts.reporting.BillingReporting");
		
		EntityFindConstraints findConstraints = entityColl.createConstraints(context);
		
		int startTotalMonth = PtsBillingReporting.getTotalMonths(startYear, startMonth);
		int endTotalMonth = PtsBillingReporting.getTotalMonths(endYear, endMonth);
		
		// Same month-range, doctor and department filter as getBillingStats.
		findConstraints.setExpression(findConstraints.between("totalMonths", startTotalMonth, endTotalMonth));

		if (getDoctor(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "doctor", getDoctor(context)));
		
		if (getDepartment(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "department", getDepartment(context)));

		// Same grouping codes as getBillingStats, but no year or month sorting follows.
		if (groupBySelection == null || 
				groupBySelection.getCode(context).equals("0")){
			OrderByField orderByField = new OrderByField("department.name");
			orderByField.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("1")){
			OrderByField orderByField = new OrderByField("doctor.fullName");
			orderByField.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("2")){
			OrderByField orderByField0 = new OrderByField("department.name");
			orderByField0.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField0);
			OrderByField orderByField1 = new OrderByField("doctor.fullName");
			orderByField1.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField1);
		}
		if (groupBySelection != null &&
				groupBySelection.getCode(context).equals("3")){
			OrderByField orderByField0 = new OrderByField("doctor.fullName");
			orderByField0.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField0);
			OrderByField orderByField1 = new OrderByField("department.name");
			orderByField1.setGrouping(true);
			findConstraints.getSorting().addOrderByField(orderByField1);
		}
		
		entityColl = entityBase.createEntityCollectionView(context, "pts.reporting.BillingReporting", entityColl, findConstraints);

		return entityColl;
	}
	
	public int getEndMonth() {
		return endMonth;
	}

	public void setEndMonth(int endMonth) {
		this.endMonth = endMonth;
	}

	public int getEndYear() {
		return endYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}


	public PtsDoctor getDoctor(NoahContext context) throws NoahException {
		return doctorRef.get(context);
	}


	public void setDoctor(NoahContext context, PtsDoctor doctor) throws NoahException {
		this.doctorRef.set(context, doctor);
	}


	
	
	public PtsDepartment getDepartment(NoahContext context) throws NoahException {
		return departmentRef.get(context);
	}


	public void setDepartment(NoahContext context, PtsDepartment department) throws NoahException {
		this.departmentRef.set(context, department);
	}


	/**
	 * The context parameter is not used; the stored field is returned as is, and it may be null.
	 */
	public PtsBillingReportingGroupBySelection getGroupBySelection(NoahContext context) throws NoahException {
		return groupBySelection;
	}


	public void setGroupBySelection(NoahContext context, PtsBillingReportingGroupBySelection groupBySelection) throws NoahException {
		this.groupBySelection = groupBySelection;
	}

}
