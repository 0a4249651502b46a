/*
 * Button task that saves a text view's edited content into its entity's collection and then
 * refreshes the view. run and refreshViews share the entityUID field. run sets it to the stored
 * entity's UID when it saves. refreshViews uses that UID to reload the entity, then resets the
 * field.
 */
package com.elvovia.noah.client.rich.view.text.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

public class SaveTextButton extends DefaultClientTaskButton {
	
	private static final long serialVersionUID = 8339337620141728565L;
	long entityUID;
	
	public void run(ClientTaskExecutionContext taskContext) throws NoahException {

		NoahContext noahContext = taskContext.getNoahContext();
		TextView view = (TextView) taskContext.getViewContext();
		TextViewSpec spec = (TextViewSpec) view.getSpec(); 
		// Long.MAX_VALUE marks that nothing was saved in this run.
		entityUID = Long.MAX_VALUE;

		if (view.isModified()) {
			
			Entity entity = (Entity) view.getInfoSource();
			spec.setTextContent(noahContext, entity, view.getTextContent());
			entityUID = entity.getCollection().putEntity(noahContext, entity);
			
			// mark master view as modified
			if (parameters != null) ((Parameters)parameters).masterView.setIsModified (true);
			
			// Clearing the flag after the put means a second click with no new edits skips the
			// save.
			view.setIsModified(false);
		}
	}
	
	public void refreshViews(ClientTaskExecutionContext taskContext) {
		
		InfoView context = taskContext.getViewContext();
		NoahContext noahContext = taskContext.getNoahContext();
		InfoViewContainer container = context.getViewContainer();
		
		try {
			// Rebinds only after a save in run that raised no execution exception; otherwise the
			// view keeps its current entity.
			if (entityUID != Long.MAX_VALUE && taskContext.getExecutionException() == null) {
				Entity entity = (Entity) context.getInfoSource();
				// Loads the stored entity by the UID that putEntity returned, so the view shows
				// the collection's copy.
				entity = entity.getCollection().getEntity(noahContext, entityUID);
				context.bindInfoSource(entity);
			}
		} catch (Exception err) { noahContext.logException(err); }
		
		context.refresh(new RefreshEvent(context, RefreshEvent.UPDATE));
		container.requestViewFocusAt(context, 0);
		
		// Resets the marker so a later refresh without a save does not reload the entity.
		entityUID = Long.MAX_VALUE;
	}	
	
	public static class Parameters implements ActionControlSpec.Parameters {
		
		public InfoView masterView;
		
		public Parameters (InfoView masterView) {
			this.masterView = masterView;
		}
	}
}
