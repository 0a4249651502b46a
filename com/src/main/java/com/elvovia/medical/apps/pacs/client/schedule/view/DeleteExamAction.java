/*
 * A Swing action that deletes the examination bound to a calendar activity, after the user
 * confirms. bind resolves the Activity to a ScheduledActivity through the view's info source, cast
 * to ScheduledActivityBase. actionPerformed asks for confirmation and, on Yes, removes the entity
 * by UID from its own collection inside an EntitySession, then refreshes the view. Lookup errors
 * are only logged, while deletion errors also reach the message view.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntitySession;
import com.solterio.calendar.activity.Activity;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class DeleteExamAction extends AbstractAction {

  /**
 * The serial UUID.
 */
private static final long serialVersionUID = 3963612694606348656L;
JSchedule schedule;
  String label;
  
  /**
   * The activity to delete, or null when nothing is bound or the last lookup failed.
   */
  ScheduledActivity scheduledActivity;

  public DeleteExamAction(JSchedule schedule) {
    super("DeleteEntity");
    this.schedule = schedule;
    label = StringDictionary.getInstance().getString(
        "Button.DeleteEntity.label");
  }

  public String getLabel() {
    return label;
  }

  public void bind(Activity activity) {
    JScheduleView view = schedule.getView();
    NoahContext ctx = view.getViewContainer().getClientFrame()
        .getClientContext();
    // Cleared first so that a failed lookup cannot leave an earlier binding in place to be
    // deleted.
    scheduledActivity = null;
    try {
      scheduledActivity = ((ScheduledActivityBase) view.getInfoSource())
          .getScheduledActivity(ctx, activity);
    } catch (Exception ex) {
      ctx.logException(ex);
    }

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    JScheduleView view = schedule.getView();
    NoahContext ctx = view.getViewContainer().getClientFrame()
        .getClientContext();
    // With nothing bound, the click does nothing and shows no dialog.
    if (scheduledActivity != null) {
      // Only Yes proceeds; No, Cancel or closing the dialog leave everything as it is.
      if (JOptionPane.showConfirmDialog(
          schedule,
          StringDictionary.getInstance().getString(
              "Messages.Confirm.DeleteExam"),
          StringDictionary.getInstance().getString(
              "Messages.Confirm.DeleteExam.title"),
          JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
        try {
          // The removal runs inside process, which is invoked through execute;
          // DeleteExamAction.this is needed because the code sits in an anonymous subclass.
          new EntitySession( ctx) {

            @Override
            protected void process() throws NoahException {
              DeleteExamAction.this.scheduledActivity.getCollection().removeEntity( ctx,
                      DeleteExamAction.this.scheduledActivity.getUID());
            }
          }.execute();
          // The refresh and message clearing happen only after the removal returns without an
          // exception.
          view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE));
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
  }
}
