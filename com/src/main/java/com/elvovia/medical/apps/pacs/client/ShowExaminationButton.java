/*
 * Shows the examination linked to a diagnosis voice recording in a dialog. run reads the recording
 * from the entity view or its parent, looks up its examination and opens it in the view's current
 * mode. refreshViews updates that view, and refreshElementStatus enables the button only while the
 * recording has an examination.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import javax.swing.SwingUtilities;

/**
 * Presents information regarding the exam of a diagnosis voice recording
 */
public class ShowExaminationButton extends DefaultClientTaskButton
{
	private static final long serialVersionUID = -6508515344133610127L;

	@Override
	public void run( ClientTaskExecutionContext ctx ) throws NoahException
	{
		NoahContext ntx = ctx.getNoahContext();
		InfoView view = ctx.getViewContext();

		// A button placed in a child view works on the parent view. The later cast expects this to
		// be an entity view holding a PtsDiagnosisVoiceRec.
		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

		StringDictionary sdic = StringDictionary.getInstance();
		String title = sdic.getString( "Dialog.Examination.title" );
		final InfoViewDialog dialog = view.getViewContainer().getClientFrame().getInfoViewDialog( title );
		// A final copy is needed because the anonymous Runnable can only capture effectively final
		// locals, and view is reassigned above.
		final InfoView finalView = view;

		PtsDiagnosisVoiceRec recording = (PtsDiagnosisVoiceRec)( (EntityView)view ).getEntity();
		PtsExamination exam = recording.getExamination( ntx );

		// The exam is always shown with the PtsImagingExamination spec from the examinations
		// collection view, whatever its concrete class is.
		EntityViewSpec spec = ( (CollectionViewSpec)( ClientSpecRepository.getInstance()
			.getViewSpec( "pts.patients.Examinations" ) ) ).getEntitySpec( PtsImagingExamination.class );
		// The dialog opens in whatever mode the recording's view is in at this moment.
		String modeName = view.getCurrentModeSpec().getModeName();
		final InfoViewsContents contents = new InfoViewsContents( view, spec, modeName, exam );

		try
		{
			// The open runs on the event dispatch thread while this task waits; failures there are
			// logged, not rethrown.
			SwingUtilities.invokeAndWait( new Runnable()
			{
				@Override
				public void run()
				{
					dialog.open( finalView, contents );
				}
			} );
		}
		catch ( Exception e )
		{
			ntx.logException( e );
		}
	}

	@Override
	public void refreshViews( ClientTaskExecutionContext ctx )
	{
		InfoView view = ctx.getViewContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

		view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE ) );
	}

	@Override
	public void refreshElementStatus( ActionElement control, InfoView view )
	{
		NoahContext ntx = view.getContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

		try
		{
			PtsDiagnosisVoiceRec recording = (PtsDiagnosisVoiceRec)view.getInfoSource();
			PtsExamination exam = recording.getExamination( ntx );
			control.setEnabled( exam != null );
		}
		catch ( Exception e )
		{
			ntx.logException( e );
		}
	}

}
