/*
 * Restricts a doctors view to the current user's subordinates, while system administrators get no
 * restriction. Before building the constraints, each call recomputes and saves the pending
 * diagnosis and verification counts of every doctor the collection finds as diagnosing. This
 * write-back happens on every filter request, so the view reads fresh workloads.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.ArrayList;

/**
 * A dynamic filter implementation for doctor monitoring filtering
 * 
 */
public class DoctorsMonitoringFilter implements CollectionViewSpec.DynamicFilter {
	private static final long serialVersionUID = -4487982640363119124L;

	/**
	 * The obj argument is not used; only the context's user drives the filter.
	 */
	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity obj)
			throws NoahException {

		// Get the user profile
		UserProfile user = context.getUser();

		return getFilter(context, entityCollection, user);
	}

	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, UserProfile user)
			throws NoahException {		
		// Update the workload of the doctors
		updateDoctorPendingWork(context, entityCollection);
		
		EntityFindConstraints constraints = entityCollection.createConstraints(context);
		// Administrators get the empty constraints from createConstraints, with nothing added.
		if(!user.hasRole(context, "SystemAdministrator")) {
			// Filter subordinates
			ArrayList<EntityRef<Person>> subordinates = user.getSubordinates(context);
			
			// Subordinate references are reduced to their entity UIDs for the in constraint on
			// UID.
			Object[] uids = new Object[subordinates.size()];
			for(int i = 0; i < subordinates.size(); i++) {
				uids[i] = subordinates.get(i).getEntityUID();
			}
			
			if(subordinates.size() > 0) {
				constraints.andExpression(constraints.in(context, "UID", uids));
			} else {
				// Rather than an empty in list, UID must equal Long.MAX_VALUE, so a
				// non-administrator with no subordinates is not left unfiltered; the only possible
				// match is a record carrying that UID.
				constraints.andExpression(constraints.eq(context, "UID", Long.MAX_VALUE));
			}
		}
		
		return constraints;
	}
	
	protected void updateDoctorPendingWork(NoahContext context, EntityCollection entityCollection) throws NoahException {	
		// Find examining doctors
		EntityFindConstraints constraints = entityCollection.createConstraints(context);
		// Get only diagnosing doctors
		constraints.andExpression(constraints.eq(context, "isDiagnosing", true));
		EntityFindSet doctors = entityCollection.findEntities(context, constraints, 5);
		// The find set is read by 1-based position, 1 through getSize(), hence the inclusive
		// bound.
		for(int i = 1; i <= doctors.getSize(); i++) {
			PtsDoctor doctor = (PtsDoctor) doctors.getEntityAt(context, i);
			
			// Update the pending work
			doctor.setPendingDiagnosisExams(context);
			// Both counts are set on the entity before putEntity stores it back through the same
			// collection.
			doctor.setPendingVerificationExams(context);
			
			// Save the doctor
			entityCollection.putEntity(context, doctor);
		}
	}

}
