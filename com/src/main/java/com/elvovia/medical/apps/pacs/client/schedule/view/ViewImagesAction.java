/*
 * Shows the images of a scheduled exam. bind resolves the calendar activity to a ScheduledActivity
 * through the view's info source, and actionPerformed passes that single entity to
 * ShowImagesButton.show in the client frame.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.client.images.ShowImagesButton;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.solterio.calendar.activity.Activity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the images of the examination chosen through bind in the imaging viewer.
 */
class ViewImagesAction extends AbstractAction {

    private static final long serialVersionUID = 2316650197431859123L;
    JSchedule schedule;
    String label;

    ScheduledActivity scheduledActivity;

    public ViewImagesAction(JSchedule schedule) {
        super("ShowImages");
        this.schedule = schedule;
        label = StringDictionary.getInstance().getString("Button.ShowImages.label");
    }

    public String getLabel() {
        return label;
    }

    public void bind(Activity activity) {
        JScheduleView view = schedule.getView();
        NoahContext ctx = view.getViewContainer().getClientFrame().getClientContext();
        // Cleared first, so a failed lookup leaves the action unbound rather than still holding an
        // earlier activity; the exception is only logged.
        scheduledActivity = null;
        try {
            scheduledActivity = ((ScheduledActivityBase) view.getInfoSource()).getScheduledActivity(ctx, activity);
        } catch (Exception ex) {
            ctx.logException(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When the action is unbound, it does nothing.
        if (scheduledActivity != null) {
            // The viewer takes an array of entities; this array holds only the bound activity.
            ShowImagesButton.show(schedule.getView().getViewContainer().getClientFrame(), new Entity[]{scheduledActivity});
        }
    }
}
