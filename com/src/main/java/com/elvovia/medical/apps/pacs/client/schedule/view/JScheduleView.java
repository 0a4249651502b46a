/*
 * A JInfoView that hosts a JSchedule over a ScheduledActivityBase info source. createView builds
 * the schedule, and until that runs, schedule is null, so updateView does nothing. A refresh
 * reloads the info source for the schedule's current date range, then redraws the schedule. The
 * header shows a localized title with " *" appended while the source is modified.
 * setScheduleLayout and printSchedule pass straight through to the schedule.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.InfoSource;

import java.awt.Component;
import java.awt.Container;

public class JScheduleView extends JInfoView {

	/**
	 * The serial UUID.
	 */
	private static final long serialVersionUID = 755214520757264252L;
	/**
	 * Created in createView and null before it runs.
	 */
	JSchedule schedule;
	
	public JScheduleView(InfoViewContainer container, InfoView infoView, int mode) {
		super(container, infoView, mode);
	}

	@Override
	public void onAction(ActionElement action) throws NoahException {
	}
	
	@Override
	public void bindInfoSource( InfoSource infoSource){
		NoahContext ctx = getContext();
		try {
			// A null source is replaced with a new ScheduledActivityBase tied to this view,
			// because the exam actions and updateView cast the info source to that type.
			if(infoSource == null)
				infoSource = new com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase(this);
			
			super.bindInfoSource( infoSource);
		} catch (Exception ex) {
			ctx.logException( ex);
		}
	}
	
	public void setScheduleLayout(String layout){
		schedule.setScheduleLayout(layout);
	}
	
	@Override
	public void updateView(RefreshEvent event){
		ScheduledActivityBase sab = (ScheduledActivityBase)getInfoSource();
		if( sab != null && schedule != null){
			// The data is reloaded for the visible date range before the schedule redraws, so the
			// redraw shows the new data.
			sab.refresh(schedule.getCurrentDateRange());
			schedule.refresh();
			validate();
			repaint();
		}
	}
	
	@Override
	public void updateHeader(RefreshEvent event){
		String title = 
				StringDictionary.getInstance().getString(
						"Label.pts.schedule.Schedule");
		ScheduledActivityBase sab = (ScheduledActivityBase)getInfoSource();
		if( sab != null){
			if (sab.isModified())
				title += " *";
		}
		setTitleText("<html><b>" + title + "</b></html>");
	}

	public void printSchedule(){
		schedule.printSchedule();
	}

	/**
	 * Forces the parent container to lay out now and, inside an InfoViewDialog, lets the dialog
	 * fit its bounds to the new size.
	 */
	protected void layoutContainer(){
		Container viewContainer = (Container)getViewContainer();
		if (viewContainer != null){
			viewContainer.getLayout().layoutContainer(viewContainer);
			viewContainer.validate();
		}
		ClientFrame clientFrame = getViewContainer().getClientFrame();
		if (clientFrame instanceof InfoViewDialog)
			((InfoViewDialog)clientFrame).adjustBounds();
	}

	public void adjustSize(){
		setPreferredSize(getCurrentModeSpec().getPreferredSize());
		layoutContainer();
	}

	@Override
	protected void createView() {
		super.createView();
		// The size comes from the current mode spec and is applied before the schedule is created
		// and installed as the view pane.
		adjustSize();
		
		schedule = new JSchedule(this);
		setViewPane(schedule);
		schedule.setVisible( true);
	}

	@Override
	protected Component getLastFocusedComponent() {
		return schedule;
	}
}
