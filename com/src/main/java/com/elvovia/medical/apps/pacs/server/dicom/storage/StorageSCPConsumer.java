/*
 * Stores DICOM files received by a storage service as patient, examination, series and image
 * entities. It reads each file's attributes and skips pixel data unless anonymization is on. It
 * then finds or creates the matching patient, exam, series and image, and stores the image either
 * by upload or as a path relative to a configured folder. consume runs consumeImage inside an
 * EntitySession, and consumeImage drives readImageDef, the patient and exam lookups, optional
 * anonymization, createExamImage and a final state update. Instance fields cache the last patient,
 * exam, exam state and series, so consecutive files of one study skip the lookups; a static cached
 * default department is shared by all instances.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.common.ApplicationEntity;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

public class StorageSCPConsumer {

    /**
     * On the client side this only looks up the department with code "@" and returns null if there
     * is none. On the server side it first resolves the cached static reference, treating any
     * failure there as a cache miss. Otherwise it finds or creates department "@", naming it from
     * the "Label.Departments.default" string resource, and caches a reference to it. The method is
     * synchronized on the class, so only one thread at a time runs the find-or-create and updates
     * the static reference.
     */
    public static synchronized PtsDepartment getDefaultDepartment(NoahContext ctx, EntityBase ptsBase) throws NoahException {
        if (ctx.isClientSide()) {
            EntityCollection coll = ptsBase.getEntityCollection(ctx, "pts.personnel.Departments");
            return (PtsDepartment) AbstractEntity.findEntity(ctx, coll, "code", "@");
        } else {
            StringDictionary sd = StringDictionary.getInstance();
            PtsDepartment defaultDepartmentTMP = null;
            if (defaultDepartmentRef != null) {
                try {
                    defaultDepartmentTMP = defaultDepartmentRef.get(ctx);
                } catch (Exception ex) {
                    // ignore exception
                }
            }

            if (defaultDepartmentTMP != null) {
                return defaultDepartmentTMP;
            }

            EntityCollection coll = ptsBase.getEntityCollection(ctx, "pts.personnel.Departments");
            defaultDepartmentTMP = (PtsDepartment) AbstractEntity.findEntity(ctx, coll, "code", "@");
            if (defaultDepartmentTMP == null) {
                PtsDepartment defaultDepartmentTMPLok = new PtsDepartment(ctx, coll);
                defaultDepartmentTMPLok.setCode("@");
                defaultDepartmentTMPLok.setName(sd.getString("Label.Departments.default"));
                // putEntity returns the stored uid, and the entity is read back through it so that
                // the returned object is the stored one; the same put-then-get pattern recurs
                // throughout this class.
                long u = coll.putEntity(ctx, defaultDepartmentTMPLok);
                defaultDepartmentTMP = (PtsDepartment) coll.getEntity(ctx, u);
            }

            defaultDepartmentRef = new EntityRef<PtsDepartment>(ctx, defaultDepartmentTMP);
            return defaultDepartmentTMP;
        }
    }

    /**
     * Shared by every instance: it holds no state and is installed on each non-anonymizing read so
     * that parsing stops before the pixel data.
     */
    static IgnorePixelsHandler dicomHandler = new IgnorePixelsHandler();
    /**
     * Null until the first server-side getDefaultDepartment call, which fills it; a reference that
     * later fails to resolve is simply replaced.
     */
    static EntityRef<PtsDepartment> defaultDepartmentRef;
    EntityBase base;
    EntityCollection exams;
    /**
     * These four fields describe the file handled last. matchesCurrentExam compares new files
     * against them, and createExamImage reuses currentSeries when the series UID repeats.
     */
    PtsPatient currentPatient;
    PtsImagingExamination currentExamination;
    PtsExamState currentExamState;
    PtsMedicalImageSeries currentSeries;
    /**
     * When true, images are not uploaded; only their folder code and relative path are recorded,
     * which requires the file to lie under a configured image folder.
     */
    boolean keepImagesAsExternal;
    boolean anonymize;
    /**
     * Loaded lazily from the startup configuration on the first external store and kept for the
     * life of the instance.
     */
    ArrayList<PTSServerConfiguration.ImageDataFolder> imageFolders;

    /**
     * Anonymization starts off; setAnonymize must be called before the first consume for it to
     * affect reading, patient matching and file rewriting.
     */
    public StorageSCPConsumer(NoahContext ctx, boolean keepImagesAsExternal) throws NoahException {
        base = EntitiesSetup.getPtsBase(ctx);
        exams = base.getEntityCollection(ctx, "pts.patients.Examinations");
        this.keepImagesAsExternal = keepImagesAsExternal;
        this.anonymize = false;
    }

    /**
     * Any exception from consumeImage, including an already logged NoahException, is passed to
     * ctx.handleException rather than thrown directly from here.
     */
    public void consume(final NoahContext ctx, final String callingAETitle, final File tmpFile, final boolean gzipped,
            final String examStateToUse, final Logger log) throws NoahException {
        try {
            new EntitySession(ctx) {
                protected void process() throws NoahException {
                    consumeImage(ctx, callingAETitle, tmpFile, gzipped, examStateToUse, log);
                }
            }.execute();
        } catch (Exception ex) {
            ctx.handleException(ex);
        }
    }

    /**
     * Returns a two-element array holding the parsed DicomObject and its transfer syntax. A
     * truncated file is reported as "PTS0016" and other failures go to ctx.handleException; if
     * that returns normally, both array slots are null. Gzipped input is unwrapped first, and both
     * the gzip and the buffered stream use 16 KB buffers.
     */
    protected Object[] readImageDef(NoahContext ctx, File tmpFile, boolean gzipped) throws NoahException {
        DicomObject dicomObject = null;
        TransferSyntax ts = null;
        InputStream tmpStream = null;
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(tmpFile);
            if (gzipped) {
                tmpStream = new GZIPInputStream(fileStream, 16384);
            } else {
                tmpStream = fileStream;
            }
            DicomInputStream in = new DicomInputStream(new BufferedInputStream(tmpStream, 16384));
            if (!anonymize) {
                // pixel data is only needed when the file gets rewritten for anonymization
                in.setHandler(dicomHandler);
            }
            // With the handler installed, the parse stops at top-level PixelData, so the object
            // then holds only the attributes that precede it.
            dicomObject = in.readDicomObject();
            ts = in.getTransferSyntax();
            in.close();
        } catch (EOFException ex) {
            ctx.handleException("PTS0016");
        } catch (Exception ex) {
            ctx.handleException(ex);
        } finally {
            // Closing the gzip wrapper also closes the file stream. The separate close covers the
            // case where the GZIPInputStream constructor throws while reading the header, which
            // leaves tmpStream null with the file still open.
            closeQuietly(tmpStream);
            closeQuietly(fileStream);
        }
        return new Object[]{dicomObject, ts};
    }

    /**
     * A null argument is skipped and an IOException from close is swallowed, so cleanup in finally
     * blocks cannot replace the exception being handled.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
                // ignore exception
            }
        }
    }

    /**
     * Does nothing unless anonymize is set. Otherwise it sets PatientName to a name with only the
     * family component, taken from currentPatient's last name (the digest produced in getPatient),
     * blanks InstitutionName, and rewrites the file with the original transfer syntax.
     * currentPatient must already be set, which consumeImage guarantees by calling this after the
     * patient lookup.
     */
    protected void anonymizeImageFile(NoahContext ctx, DicomObject dicomObject, File file, TransferSyntax ts) throws NoahException {
        if (!anonymize) {
            return;
        }
        FileOutputStream fos = null;
        DicomOutputStream dos = null;
        try {
            PersonName pn = new PersonName();
            pn.set(PersonName.FAMILY, this.currentPatient.getLastName());
            dicomObject.putString(Tag.PatientName, VR.PN, pn.toString());
            dicomObject.putString(Tag.InstitutionName, VR.LO, "");
            file.delete();
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 65535);
            dos = new DicomOutputStream(bos);
            dos.setTransferSyntax(ts);
            dos.writeDicomFile(dicomObject);
            dos.close();
            fos.close();
        } catch (Exception e) {
            ctx.handleException(e);
        } finally {
            closeQuietly(dos);
            closeQuietly(fos);
        }
    }

    /**
     * Decides whether the new file continues the previous one. It is false before any exam is
     * cached, and true when either the study UID equals the cached exam's or the series UID equals
     * the cached series'. For example, a file of the same series with a different study UID still
     * counts as a match.
     */
    protected boolean matchesCurrentExam(DicomObject dicomObject) {
        if (currentExamination == null) {
            return false;
        }

        String studyInstanceUID = dicomObject.getString(Tag.StudyInstanceUID);
        String seriesInstanceUID = dicomObject.getString(Tag.SeriesInstanceUID);
        if (ObjectTools.safeEquals(studyInstanceUID, currentExamination.getStudyInstanceUID()) || (currentSeries != null && ObjectTools.safeEquals(seriesInstanceUID, currentSeries.getSeriesInstanceUID()))) {
            return true;
        }
        return false;
    }

    /**
     * Handles one file. On a match with the cached exam, the patient lookup is skipped and the
     * exam is only refreshed. Otherwise patient and exam are looked up or created. The image is
     * then stored and the requested exam state applied. The final updateExamination result is not
     * kept, so currentExamination stays the object returned by createExamImage.
     */
    protected void consumeImage(NoahContext ctx, String callingAETitle, File tmpFile, boolean gzipped, String examStateToUse, Logger log) throws NoahException {
        DicomObject dicomObject = null;
        try {
            Object[] defs = readImageDef(ctx, tmpFile, gzipped);
            dicomObject = (DicomObject) defs[0];
            TransferSyntax ts = (TransferSyntax) defs[1];
            if (matchesCurrentExam(dicomObject) == false) {
                currentPatient = getPatient(ctx, base, dicomObject);
                currentExamination = getExamination(ctx, callingAETitle, currentPatient, dicomObject);
                // updateExamination sets a state only when it differs from the cached one, so
                // clearing the cache forces the requested state onto the newly selected exam.
                currentExamState = null;
            } else {
                // A continuing study keeps currentPatient; the refresh only copies changed study
                // attributes and saves when something changed.
                currentExamination = updateExamination(ctx, currentExamination, dicomObject, null, false);
            }
            if (anonymize) {
                anonymizeImageFile(ctx, dicomObject, tmpFile, ts);
                // the rewritten file is stored uncompressed
                gzipped = false;
            }
            currentExamination = createExamImage(ctx, currentExamination, dicomObject, tmpFile, gzipped);
            // With a non-null examStateToUse, this applies the state and saves. With null, it
            // reruns the attribute checks, which save only when something changed.
            updateExamination(ctx, currentExamination, dicomObject, examStateToUse, false);
            if (log != null) {
                log.logInfo("StorageSCP", getLogMessage(ctx, dicomObject, true));
            }
        } catch (NoahException ex) {
            if (log != null) {
                // When the file was parsed, the error entry starts with the file's header summary,
                // followed by CRLF and the exception description; otherwise it holds only the
                // description.
                String dt = ex.getLogMessage().getFullDescription();
                log.logError("StorageSCP", (dicomObject != null ? getLogMessage(ctx, dicomObject, false) + "\r\n" + dt : dt));
            }
            throw ex;
        }
    }

    /**
     * Starts with DicomTools' header for the file. For a stored file it appends a summary such as
     * " => examID (secondaryExamID) <date time>, patientID (secondaryID)  [Last] [First] ". The
     * date and time use the default locale's short formats. Any exception is logged and the text
     * built so far is returned.
     */
    protected String getLogMessage(NoahContext ctx, DicomObject dicomObject, boolean toCreatedExam) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(DicomTools.getLogMessageHeader(ctx, dicomObject));
            if (toCreatedExam) {
                sb.append(" => ");
                sb.append(currentExamination.getExamID()).append(" (").append(currentExamination.getSecondaryExamID()).append(") <");
                DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
                sb.append(df.format(currentExamination.getDate(ctx))).append(" ");
                df = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                sb.append(df.format(currentExamination.getTime(ctx))).append(">, ");
                sb.append(currentPatient.getPatientID()).append(" (").append(currentPatient.getSecondaryPatientID()).append(") ");
                sb.append(" [").append(currentPatient.getLastName()).append("] [");
                if (currentPatient.getFirstName() != null) {
                    sb.append(currentPatient.getFirstName());
                }
                sb.append("] ");
            }
        } catch (Exception ex) {
            ctx.logException(ex);
        }
        return sb.toString();
    }

    /**
     * Returns true if any of three rules holds: both first names are null and the last names are
     * equal; last and first names are both equal; or the file gives only a last name that splits
     * on single whitespace characters into at least two parts. In the third rule, for example,
     * "SMITH JOHN" is compared as last name "SMITH" and first name "JOHN", and any further parts
     * are ignored.
     */
    protected boolean matchPatientName(String dsLastName, String dsFirstName, String patientLastName, String patientFirstName) {
        if ((dsFirstName == null) && (patientFirstName == null) && (ObjectTools.safeEquals(dsLastName, patientLastName))) {
            return true;
        }

        if ((ObjectTools.safeEquals(dsLastName, patientLastName)) && (ObjectTools.safeEquals(dsFirstName, patientFirstName))) {
            return true;
        }

        if ((dsLastName != null) && (dsFirstName == null)) {
            String arr[] = dsLastName.split("[\\s]");
            if (arr != null) {
                if (arr.length > 1) {
                    String l = arr[0];
                    String f = arr[1];
                    if ((ObjectTools.safeEquals(l, patientLastName)) && (ObjectTools.safeEquals(f, patientFirstName))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves the file's patient in three steps: by internal patientID equal to the file's
     * PatientID, then by secondaryPatientID, and finally by creating a new patient. A candidate
     * from the first two steps whose name does not match is replaced by the patient recorded for
     * this ID-and-name key in NewPatientIDMap, or dropped if none is recorded. With anonymization
     * on, name matching is skipped and the name becomes a digest.
     */
    protected PtsPatient getPatient(NoahContext ctx, EntityBase base, DicomObject dicomObject) throws NoahException {
        EntityCollection coll = base.getEntityCollection(ctx, "pts.patients.Patients");
        PtsPatient patient = null;
        String dsPatientID = dicomObject.getString(Tag.PatientID);
        PersonName pn = new PersonName(dicomObject.getString(Tag.PatientName));
        String dsLastName = pn.get(PersonName.FAMILY);
        if (dsLastName != null) {
            dsLastName = dsLastName.trim();
        }
        String dsFirstName = pn.get(PersonName.GIVEN);
        // Only an exactly empty given name becomes null here; a name of only spaces trims to an
        // empty string instead.
        if (ObjectTools.safeEquals(dsFirstName, "")) {
            dsFirstName = null;
        }
        if (dsFirstName != null) {
            dsFirstName = dsFirstName.trim();
        }

        if (anonymize) {
            // The digest input joins both names with "_"; a missing first name contributes the
            // text "null", for example "DOE_null".
            dsLastName = MathTools.getMD5Digest(dsLastName + "_" + dsFirstName);
            dsFirstName = null;
        }

        // For example, PatientID "123" with name "DOE^JOHN" gives "123@DOE@JOHN", and a missing
        // first name gives "123@DOE@null".
        String patientKey = dsPatientID + "@" + dsLastName + "@" + dsFirstName;

        patient = (PtsPatient) AbstractEntity.findEntity(ctx, coll, "patientID", dsPatientID);
        if (patient != null) {
            //when patientID == dsPatientID and patient is not anonymized and not having the same patient name,
            //add a new patient with different ptsPatientID (secondPatientID = dsPatientID).
            String patientLastName = patient.getLastNameLatin();
            String patientFirstName = patient.getFirstNameLatin();
            if (ObjectTools.safeEquals(patientFirstName, "")) {
                patientFirstName = null;
            }

            // A name mismatch means this ID belongs to another person. The map then points to a
            // patient created earlier for the same ID and name; when the map has no entry, the
            // search continues by secondary ID and may end in creating a new patient.
            if ((anonymize == false) && (matchPatientName(dsLastName, dsFirstName, patientLastName, patientFirstName) == false)) {
                String newPatientID = NewPatientIDMap.getInstance().getNewPatientID(patientKey);
                if (newPatientID == null) {
                    patient = null;
                } else {
                    patient = (PtsPatient) AbstractEntity.findEntity(ctx, coll, "patientID", newPatientID);
                }
            }
        }

        if (patient == null) {
            // Patients created by this class carry the file's PatientID here, so later files from
            // the same source resolve to them.
            patient = (PtsPatient) AbstractEntity.findEntity(ctx, coll, "secondaryPatientID", dsPatientID);
            if (patient != null) {
                //when secondarypatientID == dsPatientID and patient is not anonymized and not having the same patient name,
                //add a new patient with different ptsPatientID (secondPatientID = dsPatientID).
                String patientLastName = patient.getLastNameLatin();
                String patientFirstName = patient.getFirstNameLatin();
                if (ObjectTools.safeEquals(patientFirstName, "")) {
                    patientFirstName = null;
                }

                if ((anonymize == false) && (matchPatientName(dsLastName, dsFirstName, patientLastName, patientFirstName) == false)) {
                    String newPatientID = NewPatientIDMap.getInstance().getNewPatientID(patientKey);
                    if (newPatientID == null) {
                        patient = null;
                    } else {
                        patient = (PtsPatient) AbstractEntity.findEntity(ctx, coll, "patientID", newPatientID);
                    }
                }

            }
        }
        if (patient == null) {
            patient = new PtsPatient(ctx, coll);
            // do not fill ptsPatientID
            patient.setSecondaryPatientID(dsPatientID);
            if (pn != null) {
                patient.setLastName(ctx, dsLastName);
                patient.setFatherName(ctx, pn.get(PersonName.MIDDLE));
                patient.setFirstName(ctx, dsFirstName);
            } else {
                patient.setLastName(ctx, "?");
                patient.setFatherName(ctx, "?");
                patient.setFirstName(ctx, "?");
            }
            patient.setBirthDate(dicomObject.getDate(Tag.PatientBirthDate));
            // Only male and female codes map to a sex entity; any other value leaves the patient's
            // sex null.
            int sex = DicomTools.getPatientSex(dicomObject);
            if (sex == DicomTools.MALE) {
                patient.setSex(ctx, PtsSex.getMale(ctx));
            } else if (sex == DicomTools.FEMALE) {
                patient.setSex(ctx, PtsSex.getFemale(ctx));
            } else {
                patient.setSex(ctx, null);
            }
            long uid = coll.putEntity(ctx, patient);
            if (patientKey != null) {
                // Records the patient ID read after the save under the ID-and-name key, so later
                // files with the same ID and name resolve to this patient instead of creating
                // another.
                NewPatientIDMap.getInstance().setNewPatientID(patientKey, patient.getPatientID());
            }
            patient = (PtsPatient) coll.getEntity(ctx, uid);
        }
        return patient;
    }

    /**
     * Returns the modality for a new exam. It asks the server for the application entity
     * configured for the calling AE title. When that entity's exam modality type equals the file's
     * Modality code, its modality is used; otherwise a modality is searched by manufacturer and
     * model. When no entity is known for the title, or nothing is found, a new modality is created
     * in the default department. Missing tags default to "Unknown" and "OT".
     */
    protected PtsModality getModality(NoahContext ctx, EntityBase base, String callingAETitle, DicomObject dicomObject) throws NoahException {
        String manufacturer = dicomObject.getString(Tag.Manufacturer);
        if (manufacturer == null) {
            manufacturer = "Unknown";
        }
        String model = dicomObject.getString(Tag.ManufacturerModelName);
        if (model == null) {
            model = "Unknown";
        }
        String modalityCode = dicomObject.getString(Tag.Modality);
        if (modalityCode == null) {
            modalityCode = "OT";
        }
        EntityCollection coll = base.getEntityCollection(ctx, "pts.equipment.Modalities");
        PtsModality modality = null;
        boolean addDicomPort = true;
        final ApplicationEntity ae = (ApplicationEntity) ctx.executeServerTask(new GetApplicationEntityTask(callingAETitle));
        if (ae != null) {
            if (ae.getExamModalityType().equals(modalityCode)) {
                modality = ae.getModality(ctx);
            } else {
                addDicomPort = false;
                modality = (PtsModality) AbstractEntity.findEntity(ctx, coll, new String[]{"manufacturer", "model"}, new Object[]{manufacturer, model});
            }
        }
        if (modality == null) {
            // create a new modality
            String stationName = dicomObject.getString(Tag.StationName);
            // For example, a CT file with no StationName and model "Unknown" produces the name
            // "CT-Unknown".
            String name = (stationName != null) ? stationName : modalityCode + "-" + model;
            modality = new PtsModality(ctx, coll);
            modality.setName(name);
            modality.setManufacturer(manufacturer);
            modality.setModel(model);
            modality.setType(ctx, PtsModalityType.getType(ctx, modalityCode));
            modality.setDepartment(ctx, getDefaultDepartment(ctx, base));
            long uid = coll.putEntity(ctx, modality);
            modality = (PtsModality) coll.getEntity(ctx, uid);
            // Skipped only when a configured entity exists but its modality type differs from the
            // file's, so the calling title is not attached as a STORAGE_SCU port of the new
            // modality.
            if (addDicomPort) {
                EntityCollection modPorts = modality.getDicomPorts(ctx);
                PtsDicomPort ae0 = new PtsDicomPort(ctx, modPorts, modality);
                ae0.setDicomAETitle(callingAETitle);
                ae0.setType(ctx, PtsDicomPortType.getType(ctx, "STORAGE_SCU"));
                modPorts.putEntity(ctx, ae0);
            }
        }
        return modality;
    }

    /**
     * An exam found for another patient is reported as "PTS0025" and discarded when
     * handleException returns, so getExamination then creates a new exam. A null patient is
     * compared as Long.MAX_VALUE.
     */
    protected PtsImagingExamination validatePatientUID(NoahContext ctx, PtsImagingExamination exam, PtsPatient patient) throws NoahException {
        if (exam != null) {
            long ptuid = (patient != null ? patient.getUID() : Long.MAX_VALUE);
            if (exam.getPatientUID(ctx) != ptuid) {
                handleValidationException(ctx, "PTS0025", patient, exam);
                exam = null;
            }
        }
        return exam;
    }

    /**
     * Reports the error with five parameters: patient ID, full name, exam UID, exam ID and the
     * exam date formatted as day/month/year.
     */
    protected void handleValidationException(NoahContext ctx, String errNumberString, PtsPatient patient,
            PtsImagingExamination exam) throws NoahException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateString = sdf.format(exam.getDate(ctx));
        ctx.handleException(errNumberString, new String[]{patient.getPatientID(), patient.getFullName(),
            String.valueOf(exam.getUID()), exam.getExamID(), dateString});
    }

    /**
     * The accession number is used directly as the exam entity uid; for example, "1042" loads exam
     * uid 1042. Text that does not parse as a long skips the lookup. A loaded exam that has a
     * study UID differing from the file's, or a file without one, is reported as "PTS0027". Any
     * failure inside the try, including that report if handleException throws, is only logged and
     * yields null.
     */
    protected PtsImagingExamination identifyExamByAccessionNumber(NoahContext ctx, PtsPatient patient,
            DicomObject dicomObject) throws NoahException {
        PtsImagingExamination exam = null;

        long accessionNumber = Long.MAX_VALUE;
        String accnstr = dicomObject.getString(Tag.AccessionNumber);
        if (accnstr != null) {
            try {
                accessionNumber = Long.parseLong(accnstr);
            } catch (Exception ex) {
                accessionNumber = Long.MAX_VALUE;
            }
        }

        if (accessionNumber != Long.MAX_VALUE) {
            try {
                exam = (PtsImagingExamination) exams.getEntity(ctx, accessionNumber);
                if (exam.getStudyInstanceUID() != null) {
                    String studyInstanceUID = dicomObject.getString(Tag.StudyInstanceUID);
                    if ((studyInstanceUID == null) || (ObjectTools.safeEquals(exam.getStudyInstanceUID(), studyInstanceUID) == false)) {
                        handleValidationException(ctx, "PTS0027", patient, exam);
                        exam = null;
                    }
                }
            } catch (Exception ex) {
                ctx.logException(ex);
                exam = null;
            }
        }
        return exam;
    }

    /**
     * Matches the file's StudyID against examID. It applies the same study UID check and logging
     * rules as the accession number lookup.
     */
    protected PtsImagingExamination identifyExamByStudyID(NoahContext ctx, PtsPatient patient, DicomObject dicomObject) throws NoahException {
        PtsImagingExamination exam = null;
        String studyID = dicomObject.getString(Tag.StudyID);
        if (studyID != null) {
            try {
                exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx, exams, "examID", studyID);
                if (exam != null) {
                    if (exam.getStudyInstanceUID() != null) {
                        String dsStudyInstanceUID = dicomObject.getString(Tag.StudyInstanceUID);
                        if ((dsStudyInstanceUID == null)
                                || (ObjectTools.safeEquals(exam.getStudyInstanceUID(), dsStudyInstanceUID) == false)) {
                            handleValidationException(ctx, "PTS0027", patient, exam);
                            exam = null;
                        }
                    }
                }
            } catch (Exception ex) {
                ctx.logException(ex);
                exam = null;
            }
        }
        return exam;
    }

    /**
     * Looks up the exam by StudyInstanceUID with no further check; a lookup failure is logged and
     * yields null.
     */
    protected PtsImagingExamination identifyExamByStudyUID(NoahContext ctx, PtsPatient patient, DicomObject dicomObject) throws NoahException {
        PtsImagingExamination exam = null;
        String studyInstanceUID = dicomObject.getString(Tag.StudyInstanceUID);
        if (studyInstanceUID != null) {
            try {
                exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx, exams, "studyInstanceUID", studyInstanceUID);
            } catch (Exception ex) {
                ctx.logException(ex);
            }
        }
        return exam;
    }

    /**
     * With a state code, it sets the exam state only when the code differs from the cached
     * currentExamState. Without one, it copies the study UID and description when the UID changed,
     * and fills institution, department, location and station only where the exam field is null.
     * An empty field marks the exam for saving even when the file lacks the tag, so such an exam
     * is saved again on each call. When transientUpdate is true nothing is saved; otherwise a
     * changed exam is saved and read back.
     */
    protected PtsImagingExamination updateExamination(NoahContext ctx, PtsImagingExamination exam, DicomObject dicomObject,
            String examStateCodeToUse, boolean transientUpdate) throws NoahException {
        boolean  update = false;
        if (examStateCodeToUse != null) {
            if (this.currentExamState == null || !this.currentExamState.getCode(ctx).equals(examStateCodeToUse)) {
                WorkflowService wflowService = WorkflowService.getInstance();
                this.currentExamState = wflowService.getStateMachine().getState(ctx, examStateCodeToUse);
                // The state is cached on the instance, not per exam; consumeImage clears it
                // whenever a different exam is selected.
                exam.setState(ctx, this.currentExamState, false);
                update = true;
            }
        } else {
            String studyUIDOld = exam.getStudyInstanceUID();
            if ((studyUIDOld == null) || !studyUIDOld.equals(dicomObject.getString(Tag.StudyInstanceUID))) {
                exam.setStudyInstanceUID(dicomObject.getString(Tag.StudyInstanceUID));
                exam.setStudyDescription(dicomObject.getString(Tag.StudyDescription));
                update = true;
            }
            // The institution name is left empty when anonymizing, matching the blanked
            // InstitutionName in the rewritten file.
            if (anonymize == false && exam.getInstitutionName() == null) {
                exam.setInstitutionName(dicomObject.getString(Tag.InstitutionName));
                update = true;
            }
            if (exam.getInstitutionDeptName() == null) {
                exam.setInstitutionDeptName(dicomObject.getString(Tag.InstitutionalDepartmentName));
                update = true;
            }
            if (exam.getPerformedLocation() == null) {
                exam.setPerformedLocation(dicomObject.getString(Tag.PerformedLocation));
                update = true;
            }
            if (exam.getStationName() == null) {
                exam.setStationName(dicomObject.getString(Tag.StationName));
                update = true;
            }
        }

        if (update && !transientUpdate) {
            long uid = exams.putEntity(ctx, exam);
            exam = (PtsImagingExamination) exams.getEntity(ctx, uid);
        }
        return exam;
    }

    /**
     * Searches by StudyInstanceUID first. The accession number and StudyID lookups run only when
     * the file has an AccessionNumber, so a file with a StudyID but no AccessionNumber never
     * matches by StudyID. A found exam must belong to the patient. A new exam needs a study date,
     * reported otherwise as "PTS0017". It takes StudyID as its secondary ID, the study date as
     * both start and end, and is saved once.
     */
    protected PtsImagingExamination getExamination(NoahContext ctx, String callingAETitle,
            PtsPatient patient, DicomObject dicomObject) throws NoahException {
        PtsImagingExamination exam = null;

        String accnStr = dicomObject.getString(Tag.AccessionNumber);

        exam = identifyExamByStudyUID(ctx, patient, dicomObject);
        if (exam == null) {
            if (accnStr != null) {
                exam = identifyExamByAccessionNumber(ctx, patient, dicomObject);
                if (exam == null) {
                    exam = identifyExamByStudyID(ctx, patient, dicomObject);
                }
            }
        }
        exam = validatePatientUID(ctx, exam, patient);
        PtsImagingExamination result = null;
        Date studyDate = DicomTools.getStudyDate(dicomObject);

        if (exam == null) {
            if (studyDate == null) {
                ctx.handleException("PTS0017");
            }
            exam = new PtsImagingExamination(ctx, exams, patient);
            String studyID = dicomObject.getString(Tag.StudyID);
            if (studyID != null) {
                exam.setSecondaryExamID(ctx, studyID);
            }
            exam.setModality(ctx, getModality(ctx, base, callingAETitle, dicomObject));
            // The new exam is not stored yet, so the attributes are only copied here; the single
            // save below also includes the dates.
            exam = updateExamination(ctx, exam, dicomObject, null, true);
            exam.setStartDate(ctx, studyDate);
            exam.setEndDate(ctx, studyDate);
            long uid = exams.putEntity(ctx, exam);
            result = (PtsImagingExamination) exams.getEntity(ctx, uid);
        } else { // existing exam
            result = updateExamination(ctx, exam, dicomObject, null, false);
        }
        return result;
    }

    /**
     * Stores a series for the exam with number, description, protocol and the given UID, then
     * returns the stored series read back by its uid.
     */
    protected PtsMedicalImageSeries createSeries(NoahContext ctx, PtsImagingExamination exam, String seriesInstanceUID,
            DicomObject dicomObject, EntityCollection seriesCollection) throws NoahException {
        PtsMedicalImageSeries newSeries = new PtsMedicalImageSeries(ctx, seriesCollection, exam);
        newSeries.setNumber(dicomObject.getInt(Tag.SeriesNumber));
        newSeries.setDescription(dicomObject.getString(Tag.SeriesDescription));
        newSeries.setProtocolName(dicomObject.getString(Tag.ProtocolName));
        newSeries.setSeriesInstanceUID(seriesInstanceUID);
        long seriesuid = seriesCollection.putEntity(ctx, newSeries);
        newSeries = (PtsMedicalImageSeries) seriesCollection.getEntity(ctx, seriesuid);
        return newSeries;
    }

    /**
     * Reuses currentSeries when the file's series UID matches it; otherwise it finds the series in
     * the exam or creates it. An image already present with the same image number and instance UID
     * is not stored again. The instance UID falls back to MediaStorageSOPInstanceUID. The returned
     * exam is re-read after a series is created, so callers should keep the returned object.
     */
    protected PtsImagingExamination createExamImage(NoahContext ctx, PtsImagingExamination exam,
            DicomObject dicomObject, File tmpFile, boolean gzipped) throws NoahException {
        boolean  seriesNew = false;

        String seriesInstanceUID = dicomObject.getString(Tag.SeriesInstanceUID);
        if ((currentSeries == null) || (ObjectTools.safeEquals(seriesInstanceUID, this.currentSeries.getSeriesInstanceUID()) == false)) {
            EntityCollection seriesColl = exam.getImageSeries(ctx);

            PtsMedicalImageSeries series = (PtsMedicalImageSeries) AbstractEntity.findEntity(ctx, seriesColl, "seriesInstanceUID", seriesInstanceUID);
            if (series == null) {
                series = createSeries(ctx, exam, seriesInstanceUID, dicomObject, seriesColl);
                exam = (PtsImagingExamination) exams.getEntity(ctx, exam.getUID());
                seriesNew = true;
            }
            currentSeries = series;
        }

        int imageNumber = DicomImageModel.getImageNumber(dicomObject);
        String instanceUID = dicomObject.getString(Tag.SOPInstanceUID);
        if (instanceUID == null) {
            instanceUID = dicomObject.getString(Tag.MediaStorageSOPInstanceUID);
        }

        // A series created for this file has no images yet, so the duplicate search is skipped.
        if (!seriesNew) {
            PtsMedicalImage image = (PtsMedicalImage) AbstractEntity.findEntity(ctx, currentSeries.getSeriesImages(ctx), new String[]{"imageNumber", "instanceUID"}, new Object[]{imageNumber, instanceUID});
            if (image != null) {
                return exam;
            }
        }

        EntityCollection images = exam.getImages(ctx);
        PtsMedicalImage image = new PtsMedicalImage(ctx, images, currentSeries);
        image.setImageNumber(imageNumber);
        image.setInstanceUID(instanceUID);
        image.setExamination(ctx, exam);
        if (!keepImagesAsExternal) {
            // The image entity is saved first because the upload is keyed by the uid that this
            // save returns.
            long uid = images.putEntity(ctx, image);
            ImageUploadServlet.uploadImage(ctx, uid, tmpFile, gzipped);
        } else {
            if (this.imageFolders == null) {
                PTSServerConfiguration config = PTSInitializer.getStartUpConfiguration(ctx);
                this.imageFolders = config.getImageFolders();
            }
            String imagePath = tmpFile.getAbsolutePath();
            for (Iterator<PTSServerConfiguration.ImageDataFolder> it = imageFolders.iterator(); it.hasNext();) {
                PTSServerConfiguration.ImageDataFolder imageFolder = it.next();
                String folderPath = imageFolder.getFolder();
                // The prefix test ignores case. For example, folder "D:\images" with file
                // "d:\IMAGES\2\a.dcm" stores the path "\2\a.dcm". The first matching folder
                // wins. A file under no configured folder gets no image entity.
                if (imagePath.toUpperCase().startsWith(folderPath.toUpperCase())) {
                    image.setImageFolderCode(imageFolder.getCode());
                    //extract relative path
                    imagePath = imagePath.substring(folderPath.length());
                    image.setExternalImagePath(imagePath);
                    images.putEntity(ctx, image);
                    break;
                }
            }
        }
        return exam;
    }

    /**
     * Reports whether files are rewritten and patients hashed; the flag also keeps pixel data in
     * the parse.
     */
    public boolean getAnonymize() {
        return anonymize;
    }

    public void setAnonymize(boolean anonymize) {
        this.anonymize = anonymize;
    }

    /**
     * Drops the entity references; base and exams become null, so the instance cannot consume
     * further files. currentExamState and imageFolders are kept.
     */
    public void dispose() {
        base = null;
        exams = null;
        currentPatient = null;
        currentExamination = null;
        currentSeries = null;
    }
    /**
     * Runs on the server through ctx.executeServerTask and returns the application entity mapped
     * to the title by the "Dicom" service, or null when the map has no entry for it.
     */
    private static final class GetApplicationEntityTask implements ApplicationServerTask {

        private static final long serialVersionUID = -272936289457033758L;
        private final String title;

        private GetApplicationEntityTask(String title) {
            this.title = title;
        }

        public int getExecutionTimeoutSecs() {
            return 0;
        }

        public Object execute(NoahContext ctx) throws NoahException {
            DicomServerService service = (DicomServerService) ctx.getServer().getService("Dicom");
            return service.getApplicationEntityMap().get(title);
        }
    }

    /**
     * Installed on a DicomInputStream, this ends the parse when PixelData is reached outside any
     * sequence, because readValue returning false stops reading. PixelData nested inside sequence
     * items is still read.
     */
    public static class IgnorePixelsHandler implements DicomInputHandler {

        public boolean readValue(DicomInputStream dis) throws IOException {
            // stop reading at top-level pixel data
            if (dis.tag() == Tag.PixelData && dis.sq() == null) {
                return false;
            }
            // Every other element is handed back to the stream's own readValue, which reads it
            // normally.
            return dis.readValue(dis);
        }
    }
}
