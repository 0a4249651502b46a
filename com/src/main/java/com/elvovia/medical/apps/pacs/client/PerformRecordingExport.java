/*
 * Writes the sound of each voice recording selected in a list as a WAV file into the folder named
 * in the workstation settings file. A failure on any recording stops the export as a
 * NoahException, and files already written stay in place.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.IniEditor;
import com.elvovia.noah.entities.Entity;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class PerformRecordingExport extends DefaultClientTaskButton {

	private static final long serialVersionUID = -6972739557191713357L;
  
	@Override
	public void run(ClientTaskExecutionContext ctx1) throws NoahException {

		NoahContext ntx = ctx1.getNoahContext();
		
		InfoView view = ctx1.getViewContext();
		
		if (!(view instanceof EntityView)){
			view = view.getParentView();
		}

		// The selected rows of the list; none selected has been alerted already.
		Entity[] entities = ((CollectionView) ctx1.getViewContext()).getSelectedEntities();
		if (entities == null)
			return;
		try {
			IniEditor iniEditor = new IniEditor();
			// The output folder comes from the OutputDirectory key of the settings file's
			// dictation section.
			iniEditor.load("workstation.ini");
			File folder = new File(iniEditor.get("SiemensDictation", "OutputDirectory"));
			// Each recording's sound is written as "<recording UID>.wav".
			for (Entity entity : entities)
				AudioSystem.write(((PtsDiagnosisVoiceRec) entity).getRecording(ntx).createAudioInputStream(),
						AudioFileFormat.Type.WAVE, new File(folder, entity.getUID() + ".wav"));
		} catch (Exception e) {
			// Any exception, from the settings file, a cast or the audio write, is turned into a
			// NoahException.
			throw NoahException.toNoahException(e);
		}
	}
	
	@Override
	public void refreshViews(ClientTaskExecutionContext ctx) {
		
		InfoView view = ctx.getViewContext();		
		// The list view is refreshed after the export.
		view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
		
	}
	
	@Override

	public void refreshElementStatus(ActionElement element, 
									InfoView activeView) {					
	
		activeView.getContext();
		
		if (!(activeView instanceof EntityView)){
			activeView = activeView.getParentView();
		}
		
	}
	

}
