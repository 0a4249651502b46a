package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

/**
 * A dynamic filter implementation for orders filtering
 */
public class ExamOrdersFilter implements CollectionViewSpec.DynamicFilter {
	/**
	 * Serialized with the view spec, so keep this value unless the stored form changes.
	 */
	private static final long serialVersionUID = 3763596510152639727L;

	/**
	 * A null result leaves the view unfiltered for users without the ReferringDoctor role. Role
	 * holders whose person is not a PtsDoctor get constraints that match no order.
	 */
	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity obj)
			throws NoahException {

		// Don't care about it if user is not a Referring Doctor
		if (!context.getUser().hasRole(context, "ReferringDoctor"))
			return null;

		EntityFindConstraints constraints = entityCollection.createConstraints(context);

		// Filter for the current user
		if (context.getUser().getPerson(context) instanceof PtsDoctor) {
			constraints.andExpression(constraints.eq(context, "referringDoctor", (PtsDoctor) context.getUser()
					.getPerson(context)));
			return constraints;
		} else {
			constraints.andExpression(constraints.in(context, "UID", new Object[0]));
			return constraints;
		}
	}
}
