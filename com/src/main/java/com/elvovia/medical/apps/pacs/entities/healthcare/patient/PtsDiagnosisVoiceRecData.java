package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.media.sound.SoundMedia;

/**
 * The sound of a diagnosis voice recording, stored in "pts.patients.DiagnosisVoiceRecsData" apart
 * from the recording's own row, which points to it through recordingRef.
 */
public class PtsDiagnosisVoiceRecData extends AbstractEntity {

  static final long serialVersionUID = -6217935440915527305L;

  SoundMedia recording;

  public PtsDiagnosisVoiceRecData(NoahContext context,
      EntityCollection entityCollection) throws NoahException {
    super(context, entityCollection);
  }

  public SoundMedia getRecording() {
    return recording;
  }

  public void setRecording(SoundMedia recording) {
    this.recording = recording;
  }
}
