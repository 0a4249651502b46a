/*
 * Declares a speech-to-text service with open, recognize and close steps, each taking a context
 * and able to throw NoahException.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.media.sound.SoundMedia;

public interface SpeechRecognizer {

	public void open(NoahContext context) throws NoahException;
	
	public String recognize(NoahContext context, SoundMedia sound) throws NoahException;

	public void close(NoahContext context) throws NoahException;

}
