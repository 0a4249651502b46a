/*
 * A Swing action that creates a new imaging examination and opens it in the schedule's activity
 * editor. A caller first calls bind with a date range and a modality, either of which may be null.
 * actionPerformed then builds the examination through createScheduledActivity and takes the
 * PtsImagingExamination entity spec from the "pts.patients.Examinations" collection view spec. It
 * opens the editor with that spec and refreshes the view. Failures are logged through the client
 * context, and failures in actionPerformed also replace the message view's contents with the
 * context's messages.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.client.ClientService;
import com.solterio.util.dates.ImmutableDateRange;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AddExamAction extends AbstractAction {

  /**
	 * The serial UUID.
	 */
	private static final long serialVersionUID = -7365160266453485087L;
	/**
	 * Owning schedule; its view supplies the client context, the info source and the message view
	 * on every call.
	 */
	JSchedule schedule;
    String label;
  
    /**
     * Values set by bind; they persist across clicks until bind is called again, and null means
     * the matching field is left unset on the new examination.
     */
    ImmutableDateRange dateRange;
    PtsModality modality;
  
    public AddExamAction(JSchedule schedule) {
        super("AddEntity");
        this.schedule = schedule;
        label = StringDictionary.getInstance().getString("Button.AddEntity.label");
    }

    public String getLabel(){
        return label;
    }

    /**
     * Only stores the values; nothing is created until actionPerformed runs.
     */
    public void bind(ImmutableDateRange dateRange, PtsModality modality){
        this.dateRange = dateRange;
        this.modality = modality;
    }

    /**
     * Returns null when any step throws, because the exception is logged and swallowed here;
     * actionPerformed checks for null before opening the editor.
     */
    protected ScheduledActivity createScheduledActivity(NoahContext ctx){
        ScheduledActivity scheduledActivity = null;
        try {
        		EntityCollection ec = EntitiesSetup.getPtsBase( ctx).getEntityCollection( ctx,
        				"pts.patients.Examinations");
            // The entity is created against the examinations collection fetched just above, so it
            // belongs to that collection.
            scheduledActivity = new PtsImagingExamination( ctx, ec);
            if(dateRange != null){
                scheduledActivity.setStartDate(ctx, dateRange.getStartTime());
                scheduledActivity.setEndDate(ctx, dateRange.getEndTime(false));
            }
            // The cast below holds because the object was created as a PtsImagingExamination
            // above.
            if(modality != null){
                ((PtsImagingExamination)scheduledActivity).setModality(ctx, modality);
            }
        } catch (Exception ex) {
            ctx.logException(ex);
        }
        return scheduledActivity;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JScheduleView view = schedule.getView();
        NoahContext ctx = view.getViewContainer().getClientFrame().getClientContext();
        ClientService client = ctx.getNode().getClientService();
        try {
            ScheduledActivity scheduledActivity = createScheduledActivity(ctx);
            CollectionViewSpec ptsExamsViewSpec =
            		(CollectionViewSpec) client.getViewSpec( ctx, "pts.patients.Examinations");
            EntityViewSpec entitySpec = ptsExamsViewSpec.getEntitySpec(PtsImagingExamination.class);
            // If creation failed, no editor opens and no refresh is sent, but the message view is
            // still cleared below.
            if(scheduledActivity != null){
                schedule.openActivityEditor(scheduledActivity, entitySpec, "entityview.AddEntity");
                // The refresh is sent after openActivityEditor returns, so the view reloads with
                // whatever the editor left behind.
                view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE));
            }
            MessageView msg = view.getViewContainer().getMessageView();
            if(msg != null){
            	msg.clearMessages();
            }
        } catch (Exception ex) {
            // On failure the old messages are replaced by those collected in the context, then the
            // exception is logged.
            MessageView msg = view.getViewContainer().getMessageView();
            if(msg != null){
                msg.clearMessages();
                msg.addContextMessages(ctx);
            }
            ctx.logException(ex);
        }
    }
}
