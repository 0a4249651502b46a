/*
 * Holds the department filter for a price list report and builds a view of
 * "pts.patients.ExamSubCategories" limited to that department. getInfoSource shares one instance
 * created on first call. When the current user is linked to a person, the protected constructor
 * preselects a department: a SystemAdministrator gets the first department found, other users the
 * first one found among their own departments.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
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
import com.elvovia.noah.server.services.security.UserProfile;

public class PriceListReportParams extends AbstractEntity implements InfoSourceProvider {
	private static final long serialVersionUID = -7521442588944675810L;
	static PriceListReportParams instance;
	EntityRef<PtsDepartment> departmentRef;
	
	public PriceListReportParams() {
		super();
	}
	
	protected PriceListReportParams(NoahContext context,
			EntityCollection entityCollection) throws NoahException {
		super(context, entityCollection);
				
		departmentRef = new EntityRef<PtsDepartment>();

		// A user with no person gets no default department, so getPriceList then lists
		// subcategories for every department.
		if (context.getUser().getPerson(context) != null) {
			EntityCollection departments = EntitiesSetup.getPtsBase(context)
					.getEntityCollection(context,
							"pts.personnel.Departments");
			EntityFindConstraints constraints = departments
					.createConstraints(context);
			UserProfile userProfile = context.getUser();
			if (!userProfile.hasRole(context, "SystemAdministrator")) {
				PtsPerson person = (PtsPerson) userProfile
						.getPerson(context);
				if (person != null) {
					// Collects the UIDs of the person's departments for an IN filter; a person in
					// two departments gives a two-element array and "UID in (a, b)".
					PtsDepartment[] authorizedDepartments = person.getDepartments(context);
					Long[] uids = new Long[authorizedDepartments.length];
					for (int i=1;i<=authorizedDepartments.length;i++) {
						uids[i-1]=authorizedDepartments[i-1].getUID();
					}
					constraints.andExpression(constraints.in(context, "UID", uids));
				}
			}
			// Takes entry 1, the first in the find set's 1-based indexing, as the default
			// department.
			PtsDepartment department = (PtsDepartment) departments
				.findEntities(context, constraints, 10).getEntityAt(
						context, 1);
					
			this.setDepartment(context, department);
		}
		
	}
	
	@Override
	public InfoSource getInfoSource(NoahContext context, InfoSource infoSource)
			throws NoahException {
		if (instance == null) 
			instance = new PriceListReportParams(context, null);
		
		return instance;
	}

	public EntityCollection getPriceList(NoahContext context) throws NoahException {
		EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
		EntityCollection subcats = ptsBase.getEntityCollection(context, "pts.patients.ExamSubCategories");
		
		EntityFindConstraints findConstraints = subcats.createConstraints(context);
		PtsDepartment department = this.getDepartment(context);
		// A null department adds no condition, so all subcategories are returned, sorted by
		// department name.
		if (department != null) {
			findConstraints.andExpression(findConstraints.eq(context, "category.department.UID", department.getUID()));
		}
		OrderByField order = new OrderByField("category.department.name");
		findConstraints.getSorting().addOrderByField(order);
		return ptsBase.createEntityCollectionView(context, "pts.patients.ExamSubCategories", subcats, findConstraints);
	}
	
	public PtsDepartment getDepartment(NoahContext context) throws NoahException {
		// departmentRef is null after the public constructor, so this returns null rather than
		// dereferencing it.
		return departmentRef!=null ? departmentRef.get(context) : null;
	}
	
	public void setDepartment(NoahContext context, PtsDepartment department) throws NoahException {
		// Creates the reference on first use when the public constructor left it null; later calls
		// update it in place.
		if (departmentRef == null)
			departmentRef = new EntityRef<PtsDepartment>(context, department);
		else
			departmentRef.set(context, department);
	}

}
