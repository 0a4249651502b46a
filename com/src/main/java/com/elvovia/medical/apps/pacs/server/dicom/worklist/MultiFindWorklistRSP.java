/*
 * Answers one Modality Worklist C-FIND as a stream of DICOM responses. The constructor runs the
 * whole search once through findEntities. That method resolves the station's worklist port and
 * modality, turns the query's scheduled date and time keys into a search period, and loads the
 * matching examinations. On each next() call, setStudyData maps one examination into a worklist
 * dataset. currentRecord holds the stream state shared by next() and cancel(), and stationAETitle,
 * set during the search, is copied into every returned item; the NoahContext opened here is closed
 * once the stream ends or fails.
 */
package com.elvovia.medical.apps.pacs.server.dicom.worklist;

import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.expression.OrOp;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DateRange;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;
import org.joda.time.DateTime;

public class MultiFindWorklistRSP implements DimseRSP {

    /**
     * Opened in the constructor and used by the search and by every record read; it is set to null
     * once closed, so closeCtx can safely run more than once.
     */
    NoahContext ctx;

    /**
     * Stream state: a value from 1 to recordCount is the next record position to send, 0 means rsp
     * already holds a final status still to be sent, and -1 means the final response has gone out.
     */
    private int currentRecord;
    private DicomObject rsp;
    /**
     * Dataset for the current response; it is null on the final one.
     */
    private DicomObject data;

    /**
     * Null when no worklist port matched; recordCount is then 0 and the first next() reports
     * Success with no matches.
     */
    ValuesFindSet records;
    int recordCount;
    /**
     * Set by findEntities and written into every Scheduled Procedure Step item, so findEntities
     * must run before setStudyData.
     */
    private String stationAETitle;

    public MultiFindWorklistRSP(String callingAETitle,
                                DicomObject identifier,
                                DicomObject rsp,
                                DicomServerService service) {

        if (!identifier.contains(Tag.SpecificCharacterSet))
            identifier.putNull(Tag.SpecificCharacterSet, VR.CS);

        this.rsp = rsp;
        ctx = service.createContext();
        // Records are read at positions 1 through recordCount, matching how next() counts.
        currentRecord = 1;

        try {
            records = findEntities(ctx, callingAETitle, identifier);
            // No records when the station has no worklist port.
            recordCount = records != null ? records.getSize() : 0;
        } catch (Exception e) {
            // A failed search leaves no records; currentRecord 0 makes the first next() send this
            // ProcessingFailure status, with the exception message as error comment, as the only
            // response.
            closeCtx();

            recordCount = 0;
            currentRecord = 0;

            this.rsp.putInt(Tag.Status, VR.US,Status.ProcessingFailure);
            this.rsp.putString(Tag.ErrorComment,VR.LO, e.getMessage());
        }

    }

    /**
     * A failure on close is only logged, and ctx becomes null so later calls return at once.
     */
    protected void closeCtx() {
        if (ctx == null) return;
        try {
            ctx.close();
        } catch (Exception e) {
            ctx.logException(e);
        }
        ctx = null;
    }

    /**
     * Fills data from one examination row, whose column names are those requested in findEntities:
     * one Scheduled Procedure Step item plus study and patient attributes at the top level.
     */
    protected void setStudyData(Values exam, DicomObject data) throws NoahException {

        // Scheduled date and time
        Date date = DateTools.stripTime((Date) exam.getValue("date"));
        Date time = DateTools.stripDate((Date) exam.getValue("time"));

        DicomElement spsSq = data.putSequence(Tag.ScheduledProcedureStepSequence);
        BasicDicomObject spsItem = new BasicDicomObject();

        spsItem.putString(Tag.ScheduledStationAETitle,VR.AE, stationAETitle);

        // ScheduledProcedureStepStartDate
        spsItem.putDate(Tag.ScheduledProcedureStepStartDate, VR.DA, date);

        // ScheduledProcedureStepStartTime
        spsItem.putDate(Tag.ScheduledProcedureStepStartTime, VR.TM, time);

        // End date and time
        Date startDateTime = DateTools.combineDateTime(date, time);
        Integer duration = (Integer) exam.getValue("duration");
        // The end is the start plus duration in minutes and may fall on a later day, e.g. a start
        // of 23:30 with duration 45 gives an end time of 00:15 and an end date one day after the
        // start date.
        DateTime endDateTime = new DateTime(startDateTime).plusMinutes(duration);

        spsItem.putDate(Tag.ScheduledProcedureStepEndDate, VR.DA, DateTools.stripTime(endDateTime.toDate()));
        spsItem.putDate(Tag.ScheduledProcedureStepEndTime, VR.TM, DateTools.stripDate(endDateTime.toDate()));
        
        // Modality
        spsItem.putString(Tag.Modality, VR.CS, (String) exam.getValue("examModalityType"));

        // ScheduledPerformingPhysicianName
        spsItem.putString(Tag.ScheduledPerformingPhysicianName, VR.PN, null);

        // ScheduledProcedureStepID: always set 1
        spsItem.putString(Tag.ScheduledProcedureStepID, VR.SH, "1");

        // Add item
        spsSq.addDicomObject(spsItem);

        // Accession number
        String accessionNumber = ((Long) exam.getValue("UID")).toString();
        // The accession number is the examination's numeric UID in decimal; WorklistNcreate parses
        // it back with Long.parseLong to find the examination.
        data.putString(Tag.AccessionNumber,VR.SH, accessionNumber);

        // Study id
        String studyID = (String) exam.getValue("secondaryExamID");
        // secondaryExamID takes precedence; examID is used only when it is null.
        if (studyID == null) studyID = (String) exam.getValue("examID");
        data.putString(Tag.StudyID, VR.SH, studyID);

        // Study instance uid
        String studyInstanceUID = (String) exam.getValue("studyInstanceUID");
        // A new UID is generated for this response when the examination has none; this method does
        // not store it on the examination.
        if (studyInstanceUID == null)
            studyInstanceUID = DicomServerService.generateInstanceUID(ctx);
        data.putString(Tag.StudyInstanceUID, VR.UI, studyInstanceUID);

        // Study Description
        data.putString(Tag.StudyDescription, VR.LO, (String) exam.getValue("studyDescription"));

        // Institution name
        data.putString(Tag.InstitutionName, VR.LO, (String) exam.getValue("institutionName"));

        // Institution Department Name
        data.putString(Tag.InstitutionalDepartmentName, VR.LO, (String) exam.getValue("institutionDeptName"));

        // Performed Location
        data.putString(Tag.PerformedLocation, VR.SH, (String) exam.getValue("performedLocation"));

        // Patient Name
        PersonName patName = new PersonName();
        // The name is built from the Latin name fields only, as family and given components.
        patName.set(PersonName.FAMILY,(String) exam.getValue("patient.lastNameLatin"));
        patName.set(PersonName.GIVEN,(String) exam.getValue("patient.firstNameLatin"));
        data.putString(Tag.PatientName, VR.PN, patName.toString());

        // Patient ID: secondary ID if present, otherwise primary ID
        String patientID = (String) exam.getValue("patient.secondaryPatientID");
        if (patientID == null) patientID = (String) exam.getValue("patient.patientID");
        data.putString(Tag.PatientID, VR.LO, patientID);

        // Birth date
        data.putDate(Tag.PatientBirthDate, VR.DA, (Date) exam.getValue("patient.birthDate"));

        // Sex
        String sex = (String) exam.getValue("patient.sex.name");
        // Any sex name other than the male one maps to F; a null sex leaves PatientSex out.
        if (sex != null)
            data.putString(Tag.PatientSex, VR.CS,
                    sex.equals(PtsSex.getMale(ctx).getName()) ? "M":"F");

        // Weight
        Number weight = (Number) exam.getValue("patient.weight");
        if (weight != null)
            data.putDouble(Tag.PatientWeight,VR.DS,weight.doubleValue());

    }

    /**
     * Returns the matching examination rows, or null when the station has no WORKLIST_SCU port for
     * the queried modality; also sets stationAETitle as a side effect.
     */
    public ValuesFindSet findEntities(NoahContext ctx, String callingAETitle, DicomObject rq) throws NoahException  {

        // Find modality type and check whether is worklist port
        EntityCollection entities = EntitiesSetup.getPtsBase(ctx).
                getEntityCollection(ctx, "pts.patients.Examinations");

        EntityCollection ports = EntitiesSetup.getPtsBase(ctx).
                getEntityCollection(ctx, "pts.equipment.DicomPorts");

        String[] attributes =
                new String[] { "date", "time", "duration",
                        "UID", "examID", "secondaryExamID",
                        "studyInstanceUID", "imageSeriesCount",
                        "patient.lastNameLatin", "patient.firstNameLatin",
                        "patient.patientID", "patient.secondaryPatientID",
                        "patient.birthDate", "patient.sex.name", "patient.weight",
                        "examModalityType",
                        "studyDescription", "institutionName", "institutionDeptName",
                        "performedLocation", "state.code"};


        // Get StationAETitle from the scheduled procedure step of the query. If not specified, get from calling AE
        DicomObject spsItem = rq.getNestedDicomObject(Tag.ScheduledProcedureStepSequence);
        // A query without ScheduledStationAETitle falls back to the caller's AE title.
        stationAETitle = spsItem.getString(Tag.ScheduledStationAETitle);
        if (stationAETitle == null) stationAETitle = callingAETitle;

        // Find the worklist port for the station and modality type
        String modalityType = spsItem.getString(Tag.Modality);
        PtsDicomPort port = (PtsDicomPort) AbstractEntity.findEntity(ctx, ports,
                new String[] { "dicomAETitle", "type.code", "modality.type.code" },
                new Object[] { stationAETitle, "WORKLIST_SCU", modalityType });
        if (port == null) return null; // Worklist port not found

        PtsModality modality = port.getModality(ctx);
        // Both the port's modality and that modality's department are kept for the
        // modality-or-department constraint below.
        PtsDepartment dept = modality.getDepartment(ctx);

        // Get dates and times for search
        Date startDate, startTime, endDate, endTime;
        endDate = spsItem.getDate(Tag.ScheduledProcedureStepEndDate);
        endTime = spsItem.getDate(Tag.ScheduledProcedureStepEndTime);
        startTime = null;
        // Without an end date, the start date and start time keys are read as ranges whose lower
        // and upper bounds give the period; with one, the start and end date and time are read as
        // single values.
        if (endDate == null) {
            DateRange startDateRange = spsItem.getDateRange(Tag.ScheduledProcedureStepStartDate);
            DateRange startTimeRange = spsItem.getDateRange(Tag.ScheduledProcedureStepStartTime);
            startDate = startDateRange != null ? startDateRange.getStart() : null;
            endDate = startDateRange != null ? startDateRange.getEnd() : null;
            if (startTimeRange != null) {
                startTime = startTimeRange.getStart();
                endTime = startTimeRange.getEnd();
            }
        } else {
            startDate = spsItem.getDate(Tag.ScheduledProcedureStepStartDate);
            startTime = spsItem.getDate(Tag.ScheduledProcedureStepStartTime);
        }

        // Real search period
        Date startDateTime = DateTools.combineDateTime(startDate, startTime);
        Date endDateTime = DateTools.combineDateTime(endDate, endTime);

        // A missing start defaults to the current time, and a missing end to exactly one day after
        // the start, e.g. a query with no date keys sent at 14:00 covers 14:00 today up to 14:00
        // tomorrow.
        if (startDateTime == null) startDateTime = new GregorianCalendar().getTime();
        if (endDateTime == null)
            endDateTime = new DateTime(startDateTime).plusDays(1).toDate();

        // Constraints
        EntityFindConstraints constraints = entities.createConstraints(ctx);

        // Matches exams booked on the port's modality or in any category of that modality's
        // department.
        OrOp modalityOrDept = constraints.or(
                constraints.eq(ctx,"modality",modality),
                constraints.eq(ctx,"category.department",dept));

        // The time bounds apply only on the first and the last day of the period.
        Date startDay = DateTools.stripTime(startDateTime), endDay = DateTools.stripTime(endDateTime);
        // Worked example: a period from 08:00 on day D to 12:00 on day D+1 keeps an exam on D at
        // 09:00 or on D+1 at 11:00, and drops one on D at 07:00 or on D+1 at 13:00; days strictly
        // between match at any time, and if start and end share a day both time bounds apply to
        // it.
        constraints.andExpression(
                constraints.and(constraints.and(
                        constraints.or(
                                constraints.gt("date", startDay),
                                constraints.and(constraints.gte("date", startDay),
                                        constraints.gte("time", DateTools.stripDate(startDateTime)))
                        ),
                        constraints.or(
                                constraints.lt("date", endDay),
                                constraints.and(constraints.lte("date", endDay),
                                        constraints.lte("time", DateTools.stripDate(endDateTime)))
                        )
                ),modalityOrDept)
                );

        // Allowed examination states
        constraints.andExpression(constraints.in(ctx,"state.code",
                new Object[]{
                        "120"
                }));


        return entities.findValues(ctx, attributes, constraints, 10);
    }

    @Override
    public synchronized boolean next() throws IOException, InterruptedException {

        // After the final response, ctx is closed again (a no-op if it is already null) and the
        // stream ends.
        if (currentRecord == -1) {
            closeCtx();
            return false;
        }

        // Final status already set (construction failure or cancel)
        if (currentRecord == 0) {
            // Sends the status already in rsp, from a constructor failure or from cancel(), as a
            // final response with no dataset.
            data = null;
            currentRecord = -1;
            closeCtx();
            return true;
        }

        try {
            if (currentRecord <= recordCount) {

                DicomObject dataRecord = new BasicDicomObject();
                // Each record gets its own dataset with an empty Specific Character Set element.
                dataRecord.putNull(Tag.SpecificCharacterSet, VR.CS);

                setStudyData(records.getValuesAt(ctx, currentRecord), dataRecord);

                data = dataRecord;
                rsp.putInt(Tag.Status, VR.US, Status.Pending);

                // After the last record, currentRecord becomes recordCount+1, which the check
                // below uses to close ctx at once, e.g. with 3 records it closes right after
                // building the third; states 0 and -1 never exceed a count of zero or more.
                currentRecord++;

            } else {
                // Past the last record, the final Success response carries no dataset.
                data = null;
                currentRecord = -1;
                rsp.putInt(Tag.Status, VR.US, Status.Success);
            }
        } catch (Exception e) {
            // A failure while building a record turns the stream into a ProcessingFailure final
            // response; -1 makes the next call return false.
            closeCtx();

            rsp.putInt(Tag.Status,VR.US,Status.ProcessingFailure);
            rsp.putString(Tag.ErrorComment, VR.LO, e.getMessage());
            data = null;
            currentRecord = -1;
        }

        // Close if final
        if (currentRecord > recordCount)
            closeCtx();

        // True means one more response, Pending or final, is ready in getCommand and getDataset.
        return true;
    }

    @Override
    public DicomObject getCommand() {
        // The same rsp object is returned for every response; this class changes only its Status
        // and ErrorComment between calls.
        return rsp;
    }

    @Override
    public DicomObject getDataset() {
        return data;
    }

    @Override
    public synchronized void cancel(Association association) throws IOException {
        // The Cancel status is written at once; unless the stream has already ended, currentRecord
        // 0 makes the next call send it as the final response, and synchronization with next()
        // keeps the two from interleaving.
        rsp.putInt(Tag.Status,VR.US,Status.Cancel);
        if (currentRecord != -1) currentRecord = 0;
    }
}
