/*
 * Copies DICOM studies, series and images every five minutes from an SQL Server database, reached
 * through the jTDS driver, into the application's patient, examination, series and image entities.
 * start() schedules a daemon timer task that reads the database settings from the server
 * configuration and calls update(). update() queries studies dated on or after lastUpdateDate and
 * runs updateExam() for each row in its own entity session. updateExam() finds or creates the
 * patient and examination, then createImageSeries() adds series and images not yet stored. The
 * running flag stops overlapping runs, and lastUpdateDate carries the sync point from one run to
 * the next.
 */
package com.elvovia.medical.apps.pacs.custom.attikon;

import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConquestSyncService extends AbstractService {

    /**
     * Interval between runs in milliseconds: 5 × 60 × 1000 = 300000, which is five minutes.
     */
    static final long PERIOD = 5 * 60 * 1000;

    /**
     * Set while a sync task runs; a timer tick that finds it true returns without syncing.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    Timer timer;

    /**
     * dateFormatter both parses study dates and formats the lower bound of the study query as
     * eight digits of year, month and day.
     */
    DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * Date of the newest examination synced so far; it is null until found and serves as the
     * inclusive lower bound of the study query.
     */
    protected Date lastUpdateDate;



    public ConquestSyncService(ApplicationServer server, long delay) {
        super(server, delay);
    }



    public String getName() {
        return "ConquestSyncService";
    }



    /**
     * The timer is a daemon, so it does not keep the JVM alive; the first sync runs ten seconds
     * after start and then every PERIOD.
     */
    public void start(ProgressReporter reporter) throws NoahException {
        timer = new Timer(true);
        TimerTask task = new DatabaseSyncTask();
        timer.scheduleAtFixedRate(task, 10 * 1000, PERIOD);
    }



    /**
     * cancel() lets a task that is already running finish but stops further runs, and purge()
     * drops cancelled tasks from the timer queue.
     */
    public void stop() throws NoahException {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }



    /**
     * Fills lastUpdateDate lazily by finding the latest examination date not after today with the
     * time stripped, sorting dates in descending order and fetching a single value. If no
     * examination qualifies the result stays null, and update() then queries every study. Once the
     * field is set, no further query is made.
     */
    protected Date getLastUpdateDate(NoahContext context, EntityCollection examinations) throws NoahException {

        if (lastUpdateDate == null) {
            EntityFindConstraints constraints = examinations.createConstraints(context);
            constraints.setExpression(constraints.lte("date", DateTools.stripTime(new Date())));
            constraints.getSorting().addOrderByField(new OrderByField("date", false));

            ValuesFindSet valuesFindSet = examinations.findValues(context, new String[]{"date"}, constraints, 1);
            if (valuesFindSet.getSize() > 0) {
                // Find sets are indexed from 1, so position 1 holds the newest date.
                lastUpdateDate = (Date) valuesFindSet.getValuesAt(context, 1).getValue("date");
            }
        }
        return lastUpdateDate;
    }



    /**
     * Returns null unless the converted string is exactly ten characters long. substring(1, 9)
     * drops the first and last characters and hands the inner eight to the yyyyMMdd formatter. A
     * parse error is swallowed and also yields null.
     */
    protected Date extractDate(String dicomDate) {
        Date date = null;
        String sqlDate = ImportConquest.getSqlDate(dicomDate);
        if (sqlDate.length() == 10) {
            try {
                date = dateFormatter.parse(sqlDate.substring(1, 9));
            } catch (Exception e) {
            }
        }
        return date;
    }



    /**
     * Works the same way for times: the inner eight characters of a ten-character converted string
     * are parsed as HH:mm:ss, and any other input gives null.
     */
    protected Date extractTime(String dicomTime) {
        Date date = null;
        String sqlTime = ImportConquest.getSqlTime(dicomTime);
        if (sqlTime.length() == 10) {
            try {
                date = timeFormatter.parse(sqlTime.substring(1, 9));
            } catch (Exception e) {
            }
        }
        return date;
    }



    /**
     * Finds a patient by both the trimmed patient ID and the last name, or creates one. The name
     * is split on whitespace or a caret: the first token is the last name and the second, if there
     * is one, the first name. For example, 'DOE^JOHN' gives DOE and JOHN. A null or empty name
     * gives '?' for both.
     */
    protected PtsPatient getPatient(NoahContext ctx, Statement stmt, String patientId, String patientName,
                                    String patientBirth, String patientSex) throws Exception {
        EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");

        patientId = patientId.trim();
        String lastname;
        String firstname;
        if (patientName == null || patientName.equals("")) {
            lastname = "?";
            firstname = "?";
        } else {
            String[] patientNames = patientName.trim().split("[\\s\\^]");
            lastname = patientNames[0];
            firstname = (patientNames.length > 1) ? patientNames[1] : null;
        }

        PtsPatient patient = (PtsPatient) AbstractEntity.findEntity(ctx, patients, new String[]{"patientID", "lastName"}, new Object[]{patientId, lastname});
        if (patient == null) {
            // the patient ID is already taken by a patient with another name
            if (AbstractEntity.findEntity(ctx, patients, "patientID", patientId) != null) {
                // The new patient is still created, only without a patient ID, so no two patients
                // share an ID.
                patientId = null;
            }
            patient = new PtsPatient(ctx, patients);
            patient.setPatientID(patientId);
            patient.setLastName(ctx, lastname);
            patient.setFirstName(ctx, firstname);
            patient.setBirthDate(extractDate(patientBirth));
            // Only 'M' maps to male, any other non-null value is stored as female, and null leaves
            // the sex unset.
            if (patientSex != null) {
                if (patientSex.equals("M")) {
                    patient.setSex(ctx, PtsSex.getMale(ctx));
                } else {
                    patient.setSex(ctx, PtsSex.getFemale(ctx));
                }
            } else {
                patient.setSex(ctx, null);
            }
            // The result of putEntity is passed to getEntity, so the caller receives the entity as
            // read back from the collection and not the local instance.
            patient = (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
        }
        return patient;
    }



    /**
     * Requests as many entities as the exam's series count and keys them by series instance UID;
     * createImageSeries uses the map to recognise series that are already imported.
     */
    protected HashMap<String, PtsMedicalImageSeries> loadExistingSeries(NoahContext ctx, PtsImagingExamination exam)
            throws NoahException {

        HashMap<String, PtsMedicalImageSeries> seriesMap = new HashMap<String, PtsMedicalImageSeries>();

        EntityCollection series = exam.getImageSeries(ctx);
        EntityFindSet findSet = series.getEntities(ctx, exam.getImageSeriesCount(ctx));
        for (int i = 1, n = findSet.getSize(); i <= n; i++) {
            PtsMedicalImageSeries imageSeries = (PtsMedicalImageSeries) findSet.getEntityAt(ctx, i);
            seriesMap.put(imageSeries.getSeriesInstanceUID(), imageSeries);
        }
        return seriesMap;
    }



    /**
     * Fetches up to 50 entities from the series' image collection and keys them by image number
     * for the lookup in createImageSeries.
     */
    protected HashMap<Integer, PtsMedicalImage> loadExistingImages(NoahContext ctx, PtsMedicalImageSeries imageSeries)
            throws NoahException {

        HashMap<Integer, PtsMedicalImage> images = new HashMap<Integer, PtsMedicalImage>();
        EntityFindSet findSet = imageSeries.getSeriesImages(ctx).getEntities(ctx, 50);
        for (int i = 1, n = findSet.getSize(); i <= n; i++) {
            PtsMedicalImage image = (PtsMedicalImage) findSet.getEntityAt(ctx, i);
            images.put(image.getImageNumber(), image);
        }
        return images;
    }



    /**
     * For each row of DICOMSeries that belongs to the study, reuses the matching series from the
     * map or creates and stores a new one. Then, for each DICOMImages row of that series, it
     * creates any image whose number is not yet in the map. The image statement runs while the
     * series result set is still being read.
     */
    protected void createImageSeries(NoahContext ctx, Statement st1, Statement st2, PtsImagingExamination exam,
                                     HashMap<String, PtsMedicalImageSeries> series, String studyUID) throws Exception {

        EntityCollection examSeries = exam.getImageSeries(ctx);

        int seriesNo = series.size();

        PreparedStatement seriesStmt = st1.getConnection().prepareStatement("select SeriesInst, SeriesNumb, SeriesDesc from DICOMSeries where StudyInsta = ?");
        PreparedStatement imagesStmt = st2.getConnection().prepareStatement("select ImageNumbe, ObjectFile, DeviceName from DICOMImages where SeriesInst = ?");
        seriesStmt.setString(1, studyUID);
        ResultSet rsSeries = seriesStmt.executeQuery();
        while (rsSeries.next()) {
            String uid = rsSeries.getString(1);
            String numb = rsSeries.getString(2);
            String desc = rsSeries.getString(3);

            PtsMedicalImageSeries imageSeries = series.get(uid);
            HashMap<Integer, PtsMedicalImage> images;
            if (imageSeries == null) {
                imageSeries = new PtsMedicalImageSeries(ctx, examSeries, exam);
                imageSeries.setSeriesInstanceUID(uid);
                // Integer.parseInt throws on a null or non-numeric number; the exception
                // propagates to updateExam, which logs it and drops the rest of that study.
                imageSeries.setNumber(Integer.parseInt(numb));
                imageSeries.setDescription(desc);
                imageSeries = (PtsMedicalImageSeries) examSeries.getEntity(ctx, examSeries.putEntity(ctx, imageSeries));
                images = new HashMap<Integer, PtsMedicalImage>();
            } else {
                images = loadExistingImages(ctx, imageSeries);
            }

            EntityCollection seriesImages = imageSeries.getSeriesImages(ctx);

            // The prepared image statement is re-bound and re-executed for each series, and its
            // result set is closed before the next series.
            imagesStmt.setString(1, uid);
            ResultSet rsImages = imagesStmt.executeQuery();
            while (rsImages.next()) {
                String imageNumb = rsImages.getString(1);
                String objectFile = rsImages.getString(2);
                String archive = rsImages.getString(3);

                PtsMedicalImage image = images.get(Integer.parseInt(imageNumb));
                if (image == null) {
                    image = new PtsMedicalImage(ctx, seriesImages, imageSeries);
                    image.setExamination(ctx, exam);
                    image.setImageNumber(Integer.parseInt(imageNumb));
                    // Joins the device name and the object file with a colon; 'MAG0' and 'a.dcm'
                    // give 'MAG0:a.dcm'.
                    image.setExternalImagePath(archive + ":" + objectFile);
                    seriesImages.putEntity(ctx, image);
                }
            }
            rsImages.close();
            seriesNo++;
        }
        rsSeries.close();
        imagesStmt.close();
        seriesStmt.close();
    }



    /**
     * Reads the current study row, whose columns 1 to 10 follow the select in update(): study UID,
     * date, time, ID, description, modality, patient ID, name, birth date and sex. It finds the
     * examination by study UID or creates it, then syncs its series and images. It returns the
     * examination's date, or null when any step throws; the exception is logged and not rethrown.
     */
    protected Date updateExam(NoahContext ctx, EntityCollection examinations, EntityCollection modalities,
                              final ResultSet rs, Statement st1, Statement st2) {
        Date lastUpdate = null;
        try {
            // modalityId starts as null, so every new examination gets the entity with ID 9 from
            // the modalities collection.
            Long modalityId = null;

            String studyUID = rs.getString(1);
            String studyDate = rs.getString(2);
            String studyTime = rs.getString(3);
            String studyId = rs.getString(4);
            String studyDesc = rs.getString(5);
            String studyModal = rs.getString(6);
            String patientId = rs.getString(7);
            String patientName = rs.getString(8);
            String patientBirth = rs.getString(9);
            String patientSex = rs.getString(10);

            ctx.logInfo("updating " + studyId + "(" + studyDate + ", " + studyTime + ")", null);

            if (studyId != null) {
                studyId = studyId.trim();
            }

            PtsImagingExamination exam = (PtsImagingExamination) AbstractEntity.findEntity(ctx, examinations, "studyInstanceUID", studyUID);
            HashMap<String, PtsMedicalImageSeries> series;
            if (exam == null) {
                exam = new PtsImagingExamination(ctx, examinations);
                // The exam ID is set only if no other examination already uses it; otherwise the
                // new exam is stored without one.
                if (studyId != null && AbstractEntity.findEntity(ctx, examinations, "examID", studyId) == null) {
                    exam.setExamID(ctx, studyId);
                }
                exam.setDate(ctx, extractDate(studyDate));
                exam.setTime(ctx, extractTime(studyTime));
                exam.setStudyInstanceUID(studyUID);
                exam.setStudyDescription(studyDesc);
                exam.setPatient(ctx, getPatient(ctx, st1, patientId, patientName, patientBirth, patientSex));
                exam.setExamModalityType(studyModal);
                // A new examination is put into the state machine's state with key "150".
                exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, "150"), false);

                // fall back to the default modality
                if (modalityId == null) {
                   modalityId = 9L;
                }
                exam.setModality(ctx, (PtsModality) modalities.getEntity(ctx, modalityId));

                exam = (PtsImagingExamination) examinations.getEntity(ctx, examinations.putEntity(ctx, exam));
                series = new HashMap<String, PtsMedicalImageSeries>();
            } else {
                series = loadExistingSeries(ctx, exam);
            }
            // This runs for new and for existing exams alike, so series and images added to a
            // study that was already imported are picked up by later syncs.
            createImageSeries(ctx, st1, st2, exam, series, studyUID);
            // For an existing exam this is the stored date, not the date in the current row.
            lastUpdate = exam.getDate(ctx);
        } catch (Exception e) {
            ctx.logException(e);
        }
        return lastUpdate;
    }



    /**
     * Runs one sync pass with a fresh service context; the finally block closes that context and
     * the JDBC connection.
     */
    protected void update(final String url, int port, String username, String password) {
        NoahContext ctx = createServiceContext();
        Connection conn = null;
        try {

            EntityBase base = EntitiesSetup.getPtsBase(ctx);
            final EntityCollection examinations = base.getEntityCollection(ctx, "pts.patients.Examinations");
            final EntityCollection modalities = base.getEntityCollection(ctx, "pts.equipment.Modalities");

            Date lastUpdate = getLastUpdateDate(ctx, examinations);

            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only exam dates in this year or earlier can advance the sync point.
            int currentYear = calendar.get(Calendar.YEAR);

            // The user name and password go into the jTDS URL, and the database name is conquest.
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + url + ":" + port + "/conquest;user=" + username + ";password=" + password);

            final Statement st1 = conn.createStatement();
            final Statement st2 = conn.createStatement();


            String query = "select StudyInsta, StudyDate, StudyTime, StudyID, StudyDescr, StudyModal, PatientID, PatientNam, PatientBir, PatientSex from DICOMStudies ";
            // The bound is inclusive (>=), so studies from the last synced day are read again on
            // every run; because existing exams, series and images are matched, a repeat only adds
            // what is missing.
            if (lastUpdate != null) {
                query += " where StudyDate >= '" + dateFormatter.format(lastUpdate) + "'";
            }
            query += " order by StudyDate";
            // A third statement, separate from st1 and st2, holds the study result set while the
            // per-study queries run.
            final ResultSet rs = conn.createStatement().executeQuery(query);

            // The running maximum starts at the current sync point, and a date replaces it only
            // when safeCompare reports that date as later.
            lastUpdate = this.lastUpdateDate;
            while (rs.next()) {
                try {
                    // Each study is handled in its own EntitySession, whose execute() returns what
                    // compute() returns, the exam date; if one study fails, the error is logged
                    // and the loop goes on.
                    Date date = (Date) new EntitySession(ctx) {
                        protected Object compute() throws NoahException {
                            return updateExam(ctx, examinations, modalities, rs, st1, st2);
                        }
                    }.execute();
                    // ignore exam dates lying in a future year
                    if (date != null) {
                        calendar.setTime(date);
                        // A date in a later year is ignored here; a date later within the current
                        // year passes this check and is caught by the check after the loop.
                        if (calendar.get(Calendar.YEAR) <= currentYear) {
                            if (ObjectTools.safeCompare(date, lastUpdate) > 0) {
                                lastUpdate = date;
                            }
                        }
                    }
                } catch (Exception e) {
                    ctx.logException(e);
                }
            }
            rs.close();
            st1.close();
            st2.close();

            // The sync point is saved only if it is not after now, so a future date never becomes
            // the lower bound.
            if (lastUpdate != null && (lastUpdate.compareTo(new Date())) <= 0) {
                this.lastUpdateDate = lastUpdate;
            }

        } catch (Exception e) {
            ctx.logException(e);
        } finally {
            // Errors on closing are ignored, so the context is still closed after the connection
            // fails to close.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
            try {
                ctx.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns at once while a previous run is still active; otherwise it calls update() with the
     * host, port and credentials from the server's PTSServerConfiguration.
     */
    class DatabaseSyncTask extends TimerTask {
        public void run() {
            if(running.get()) {
                return;
            }
            running.set(true);
            try {
                PTSServerConfiguration configuration = (PTSServerConfiguration) getServer().getCustomConfig();
                update(configuration.getDatabaseHost(), configuration.getDatabasePort(),
                        configuration.getDatabaseUsername(), configuration.getDatabasePassword());
            } finally {
                // Cleared in finally, so an exception while reading the configuration does not
                // block later ticks.
                running.set(false);
            }
        }
    }

}
