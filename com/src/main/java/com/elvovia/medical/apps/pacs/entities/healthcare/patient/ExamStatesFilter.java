/*
 * Limits the selectable exam states to those the workflow service allows next for the given
 * examination. System administrators get null instead of constraints.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

/**
 * A dynamic filter implementation restricting exam states to the next
 * workflow states of the examination
 */
public class ExamStatesFilter implements CollectionViewSpec.DynamicFilter {
	private static final long serialVersionUID = 8699774797753098420L;

	public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity exam)
			throws NoahException {
		
		if(context.getUser().hasRole(context, "SystemAdministrator"))
			return null;
		
		// The exam argument must be a PtsExamination; any other entity type fails here with a
		// ClassCastException, while null passes through to the workflow service.
		PtsExamination examination = (PtsExamination) exam;		
		
		return WorkflowService.getInstance().getNextExamStatesFindConstraints(context, examination);
	}
}
