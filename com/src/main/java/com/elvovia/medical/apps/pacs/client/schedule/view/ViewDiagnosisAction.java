/*
 * Opens the diagnosis of a scheduled imaging exam from the schedule. bind must come before
 * actionPerformed: it resolves the calendar activity to its ScheduledActivity through the view's
 * info source and stores the edit flag, and actionPerformed then uses both.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.client.diagnosis.ShowDiagnosisButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.solterio.calendar.activity.Activity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the diagnosis of the examination chosen through bind: for editing when the exam can be
 * opened, read only otherwise.
 */
class ViewDiagnosisAction extends AbstractAction {

    private static final long serialVersionUID = -6803716331460712905L;
    JSchedule schedule;
    String label;

    /**
     * Result of the last bind; null when that lookup failed.
     */
    ScheduledActivity scheduledActivity;
    /**
     * Picks the view mode: "entityview.EditEntity" when true, "entityview.ViewEntity" otherwise.
     */
    boolean editable;

    public ViewDiagnosisAction(JSchedule schedule) {
        super("ShowDiagnosis");
        this.schedule = schedule;
        label = StringDictionary.getInstance().getString("Button.ShowDiagnosis.label");
    }

    public String getLabel() {
        return label;
    }

    public void bind(Activity activity, boolean editable) {
        JScheduleView view = schedule.getView();
        NoahContext ctx = view.getViewContainer().getClientFrame().getClientContext();
        this.editable = editable;
        // Cleared first, so a failed lookup does not leave the activity of an earlier bind in
        // place; the exception is logged and not rethrown.
        scheduledActivity = null;
        try {
            scheduledActivity = ((ScheduledActivityBase) view.getInfoSource()).getScheduledActivity(ctx, activity);
        } catch (Exception ex) {
            ctx.logException(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JScheduleView view = schedule.getView();
        // A null or non-imaging activity fails this test, and the action then does nothing.
        if (scheduledActivity instanceof PtsImagingExamination) {
            ShowDiagnosisButton.show(view.getViewContainer().getClientFrame(), view, (PtsImagingExamination) scheduledActivity,
                    editable ? "entityview.EditEntity" : "entityview.ViewEntity");
        }
    }
}
