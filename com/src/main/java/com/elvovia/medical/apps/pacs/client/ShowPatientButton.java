/*
 * Opens, in a dialog, the patient behind the imaging exam or exam order that is selected or shown.
 * run, refreshViews and refreshElementStatus all pass the view through getAppropriateView first,
 * so a button in a child view acts on its parent. run then resolves the patient, builds the
 * contents from the patients collection's entity spec and opens the dialog on the Swing event
 * thread.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.InfoSource;

import javax.swing.SwingUtilities;

/**
 * Performs a drill down operation and shows information about the target patient for a given exam or exam order.
 */
public class ShowPatientButton extends DefaultClientTaskButton
{
	private static final long serialVersionUID = 6776260251411099411L;

	@Override
	public void run( ClientTaskExecutionContext ctx ) throws NoahException
	{
		NoahContext ntx = ctx.getNoahContext();
		InfoView view = getAppropriateView( ctx.getViewContext() );

		StringDictionary sdic = StringDictionary.getInstance();
		final String title = sdic.getString( "Dialog.Patient.title" );

		final InfoViewDialog dialog = view.getViewContainer().getClientFrame().getInfoViewDialog( title );
		final InfoView finalView = view;

		// A collection view supplies its selected entity, and any other view is cast to
		// EntityView. A null entity ends run with no dialog.
		Entity e = null;
		if ( view instanceof CollectionView )
			e = ( (CollectionView)view ).getSelectedEntity();
		else
			e = ( (EntityView)view ).getEntity();
		if ( e == null )
			return;
		PtsPatient patient = null;
		// Class equality is used rather than instanceof, so subclasses of either type give no
		// patient and run returns without a message.
		if ( e.getClass() == PtsImagingExamination.class )
			patient = ( (PtsImagingExamination)e ).getPatient( ntx );
		else if ( e.getClass() == PtsExaminationOrder.class )
			patient = ( (PtsExaminationOrder)e ).getPatient( ntx );

		if ( patient == null )
			return;

		EntityViewSpec spec = ( (CollectionViewSpec)( ClientSpecRepository.getInstance()
			.getViewSpec( "pts.patients.Patients" ) ) ).getEntitySpec( PtsPatient.class );
		// Opened from a list, the patient uses the view-entity mode; opened from an entity view,
		// it takes that view's current mode.
		String modeName = "";
		if ( view instanceof CollectionView )
			modeName = "entityview.ViewEntity";
		else
			modeName = view.getCurrentModeSpec().getModeName();
		final InfoViewsContents contents = new InfoViewsContents( view, spec, modeName, patient );

		try
		{
			// The open runs on the event dispatch thread while this task waits; any failure is
			// logged.
			SwingUtilities.invokeAndWait( new Runnable()
			{
				@Override
				public void run()
				{
					dialog.open( finalView, contents );
				}
			} );
		}
		catch ( Exception ex )
		{
			ntx.logException( ex );
		}
	}

	@Override
	public void refreshViews( ClientTaskExecutionContext ctx )
	{
		InfoView view = getAppropriateView( ctx.getViewContext() );
		view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE ) );
	}

	@Override
	public void refreshElementStatus( ActionElement control, InfoView view )
	{
		NoahContext ntx = view.getContext();

		view = getAppropriateView( view );

		try
		{
			InfoSource src = view.getInfoSource();
			if ( src.getClass() == PtsImagingExamination.class )
			{
				PtsImagingExamination exam = (PtsImagingExamination)view.getInfoSource();
				control.setEnabled( exam.getPatient( ntx ) != null );
			}
			else if ( src.getClass() == PtsExaminationOrder.class )
			{
				PtsExaminationOrder order = ( (PtsExaminationOrder)view.getInfoSource() );
				control.setEnabled( order.getPatient( ntx ) != null );
			}
		}
		catch ( Exception e )
		{
			ntx.logException( e );
		}
	}

	/**
	 * Moves to the parent only when the view is not an entity view and a parent exists, so a
	 * top-level collection view is returned unchanged.
	 */
	private InfoView getAppropriateView( InfoView view )
	{
		if ( !( view instanceof EntityView ) && view.getParentView() != null )
			view = view.getParentView();
		return view;
	}
}
