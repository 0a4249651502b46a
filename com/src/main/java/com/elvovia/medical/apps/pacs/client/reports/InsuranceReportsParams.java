/*
 * Holds the filter for an insurance statistics report (a start and end year and month, plus an
 * optional insurance institute and department) and turns it into constrained, sorted views over
 * the "pts.reporting.InsuranceReporting" collection. getInfoSource hands out one shared instance
 * built by the protected constructor, so every caller reads and edits the same filter fields. Both
 * query methods convert the two dates with PtsInsuranceReporting.getTotalMonths and filter
 * totalMonths between them. They add an equality filter only for a reference that is set, and
 * differ only in how many grouping sort fields follow.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsInsuranceReporting;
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

public class InsuranceReportsParams extends AbstractEntity implements InfoSourceProvider {

	private static final long serialVersionUID = -9193161594394728543L;
	/**
	 * Set on the first getInfoSource call and returned by every later one, so filter values
	 * persist for as long as the class stays loaded.
	 */
	static InsuranceReportsParams instance;
	/**
	 * Month fields hold 1 to 12, as the constructor's defaults show; the setters store any value
	 * without a range check.
	 */
	int startYear;
	int startMonth;
	int endYear;
	int endMonth;

	EntityRef<PtsInsuranceInstitute> insuranceRef;
	EntityRef<PtsDepartment> departmentRef;
	
	/**
	 * Leaves the dates at zero and both references null; the instance served by getInfoSource
	 * comes from the protected constructor instead.
	 */
	public InsuranceReportsParams() {
		super();
	}
	
	protected InsuranceReportsParams(NoahContext context,
			EntityCollection entityCollection) throws NoahException {
		super(context, entityCollection);
		
		// The default range runs from January of the current year to the current month; for a run
		// in May, start is year/1 and end is year/5.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		startYear = c.get(Calendar.YEAR);
		startMonth = 1;
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based (January is 0), so adding one gives the 1 to 12 month the
		// other fields use.
		endMonth++;
		
		insuranceRef = new EntityRef<PtsInsuranceInstitute>();
		departmentRef = new EntityRef<PtsDepartment>();
	}

	@Override
	public InfoSource getInfoSource(NoahContext context, InfoSource infoSource)
			throws NoahException {
		// The infoSource argument is ignored, and the shared instance is built with a null entity
		// collection.
		if (instance == null) 
			instance = new InsuranceReportsParams(context, null);
		
		return instance;
	}

	/**
	 * Returns per-row statistics sorted with grouping by department name, then insurance name,
	 * then year, then month; the order of the addOrderByField calls sets that nesting.
	 */
	public EntityCollection getInsuranceStats(NoahContext context) throws NoahException {
		EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
		EntityCollection statsCollection = ptsBase.getEntityCollection(context, "pts.reporting.InsuranceReporting");
		
		EntityFindConstraints findConstraints = statsCollection.createConstraints(context);
		// Each endpoint becomes a single month count, so one between test on totalMonths replaces
		// separate year and month comparisons across a year boundary.
		int start = PtsInsuranceReporting.getTotalMonths(startYear, startMonth);
		int end = PtsInsuranceReporting.getTotalMonths(endYear, endMonth);
		
		findConstraints.setExpression(findConstraints.between("totalMonths", start, end));
		// A null institute or department adds no condition, so the report then covers all of them.
		if (this.getInsurance(context) != null) 
			findConstraints.andExpression(findConstraints.eq(context, "insurance", this.getInsurance(context)));
		
		if (this.getDepartment(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "department", this.getDepartment(context)));
		
		OrderByField order = new OrderByField("department.name");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		order = new OrderByField("insurance.name");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		order = new OrderByField("year");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		order = new OrderByField("month");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		
		return ptsBase.createEntityCollectionView(context, "pts.reporting.InsuranceReporting", statsCollection, findConstraints);
	}
	
	/**
	 * Same filter as getInsuranceStats, but grouped only by department and insurance name, with no
	 * year or month levels.
	 */
	public EntityCollection getInsuranceStatsTotal(NoahContext context) throws NoahException {
		EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
		EntityCollection statsCollection = ptsBase.getEntityCollection(context, "pts.reporting.InsuranceReporting");
		
		EntityFindConstraints findConstraints = statsCollection.createConstraints(context);
		int start = PtsInsuranceReporting.getTotalMonths(startYear, startMonth);
		int end = PtsInsuranceReporting.getTotalMonths(endYear, endMonth);
		
		findConstraints.setExpression(findConstraints.between("totalMonths", start, end));
		if (this.getInsurance(context) != null) 
			findConstraints.andExpression(findConstraints.eq(context, "insurance", this.getInsurance(context)));
		
		if (this.getDepartment(context) != null)
			findConstraints.andExpression(findConstraints.eq(context, "department", this.getDepartment(context)));
		
		OrderByField order = new OrderByField("department.name");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		order = new OrderByField("insurance.name");
		order.setGrouping(true);
		findConstraints.getSorting().addOrderByField(order);
		
		return ptsBase.createEntityCollectionView(context, "pts.reporting.InsuranceReporting", statsCollection, findConstraints);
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
	
	/**
	 * Resolved through the EntityRef on each call, so the query methods see the latest set value.
	 */
	public PtsDepartment getDepartment(NoahContext context) throws NoahException {
		return departmentRef.get(context);
	}
	
	public void setDepartment(NoahContext context, PtsDepartment department) throws NoahException {
		departmentRef.set(context, department);
	}
	
	public PtsInsuranceInstitute getInsurance(NoahContext context) throws NoahException {
		return insuranceRef.get(context);
	}
	
	public void setInsurance(NoahContext context, PtsInsuranceInstitute insurance)throws NoahException {
		insuranceRef.set(context, insurance);
	}
}
