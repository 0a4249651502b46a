/*
 * Runs from an imaging examination's entity view and opens a dialog for finding schedule slots for
 * that exam. The button builds a scheduling filter preset with the exam's diagnosing doctor and
 * modality and a window from now to one week ahead, then opens a dialog that edits that filter.
 * The dialog's view spec is built in code: four filter fields plus a detail collection over the
 * filter's "suggestions", whose only action is SelectButton. SelectButton copies the chosen
 * suggestion's start time, doctor and modality onto the exam. Its refreshViews then closes the
 * dialog and refreshes the exam view, but only when run found a selection.
 */
package com.elvovia.medical.apps.pacs.client.schedule;

import com.elvovia.medical.apps.pacs.client.reports.CategoryReportsParams;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsScheduledExaminationSuggestion;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsSchedulingFilter;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.text.SimpleDateFormat;

import javax.swing.SwingUtilities;

import org.joda.time.DateTime;

public class AutoScheduleExamButton extends DefaultClientTaskButton {
	private static final long serialVersionUID = 7242169607918581473L;

	public String getName() {
		return "AutoScheduleExam";
	}
	
    /* (non-Javadoc)
     * @see com.elvovia.noah.client.rich.task.ClientTask#run(com.elvovia.noah.client.rich.task.ClientTaskExecutionContext)
     */
	public void run(ClientTaskExecutionContext ctec) throws NoahException {
        NoahContext nc = ctec.getNoahContext();
        // The cast means the task only works from a JEntityView whose entity is a
        // PtsImagingExamination; any other context fails with ClassCastException.
        final JEntityView opener = (JEntityView) ctec.getViewContext();
        PtsImagingExamination exam = (PtsImagingExamination) opener.getEntity();
        PtsSchedulingFilter schedulingFilter = new PtsSchedulingFilter(nc, null, exam);
        schedulingFilter.setDoctor(nc, exam.getDiagnosingDoctor(nc));
        schedulingFilter.setModality(nc, exam.getModality(nc));
        // The window starts at the current instant and ends exactly seven days later; a run at
        // 10:00 on a Monday gives Monday 10:00 to the next Monday 10:00.
        DateTime actualDate = new DateTime();
        DateTime weekAhead = actualDate.plusWeeks(1);
        schedulingFilter.setStartDate(actualDate.toDate());
        schedulingFilter.setEndDate(weekAhead.toDate());
        
        String dialogTitle = StringDictionary.getInstance().getString("Dialog.ScheduledExamSuggestions.title");
        final InfoViewDialog dialog = opener.getViewContainer().getClientFrame().getInfoViewDialog(dialogTitle);
        // The contents open in "entityview.EditEntity", the same mode the spec sets as default, so
        // the filter fields start out editable.
        final InfoViewsContents dialogContents = new InfoViewsContents(opener, defineSchedulingFilterViewSpec(nc), "entityview.EditEntity", schedulingFilter);
        
        try {
			// invokeAndWait opens the dialog on the Swing event thread and blocks this task until
			// it is open; checked exceptions from it are logged here rather than thrown to the
			// caller.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					dialog.open((InfoView) opener, dialogContents);			
				}
				
			});
		} catch (Exception e) {
			nc.logException(e);
		}        
	}
    
    /**
     * Builds the filter's entity view: two date fields and two option fields, with the suggestions
     * list attached as its detail view.
     */
    protected EntityViewSpec defineSchedulingFilterViewSpec(NoahContext nc) throws NoahException {
        ClientSpecRepository repo = ClientSpecRepository.getInstance();

        Class entityClass = PtsSchedulingFilter.class;

        DetailInfoViewSpec scheduledExamSuggestionsSpec = defineScheduledExamSuggestionsDetailViewSpec(nc);

        CollectionViewSpec doctors = (CollectionViewSpec) repo.getViewSpec("pts.personnel.Doctors");
        CollectionViewSpec modalities = (CollectionViewSpec) repo.getViewSpec("pts.equipment.ModalitiesOnly");

        // Choices come from the repository's doctor and modality collection specs; modalities are
        // shown by name and doctors by fullName.
        OptionsFieldSpec modalityOFS = new OptionsFieldSpec("pts.patients.SchedulingFilter", entityClass, "modality", modalities, "name");
        OptionsFieldSpec doctorOFS = new OptionsFieldSpec("pts.patients.SchedulingFilter", entityClass, "doctor", doctors, "fullName");

        DateFieldSpec startDateDFS = new DateFieldSpec("pts.patients.SchedulingFilter", entityClass, "startDate");
        startDateDFS.setWidth(10);
        startDateDFS.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        DateFieldSpec endDateDFS = new DateFieldSpec("pts.patients.SchedulingFilter", entityClass, "endDate");
        endDateDFS.setWidth(10);
        endDateDFS.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        
        // Each position pair lines up by index with the field array, placing start and end date in
        // the first row and modality and doctor in the second.
        EntityViewSpec viewSpec = EntityViewSpec.createEntityViewSpec(nc,
        		"pts.patients.SchedulingFilter", 
        		null, 
        		entityClass,
        		"pts.patients.SchedulingFilter", 
        		2, 
        		2, 
        		new EntityFieldSpec[] { startDateDFS, endDateDFS, modalityOFS, doctorOFS },
        		new int[][] { {1, 1},
        					{1, 2},
        					{2, 1},
        					{2, 2} },
        		new DetailInfoViewSpec[] { scheduledExamSuggestionsSpec });
        viewSpec.setInfoSourceProvider(CategoryReportsParams.class);
        viewSpec.setDefaultMode("entityview.EditEntity");

        // The edit mode's default main actions are cleared, so RefreshButton is the only action
        // and it re-runs the view refresh after the filter is changed.
        ActionBarSpec mainActionBar = viewSpec.getModeSpec("entityview.EditEntity").getMainActionBar();
        mainActionBar.removeAllActions();
        mainActionBar.addAction(new ActionButtonSpec("RefreshEntities", RefreshButton.class));

        return viewSpec;
    }
	
	/**
	 * Builds the detail list over the filter's "suggestions" property, bound to the
	 * "pts.patients.ScheduledExamSuggestions" entity collection.
	 */
	protected DetailInfoViewSpec defineScheduledExamSuggestionsDetailViewSpec(NoahContext nc) throws NoahException {
		ClientSpecRepository repo = ClientSpecRepository.getInstance();

        Class entityClass = PtsScheduledExaminationSuggestion.class;
		DetailCollectionViewSpec collectionViewSpec = new DetailCollectionViewSpec("pts.patients.ScheduledExamSuggestions", null, "suggestions");
		collectionViewSpec.bindEntityCollection(nc, EntitiesSetup.getCollectionRef(nc, "pts.patients.ScheduledExamSuggestions"));
		
        CollectionViewSpec doctors = (CollectionViewSpec) repo.getViewSpec("pts.personnel.Doctors");
        CollectionViewSpec modalities = (CollectionViewSpec) repo.getViewSpec("pts.equipment.ModalitiesOnly");

        // Dotted paths read the name and fullName of the suggestion's related modality and doctor,
        // so these columns show plain text rather than option lists.
        StringFieldSpec modalityOFS = new StringFieldSpec("pts.patients.ScheduledExamSuggestions", entityClass, "modality.name");
        modalityOFS.setWidth(10);
        modalityOFS.setTextConverter(null);
        
        StringFieldSpec doctorOFS = new StringFieldSpec("pts.patients.ScheduledExamSuggestions", entityClass, "doctor.fullName");
        doctorOFS.setWidth(20);

        DateFieldSpec startTimeDFS = new DateFieldSpec("pts.patients.ScheduledExamSuggestions", entityClass, "startTime");
        startTimeDFS.setWidth(10);
        // Times show abbreviated weekday and month with a 24-hour clock.
        startTimeDFS.setFormat(new SimpleDateFormat("EEE, d MMM yyyy HH:mm"));
        DateFieldSpec endTimeDFS = new DateFieldSpec("pts.patients.ScheduledExamSuggestions", entityClass, "endTime");
        endTimeDFS.setWidth(10);
        endTimeDFS.setFormat(new SimpleDateFormat("EEE, d MMM yyyy HH:mm"));

        EntityFieldSpec[] entityFieldSpecs = {
        		startTimeDFS, endTimeDFS, modalityOFS, doctorOFS};
        
        // The list gets a single view mode, made default, whose main action bar is cut down to
        // SelectButton.
        CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(collectionViewSpec, "collectionview.View");
        modeSpec.setFields(entityFieldSpecs);
        collectionViewSpec.addModeSpec(modeSpec);
        collectionViewSpec.setDefaultMode("collectionview.View");

        ActionBarSpec mainActionBar = collectionViewSpec.getModeSpec("collectionview.View").getMainActionBar();
        mainActionBar.removeAllActions();
        mainActionBar.addAction(new ActionButtonSpec("SelectScheduledSuggestion", SelectButton.class));

        return collectionViewSpec;
    }

    /**
     * Refreshes the view the task ran from with an UPDATE event.
     */
    public void refreshViews(ClientTaskExecutionContext ctec) {
        InfoView viewContext = ctec.getViewContext();
        viewContext.refresh(new RefreshEvent(viewContext, RefreshEvent.UPDATE));
	}

	/**
	 * The button is enabled no matter what the view shows.
	 */
	public void refreshElementStatus(ActionElement actionContainer, InfoView viewContext) {
		actionContainer.setEnabled(true);
	}

	/**
	 * run and refreshViews share the two fields below, so refreshViews acts only on what the
	 * latest run found.
	 */
	public static class SelectButton extends DefaultClientTaskButton {
		private static final long serialVersionUID = 1057852316830861786L;
		
		InfoViewDialog dialog;
		EntityView examView;

	    /* (non-Javadoc)
	     * @see com.elvovia.noah.client.rich.task.ClientTask#run(com.elvovia.noah.client.rich.task.ClientTaskExecutionContext)
	     */
		public void run(ClientTaskExecutionContext ctec) throws NoahException {
	        NoahContext nc = ctec.getNoahContext();

	        // Resetting first means a run without a selection leaves refreshViews doing nothing,
	        // instead of closing a dialog from an earlier run.
	        dialog = null;
	        examView = null;

	        CollectionView schedulingSuggestionsView = (CollectionView) ctec.getViewContext();
			PtsScheduledExaminationSuggestion selectedScheduleSuggestion = (PtsScheduledExaminationSuggestion) schedulingSuggestionsView.getSelectedEntity();
	        if (selectedScheduleSuggestion != null) {
	        	// The filter view's client frame is the dialog itself, and the filter view's
	        	// parent is the exam view that opened the dialog.
	        	dialog = (InfoViewDialog) schedulingSuggestionsView.getParentView().getViewContainer().getClientFrame();
	            examView = (EntityView) schedulingSuggestionsView.getParentView().getParentView();
	            PtsImagingExamination exam = (PtsImagingExamination) examView.getEntity();
	            exam.setStartDate(nc, selectedScheduleSuggestion.getStartTime());
	            exam.setDiagnosingDoctor(nc, selectedScheduleSuggestion.getDoctor(nc));
	            exam.setModality(nc, selectedScheduleSuggestion.getModality(nc), false);
	        }
		}

	    /* (non-Javadoc)
	     * @see com.elvovia.noah.client.rich.task.ClientTask#refreshViews(com.elvovia.noah.client.rich.task.ClientTaskExecutionContext)
	     */
	    public void refreshViews(ClientTaskExecutionContext ctec) {
	    	if ((dialog != null) && (examView != null)) {
	    		// Closing the dialog and then refreshing the exam view makes the view show the
	    		// copied start date, doctor and modality.
	    		dialog.closeDialog();
	    		examView.refresh(new RefreshEvent(examView, RefreshEvent.UPDATE));
	    	}
	    }
	}
	
    /**
     * Has no run of its own; it only refreshes the view it sits on, which in the scheduling dialog
     * is the filter view.
     */
    public static class RefreshButton extends DefaultClientTaskButton {
		private static final long serialVersionUID = 1057852316830861789L;

		public void refreshViews(ClientTaskExecutionContext ctec) {
            InfoView viewContext = ctec.getViewContext();
            viewContext.refresh(new RefreshEvent(viewContext, RefreshEvent.UPDATE));
        }
    }	
}
