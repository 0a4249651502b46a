package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.Noah;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.media.sound.SoundMedia;

import java.util.Date;

/**
 * Voice recording of a diagnosis, optionally attached to an examination.
 */
public class PtsDiagnosisVoiceRec extends AbstractEntity {

  static final long serialVersionUID = 3815352033935248927L;

  EntityRef<PtsExamination> examinationRef = new EntityRef<PtsExamination>();
  EntityRef<PtsDiagnosisVoiceRecData> recordingRef = new EntityRef<PtsDiagnosisVoiceRecData>();
  Date date = new Date();

  public PtsDiagnosisVoiceRec(NoahContext context,
      EntityCollection entityCollection) throws NoahException {
    this(context, entityCollection, null);
  }

  /**
   * Transient, so the sound is not stored in the recording's row (storeRecording keeps it apart).
   * It is also named to the base class in the constructor, so it travels with the entity.
   */
  transient SoundMedia recordingData;

  public PtsDiagnosisVoiceRec(NoahContext context,
      EntityCollection entityCollection, Entity owner) throws NoahException {
    super(context, entityCollection, new String[]{"recordingData"});
    if (owner != null)
      setExamination(context, (PtsExamination) owner);
  }

  /**
   * Without an examination, the name is the recording folder plus this UID. With one, it is a file
   * of this recording in the examination's folder of the default image folder; examination UID 42
   * and recording UID 5 give "<image folder>/42/REC5".
   */
  public String getVoiceRecFileName(NoahContext context) throws NoahException {
    String recsFolder = PTSInitializer.getStartUpConfiguration(context)
        .getDefaultRecordingFolder();

    StringBuffer fileName = new StringBuffer("");
    PtsExamination examination = getExamination(context);
    if (examination == null) {
      fileName.append(recsFolder).append("/").append(getUID());
    } else {
      PTSServerConfiguration configuration = PTSInitializer.getStartUpConfiguration(context);
      fileName.append(configuration.getImageFolder(configuration.getDefaultImageFolderCode()));
      fileName.append("/").append(examination.getUID()).append("/REC").append(getUID());
    }
    return fileName.toString();
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public PtsExamination getExamination(NoahContext context)
      throws NoahException {
    return examinationRef != null ? examinationRef.get(context) : null;
  }

  public void setExamination(NoahContext context, PtsExamination examination)
      throws NoahException {
    if (examinationRef == null)
      examinationRef = new EntityRef<PtsExamination>(context, examination);
    else
      examinationRef.set(context, examination);
  }

  public SoundMedia getRecording(NoahContext context) throws NoahException {
    // A stored recording is read from the entry recordingRef points to.
    PtsDiagnosisVoiceRecData data = recordingData == null && recordingRef != null ? recordingRef.get(context) : null;
    if (data != null)
      recordingData = data.getRecording();
    if (recordingData == null) {
      // Created on first access with 10 * 60 = 600 seconds of capacity, and opened so callers
      // receive open media.
      recordingData = Noah.createVoiceSoundMedia(10 * 60); // 10 minutes
      recordingData.open();
    }

    return recordingData;
  }

  /**
   * Stores the sound in "pts.patients.DiagnosisVoiceRecsData", in the entry recordingRef points to
   * (a new one the first time).
   */
  void storeRecording(NoahContext context) throws NoahException {
    EntityCollection collection = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.DiagnosisVoiceRecsData");
    PtsDiagnosisVoiceRecData data = recordingRef != null ? recordingRef.get(context) : null;
    if (data == null)
      data = new PtsDiagnosisVoiceRecData(context, collection);
    data.setRecording(recordingData);
    recordingRef = new EntityRef<PtsDiagnosisVoiceRecData>(context,
        (PtsDiagnosisVoiceRecData) collection.getEntity(context, collection.putEntity(context, data)));
  }

  public void setRecording(NoahContext context, SoundMedia recordingData)
      throws NoahException {
    this.recordingData = recordingData;
  }

  @Override
  public void onBeforeInsert(NoahContext context) throws NoahException {
    super.onBeforeInsert(context);
    // Only a recording with content is stored; a missing or empty one is left as it is.
    if (recordingData != null && recordingData.getContentLength() > 0) {
      storeRecording(context);
    }
  }


  @Override
  public void onBeforeUpdate(NoahContext context) throws NoahException {
    super.onBeforeUpdate(context);
    if (recordingData != null && recordingData.getContentLength() > 0) {
      storeRecording(context);
    }
  }

  /**
   * With an examination, that has a patient: patient 7, examination 42, recording 5 gives
   * "/recs/7/42_REC5". Without one (not yet assigned), recording 5 gives "/recs/REC5".
   */
  public String getFilename(NoahContext context) throws NoahException {
    if (getExamination(context) == null)
      return "/recs/REC" + getUID();
    long pid = getExamination(context).getPatient(context).getUID();
    long uid = getExamination(context).getUID();

    StringBuffer buffer = new StringBuffer("/recs/");
    buffer.append(pid + "/");
    buffer.append(uid + "_REC" + getUID());
    return buffer.toString();
  }

}
