package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.server.services.security.UserProfile;

/**
 * A dynamic filter implementation for department specific filtering
 * 
 */
public class DepartmentFilter implements CollectionViewSpec.DynamicFilter {
	/**
	 * Serialized with the view spec, so keep this value unless the stored form changes.
	 */
	private static final long serialVersionUID = -8068649946798785801L;
	
	boolean departmentOnly;

	// A generic department filter
	public DepartmentFilter() {
		// The default applies the full workstation, active and transfer restrictions to
		// modalities.
		this(false);
	}

	// When departmentOnly is true, modalities are filtered by department only,
	// without the workstation, active and transfer restrictions
	public DepartmentFilter(boolean departmentOnly) {
		super();
		this.departmentOnly = departmentOnly;
	}

	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity exam)
			throws NoahException {

		// Get the user profile
		UserProfile user = context.getUser();

		// The filter always runs for the user in the current context.
		return getFilter(context, entityCollection, exam, user);
	}
	
	/**
	 * Returns null when no examination can be found, including when reading the "examination"
	 * field throws. Callers then fall back to the user's departments.
	 */
	public PtsExamination getExamination(NoahContext context, Entity exam) throws NoahException {
		PtsExamination examination = null;

		if(exam != null) {
			if(PtsExamination.class.isAssignableFrom(exam.getClass())) {
				// The exam parameter is an examination
				examination = (PtsExamination) exam;
			} else {
				// The exam parameter is something else - try to read a field
				// named examination
				try {
					examination = (PtsExamination) exam.getFieldValue(context, "examination");
				} catch (Exception e) {			
				}
			}
		}

		return examination;
	}

	/**
	 * An examination's department wins over the user's departments, except for modalities, which
	 * always use the user's departments. The result holds a single element when it comes from an
	 * examination.
	 */
	protected PtsDepartment[] getDepartments(NoahContext context, EntityCollection entityCollection, Entity exam,
			UserProfile user) throws NoahException {
		PtsDepartment[] deps = null;
		// Get user departments
		
		PtsExamination examination = getExamination(context, exam);
		
		// Examination departments
		if(examination != null && !entityCollection.getInfoSourceName().equals("pts.equipment.Modalities")) {
			deps = new PtsDepartment[] {examination.getDepartment(context)};
		} else {
			// User department
			deps = ((PtsPerson) user.getPerson(context)).getDepartments(context);
		}
		
		return deps;
	}
	
	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity exam,
			UserProfile user) throws NoahException {
		// Only the personnel branches use this to reach their relation collections.
		EntityBase noahBase = EntitiesSetup.getPtsBase(context); 
		EntityFindConstraints constraints = entityCollection.createConstraints(context);
		PtsPerson person = ((PtsPerson) user.getPerson(context));
		
		// This check must stay before getDepartments, which reads the user's person and casts it;
		// here a null person simply skips all department restrictions.
		if(user.hasRole(context, "SystemAdministrator") || (person == null)) {
			// With departmentOnly set, an unrestricted user gets no modality restriction at all.
			if(entityCollection.getInfoSourceName().equals("pts.equipment.Modalities") && !departmentOnly) {
				constraints.andExpression(constraints.eq(context, "userWorkstation", false));
				constraints.andExpression(constraints.eq(context, "active", true));
				// Exclude transferred modalities
				constraints.andExpression(constraints.eq(context, "transferedFrom", null));
			} else if(entityCollection.getInfoSourceName().equals("pts.patients.Examinations")) {
				// Filter out examinations in Deleted state
				constraints.andExpression(constraints
						.or(constraints.neq(context, "state.code", "110"), constraints.eq(context, "state", null)));				
			}
			
			// System administrators and users without a person get no department filters
			return constraints;
		}
		
		// Get the user departments to include in the filter
		PtsDepartment[] deps = getDepartments(context, entityCollection, exam, user);

		// Check the infoSourceName 				
		if (entityCollection.getInfoSourceName().equals("pts.patients.Examinations")) {
			// If current user is a doctor and has the role of ReferringDoctor, add a filter for requestingDoctor
			if(user.getPerson(context) instanceof PtsDoctor) {
				// If it is a user with ReferringDoctor role then show only his orders
				if(user.hasRole(context, "ReferringDoctor"))
					constraints.andExpression(constraints.eq(context, "requestingDoctor", (PtsDoctor) user.getPerson(context)));
			} else {
				// Find all examinations for the department
				constraints
						.andExpression(constraints
								.or(constraints.in(context, "modality.department", deps), constraints.in(context,
										"category.department", deps)));
				
				// This state filter is the same one applied to unrestricted users. A doctor
				// without the ReferringDoctor role gets no examination filter at all.
				constraints
				.andExpression(constraints
						.or(constraints.neq(context, "state.code", "110"), constraints.eq(context, "state", null)));
			}
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.Departments")) {
			// Find department
			Long[] uids = new Long[deps.length];
			// The loop is 1-based to match the index style of the find sets below; the array
			// itself stays 0-based.
			for (int i = 1; i <= deps.length; i++) {
				uids[i - 1] = deps[i - 1].getUID();
			}
			constraints.andExpression(constraints.in(context, "UID", uids));
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.Doctors")) {
			// Find examining doctors
			// First get Department to Doctor relations
			EntityCollection doctorRelationCollection = noahBase.getEntityCollection(context,
					"pts.personnel.DptDoctorRel");
			// Each personnel branch resolves UIDs in two steps: first the department relation
			// rows, then those rows' person UIDs.
			EntityFindConstraints doctorRelConByDepartment = doctorRelationCollection.createConstraints(context);
			// Add department in filter
			doctorRelConByDepartment.setExpression(doctorRelConByDepartment.in(context, "department", deps));
			
			ValuesFindSet relations = doctorRelationCollection.findValues(context, new String[] { "doctor.UID" },
					doctorRelConByDepartment, 10);
			Object[] uids = new Object[relations.getSize()];
			// Rows in the find set are numbered from 1, so row i goes into slot i-1.
			for (int i = 1; i <= uids.length; i++) {
				uids[i - 1] = relations.getValuesAt(context, i).getValue("doctor.UID");
			}
			// Fresh constraints, so the result holds only the UID and diagnosing conditions.
			constraints = entityCollection.createConstraints(context);
			// Also accept only diagnosing doctors
			constraints.setExpression(constraints.and(constraints.in(context, "UID", uids), constraints.eq(context, "diagnosing", Boolean.TRUE)));
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.Operators")) {
			// Find operator
			// First get Department to Operator relations
			EntityCollection operatorRelationCollection = noahBase.getEntityCollection(context,
					"pts.personnel.DptOperatorRel");
			EntityFindConstraints operatorRelConByDepartment = operatorRelationCollection.createConstraints(context);
			// Add department in filter
			operatorRelConByDepartment.setExpression(operatorRelConByDepartment.in(context, "department", deps));
			ValuesFindSet relations = operatorRelationCollection.findValues(context, new String[] { "operator.UID" },
					operatorRelConByDepartment, 10);
			Object[] uids = new Object[relations.getSize()];
			for (int i = 1; i <= uids.length; i++) {
				uids[i - 1] = relations.getValuesAt(context, i).getValue("operator.UID");
			}
			constraints = entityCollection.createConstraints(context);
			constraints.setExpression(constraints.in(context, "UID", uids));
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.Secretaries")) {
			// Find secretary
			// First get Department to secretary relations
			EntityCollection secretaryRelationCollection = noahBase.getEntityCollection(context,
					"pts.personnel.DptSecretaryRel");
			EntityFindConstraints secRelConByDepartment = secretaryRelationCollection.createConstraints(context);
			// Add department in filter
			secRelConByDepartment.setExpression(secRelConByDepartment.in(context, "department", deps));
			ValuesFindSet relations = secretaryRelationCollection.findValues(context,
					new String[] { "secretary.UID" }, secRelConByDepartment, 10);
			Object[] uids = new Object[relations.getSize()];
			for (int i = 1; i <= uids.length; i++) {
				uids[i - 1] = relations.getValuesAt(context, i).getValue("secretary.UID");
			}
			constraints = entityCollection.createConstraints(context);
			constraints.setExpression(constraints.in(context, "UID", uids));
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.MedicalPhysisists")) {
			// Find physicist
			// First get Department to physicist relations
			EntityCollection physisistRelationCollection = noahBase.getEntityCollection(context,
					"pts.personnel.DptPhysisistRel");
			EntityFindConstraints physisistRelConByDepartment = physisistRelationCollection.createConstraints(context);
			// Add department in filter
			physisistRelConByDepartment.setExpression(physisistRelConByDepartment.in(context, "department", deps));
			ValuesFindSet relations = physisistRelationCollection.findValues(context, new String[] {
					"medicalPhysisist.UID" }, physisistRelConByDepartment, 10);
			Object[] uids = new Object[relations.getSize()];
			for (int i = 1; i <= uids.length; i++) {
				uids[i - 1] = relations.getValuesAt(context, i).getValue("medicalPhysisist.UID");
			}
			constraints = entityCollection.createConstraints(context);
			constraints.setExpression(constraints.in(context, "UID", uids));
		} else if (entityCollection.getInfoSourceName().equals("pts.personnel.Nurses")) {
			// Find nurse
			// First get Department to nurse relations
			EntityCollection nurseRelationCollection = noahBase.getEntityCollection(context,
					"pts.personnel.DptNurseRel");
			EntityFindConstraints nurseRelConByDepartment = nurseRelationCollection.createConstraints(context);
			// Add department in filter
			nurseRelConByDepartment.setExpression(nurseRelConByDepartment.in(context, "department", deps));
			ValuesFindSet relations = nurseRelationCollection.findValues(context, new String[] { "nurse.UID" },
					nurseRelConByDepartment, 10);
			Object[] uids = new Object[relations.getSize()];
			for (int i = 1; i <= uids.length; i++) {
				uids[i - 1] = relations.getValuesAt(context, i).getValue("nurse.UID");
			}
			constraints = entityCollection.createConstraints(context);
			constraints.setExpression(constraints.in(context, "UID", uids));
		} else if (entityCollection.getInfoSourceName().equals("pts.equipment.Modalities")) {			
			// Selectors that pass departmentOnly see inactive, transferred and workstation
			// modalities of the department too.
			if(!departmentOnly) {
				// Exclude user workstations
				constraints.andExpression(constraints.eq(context, "userWorkstation", false));
				// Only enabled modalities ...
				constraints.andExpression(constraints.eq(context, "active", true));
				// Exclude transferred modalities
				constraints.andExpression(constraints.eq(context, "transferedFrom", null));
			}
			
			// Find Modalities for the specific department
			constraints.andExpression(constraints.in(context, "department", deps));
		} else if (entityCollection.getInfoSourceName().equals("pts.patients.DiagnosisTemplates")) {
			// Filter out templates not belonging to user departments
			constraints.andExpression(constraints.in(context, "department", deps));
		}

		return constraints;
	}
}
