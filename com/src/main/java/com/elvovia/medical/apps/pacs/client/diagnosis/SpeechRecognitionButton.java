/*
 * Runs as a client job on a text view. It fetches the voice diagnosis recording of the examination
 * shown in the enclosing entity view, passes it to the recognizer held in the logo field, and
 * appends the result to the text. The button is enabled only while that recognizer reports itself
 * available and the text view is in edit mode.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.media.sound.SoundMedia;

public class SpeechRecognitionButton  extends DefaultClientJobButton {

	private static final long serialVersionUID = -933327382157203043L;
	
	/**
	 * One recognizer instance per button, used both for recognition in run and for the
	 * availability check that enables the button.
	 */
	LogografosExternal logo = new LogografosExternal();

	public String getName() {
		return "RecognizeSpeech";
	}

	public void run(final ClientJobExecutionContext context) throws NoahException {
		NoahContext ctx = context.getNoahContext();

		final TextView view = (TextView)context.getViewContext();

		context.reportStatusMessage( StringDictionary.getInstance().getString("Label.RecognizeSpeech") );

		// Any failure, from the view casts to recognition, is logged and swallowed, so the job
		// ends normally and the text is left unchanged.
		try {
			PtsExamination examination = (PtsExamination)((EntityView)view.getParentView()).getEntity();
			SoundMedia soundMedia = examination.getVoiceDiagnosis(ctx);
			String text = (logo.recognize(soundMedia));
			view.appendText("<html><body><p>" + text + "</p></body></html>");
		}
		catch(Exception e) {
			ctx.logException(e);
		}
		
	}

	public void refreshViews(ClientJobExecutionContext context)  {
		final TextView view = (TextView)context.getViewContext();
		view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
	}

	public void refreshElementStatus(ActionElement element, InfoView view) {
		String modeName = view.getCurrentModeSpec().getModeName();
		element.setEnabled(logo.isAvailable() && modeName.equals("textview.Edit"));
	}

	public boolean isBackgroundJob() {
		return false;
	}

}
