/*
 * Imports the sound files in the folder named in workstation.ini as new voice recordings in the
 * patients' recording collection, then refreshes the view the button ran in.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.fields.JSoundRecorder;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.IniEditor;
import com.elvovia.noah.entities.EntityCollection;

import java.io.File;
import java.util.Date;

public class RefreshRecordingImport extends DefaultClientTaskButton
{
	private static final long serialVersionUID = -6972739557191713357L;

	/**
	 * Any exception while loading the ini file, listing the folder or reading and storing a file
	 * is rethrown as a NoahException. Files handled before the failure stay imported and are
	 * already deleted, while the failing file and later ones stay in the folder.
	 */
	@Override
	public void run( ClientTaskExecutionContext ctx ) throws NoahException
	{
		NoahContext ntx = ctx.getNoahContext();
		InfoView view = ctx.getViewContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

		try
		{
			IniEditor iniEditor = new IniEditor();
			iniEditor.load( "workstation.ini" );
			EntityCollection recordings = EntitiesSetup.getPtsBase( ntx ).getEntityCollection( ntx,
					"pts.patients.DiagnosisVoiceRecs" );
			// Each file becomes a recording with no examination, dated by the file's time; the file
			// then leaves the folder, so that the next import does not add it again.
			for ( File file : new File( iniEditor.get( "SiemensDictation", "InputDirectory" ) ).listFiles( File::isFile ) )
			{
				PtsDiagnosisVoiceRec recording = new PtsDiagnosisVoiceRec( ntx, recordings );
				// lastModified gives milliseconds since the epoch, which the Date constructor
				// takes directly, so the recording carries the file's modification time.
				recording.setDate( new Date( file.lastModified() ) );
				recording.setRecording( ntx, JSoundRecorder.readSoundFile( file ) );
				recordings.putEntity( ntx, recording );
				// Deletion comes only after putEntity returns, so a file whose read or store
				// throws stays in the folder for the next import.
				file.delete();
			}
		}
		catch ( Exception e )
		{
			throw NoahException.toNoahException( e );
		}
	}

	/**
	 * Only the view the button ran in is refreshed, with an UPDATE event, so the newly stored
	 * recordings can appear there.
	 */
	@Override
	public void refreshViews( ClientTaskExecutionContext ctx )
	{
		InfoView view = ctx.getViewContext();
		view.refresh( new RefreshEvent( view, RefreshEvent.UPDATE ) );
	}

	@Override
	public void refreshElementStatus( ActionElement control, InfoView view )
	{
		NoahContext ntx = view.getContext();

		if ( !( view instanceof EntityView ) )
			view = view.getParentView();

	}

}
