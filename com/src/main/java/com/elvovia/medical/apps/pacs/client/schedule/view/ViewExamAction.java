/*
 * Opens a scheduled exam in the schedule's activity editor. bind resolves the calendar activity to
 * a ScheduledActivity through the view's info source and stores it. actionPerformed then finds the
 * entity view spec for PtsImagingExamination in the "pts.patients.Examinations" collection view
 * spec and hands both to the schedule's editor.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.server.services.client.ClientService;
import com.solterio.calendar.activity.Activity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the examination chosen through bind in the schedule's activity editor, read only.
 */
class ViewExamAction extends AbstractAction {

    private static final long serialVersionUID = -4127520923385271940L;
    JSchedule schedule;
    String label;

    /**
     * Set by bind and read by actionPerformed.
     */
    ScheduledActivity scheduledActivity;

    public ViewExamAction(JSchedule schedule) {
        super("ViewEntity");
        this.schedule = schedule;
        label = StringDictionary.getInstance().getString("Button.ViewEntity.label");
    }

    public String getLabel() {
        return label;
    }

    /**
     * A failed lookup leaves the action unbound, so actionPerformed opens nothing.
     */
    public void bind(Activity activity) {
        JScheduleView view = schedule.getView();
        NoahContext ctx = view.getViewContainer().getClientFrame().getClientContext();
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
        NoahContext ctx = view.getViewContainer().getClientFrame().getClientContext();
        ClientService client = ctx.getNode().getClientService();
        MessageView msg = view.getViewContainer().getMessageView();
        try {
            // When the action is unbound, nothing opens, but the message view is still cleared
            // below.
            if (scheduledActivity != null) {
                // Any exception from here on, including a failed cast when this spec is not a
                // collection view spec, goes to the catch below.
                CollectionViewSpec ptsExamsViewSpec = (CollectionViewSpec) client.getViewSpec(ctx, "pts.patients.Examinations");
                EntityViewSpec entitySpec = ptsExamsViewSpec.getEntitySpec(PtsImagingExamination.class);
                schedule.openActivityEditor(scheduledActivity, entitySpec, "entityview.ViewEntity");
            }
            if (msg != null) {
                msg.clearMessages();
            }
        } catch (Exception ex) {
            // On failure the view's messages are replaced with those gathered in the context, and
            // then the exception is logged; without a message view, only the logging happens.
            if (msg != null) {
                msg.clearMessages();
                msg.addContextMessages(ctx);
            }
            ctx.logException(ex);
        }
    }
}
