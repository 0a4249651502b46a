/*
 * Client button that replaces the examination in an entity view with a chosen examination still in
 * the ordered state. run() queues the work on the Swing event thread. There getOrderedExam() opens
 * a selection dialog over examinations filtered to state code 110, and to the user's departments
 * when the user has a person record. The chosen examination takes the current exam's date and
 * time, moves to state 120, and is bound to the view in edit mode.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.expression.EqualsOp;

import java.util.Date;

import javax.swing.SwingUtilities;

public class OrderedExamsButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = 7242169607918581473L;

	public String getName() {
		return "OrderedExams";
	}

	/**
	 * Builds the search filter and a copy of the examinations collection view spec with two extra
	 * action buttons, then opens a modal selection over them. The caller treats a null result as
	 * no selection.
	 */
	protected PtsImagingExamination getOrderedExam(final NoahContext ctx, PtsImagingExamination entity, final InfoView view) throws NoahException {

		ActionButtonSpec orderButton 	= new ActionButtonSpec("ShowExaminationOrder", ShowExamOrderButton.class);
		ActionButtonSpec patientButton 	= new ActionButtonSpec("ShowPatient", ShowPatientButton.class);

		// build constraints

		EntityFindConstraints constraints = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations").createConstraints(ctx);

		EqualsOp stateConstraint = constraints.eq(ctx, "state.code", "110");	//ordered state

		// - apply user department

		PtsPerson person = (PtsPerson)ctx.getUser().getPerson(ctx);

		// With a person, the filter is (category department in the person's departments or
		// modality department in them) and ordered state. Without one, it is the ordered state
		// alone.
		if (person != null)
			constraints.orExpression
				(constraints.and (
					constraints.or(
							constraints.in(ctx, "category.department", person.getDepartments(ctx)),
							constraints.in(ctx, "modality.department", person.getDepartments(ctx))),
					stateConstraint));
		else
			constraints.setExpression(stateConstraint);

		// find examination dialog

		String title = StringDictionary.getInstance().getString("Dialog.OrderedExams.title");

		EntitySelectionDialog dialog = view.getViewContainer().getClientFrame().getSelectionDialog(title);

		// create view spec

		ClientSpecRepository ref = ClientSpecRepository.getInstance();

		CollectionViewSpec cViewSpec = (CollectionViewSpec)ref.getViewSpec("pts.patients.Examinations");

		// The separator, the two buttons and the filter below are applied to this copy, not to the
		// spec held by the repository.
		cViewSpec = cViewSpec.copy("pts.patients.Examinations");

		ActionBarSpec mainActionBar = cViewSpec.getModeSpec("collectionview.Select").getMainActionBar();

		mainActionBar.addSeparator();
		mainActionBar.addAction(patientButton);
		mainActionBar.addAction(orderButton);
		cViewSpec.setFilter(constraints);

		// open dialog and set examination

		InfoViewsContents contents = new InfoViewsContents(cViewSpec, "collectionview.Select");
		contents.setInfoSource(cViewSpec.getEntityCollection(ctx));

		dialog.open(view, contents);

		return (PtsImagingExamination)dialog.getSelectedEntity();
	}

	/**
	 * Reads the view and its examination at once, then opens the dialog later on the event thread,
	 * so this method returns before a choice is made. Errors inside the runnable are logged, not
	 * thrown.
	 */
	@Override
	public void run(ClientTaskExecutionContext ctx1) throws NoahException {

		final NoahContext ctx = ctx1.getNoahContext();
		
		final JEntityView view = (JEntityView) ctx1.getViewContext();
		
		final PtsImagingExamination exam = (PtsImagingExamination) view.getEntity();
		
		try {
			
			SwingUtilities.invokeLater(
			
				new Runnable() {									
					public void run(){
						try {
							
							PtsImagingExamination ordered = getOrderedExam(ctx, exam, view);
							
							if (ordered != null) {
								
								// change state of ordered examination
								
								Date d = exam.getDate(ctx);
								// The chosen order inherits the date and time of the examination
								// currently shown, then moves to state 120.
								Date t = exam.getTime(ctx);
								ordered.setDate(ctx, d);
								ordered.setTime(ctx, t);
								ordered.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, "120"), false);
								
								// Switches to edit mode before binding, so the chosen examination
								// is shown ready for editing.
								view.setMode("entityview.EditEntity"); //back to editing modality
								view.bindInfoSource(ordered);
								view.onShow();
								view.refresh(new RefreshEvent(view, RefreshEvent.SHOW));
								
							}
							
						} catch (NoahException err) {
							ctx.logException(err);
						}
					}
				});
			
		} catch (Exception err) {
			ctx.logException(err);
		}


	}


	public void refreshViews(ClientTaskExecutionContext ctx) {
		InfoView view = ctx.getViewContext();
		view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
	}
	
	@Override
	public void refreshElementStatus(ActionElement element, 
			InfoView activeView) {					
	
		// Always enabled, whatever the active view.
		element.setEnabled(true);
		
	}


}
