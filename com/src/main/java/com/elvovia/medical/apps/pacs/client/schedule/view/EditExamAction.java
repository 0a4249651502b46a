/*
 * A Swing action that opens the examination bound to a calendar activity in the schedule's editor.
 * bind resolves the Activity to a ScheduledActivity through the view's ScheduledActivityBase info
 * source. actionPerformed opens the editor with the PtsImagingExamination spec from the
 * "pts.patients.Examinations" view spec. It reports a save back to the info source only when the
 * editor returns true, and then refreshes the view.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.server.services.client.ClientService;
import com.solterio.calendar.activity.Activity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EditExamAction extends AbstractAction {

  /**
	 * The serial UUID.
	 */
  private static final long serialVersionUID = 5021734030970866381L;
  JSchedule schedule;
  String label;

  ScheduledActivity scheduledActivity;

  public EditExamAction(JSchedule schedule) {
    super("EditEntity");
    this.schedule = schedule;
    label = StringDictionary.getInstance().getString("Button.EditEntity.label");
  }

  public String getLabel() {
    return label;
  }

  public void bind(Activity activity) {
    // Allow for a scheduledActivity to be "rebound". 
    JScheduleView view = schedule.getView();
    NoahContext ctx = view.getViewContainer().getClientFrame()
        .getClientContext();
    // Cleared before the lookup so that a failed lookup leaves nothing bound instead of the
    // previous activity.
    scheduledActivity = null;
    try {
      scheduledActivity = ((ScheduledActivityBase) view.getInfoSource())
          .getScheduledActivity(ctx,activity);
    } catch (Exception ex) {
      ctx.logException(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    JScheduleView view = schedule.getView();
    NoahContext ctx = view.getViewContainer().getClientFrame()
        .getClientContext();
    ClientService client = ctx.getNode().getClientService();
    try {
      // The spec lookup runs even when nothing is bound, so a lookup failure reaches the catch
      // block and the message view in either case.
      CollectionViewSpec ptsExamsViewSpec =
      		(CollectionViewSpec) client.getViewSpec( ctx, "pts.patients.Examinations");
      EntityViewSpec entitySpec = ptsExamsViewSpec.getEntitySpec(PtsImagingExamination.class);
      if (scheduledActivity != null) {
        // activitySaved is called only when openActivityEditor returns true, but the refresh below
        // runs whatever it returns.
        if (schedule.openActivityEditor(scheduledActivity, entitySpec,
            "entityview.EditEntity"))
          ((ScheduledActivityBase) view.getInfoSource())
              .activitySaved(scheduledActivity);
        view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE));
      }
      // Reached whenever no exception was thrown, including when no activity is bound.
      MessageView msg = view.getViewContainer().getMessageView();
      if (msg != null) {
        msg.clearMessages();
      }
    } catch (Exception ex) {
      MessageView msg = view.getViewContainer().getMessageView();
      if (msg != null) {
        msg.clearMessages();
        msg.addContextMessages(ctx);
      }
      ctx.logException(ex);
    }
  }
}
