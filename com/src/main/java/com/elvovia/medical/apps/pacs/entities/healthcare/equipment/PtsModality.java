/*
 * Represents one imaging modality: its type, maker, model, host, staff and department links, and
 * its DICOM ports. The forInternalUse flag set at construction decides which fields are shown and
 * required and whether the modality may be removed, and setters are further gated on
 * hasNativeOrigin. After insert, update and removal the lifecycle hooks ask the Dicom service to
 * rebuild its application entity map. Removal also deletes the modality's ports. getBusyIntervals
 * merges scheduled examinations with recurring cron events into a list of time intervals. transfer
 * copies or reuses a modality of the same name in another context.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.client.ColorTools;
import com.elvovia.medical.apps.pacs.entities.basic.PtsServerName;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsEvent;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.quartz.CronExpression;

public class PtsModality extends AbstractEntity {

    static final long serialVersionUID = -5028056207802378910L;

    String name;

    /**
     * Null until setType is first called, so getType returns null for a modality whose type was
     * never set.
     */
    EntityRef<PtsModalityType> typeRef;

    String manufacturer;

    String model;

    String host;

    EntityRef<PtsOperator> operatorRef = new EntityRef<PtsOperator>();

    EntityRef<PtsDoctor> diagnosingDoctorRef = new EntityRef<PtsDoctor>();

    EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();

    /**
     * Fixed at construction; when true, the type, department, doctor, operator and model getters
     * are hidden, nothing is required and removal is refused.
     */
    boolean forInternalUse;

    /**
     * Transient, so after deserialization it is null and getDicomPorts rebuilds the view on the
     * next call.
     */
    transient EntityCollection dicomPorts;

    boolean userWorkstation;

    boolean active;

    EntityRef<PtsServerName> transferedFromRef;

    int retentionWorkDays;

    /**
     * Null means no color was chosen; getCalendarColor then derives a default from the UID.
     */
    String calendarColor;

    /**
     * Creates an ordinary, not internal, modality.
     */
    public PtsModality(NoahContext ctx, EntityCollection owner) throws NoahException {
        this(ctx, owner, false);
    }

    public PtsModality(NoahContext ctx, EntityCollection owner, boolean forInternalUse) throws NoahException {
        super(ctx, owner);
        this.forInternalUse = forInternalUse;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name can change only on a non-internal modality whose origin is native.
     */
    public boolean canSetName(NoahContext ctx) throws NoahException {
        return !forInternalUse && hasNativeOrigin(ctx);
    }

    public PtsModalityType getType(NoahContext ctx) throws NoahException {
        return typeRef != null ? typeRef.get(ctx) : null;
    }

    public boolean canGetType() {
        return !forInternalUse;
    }

    public boolean isTypeRequired() {
        return !forInternalUse;
    }

    /**
     * Creates the reference on first use because typeRef has no initializer; later calls reuse it.
     */
    public void setType(NoahContext ctx, PtsModalityType newType) throws NoahException {
        if (typeRef == null)
            typeRef = new EntityRef<PtsModalityType>(ctx, newType);
        else
            typeRef.set(ctx, newType);
    }

    public boolean canSetType(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    public boolean canGetDepartment() {
        return !forInternalUse;
    }

    public boolean canSetDepartment(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
        return departmentRef.get(ctx);
    }

    public void setDepartment(NoahContext ctx, PtsDepartment newDepartment) throws NoahException {
        departmentRef.set(ctx, newDepartment);
    }

    /**
     * Required only when the department is also editable, that is, on a non-internal modality with
     * native origin.
     */
    public boolean isDepartmentRequired(NoahContext ctx) throws NoahException {
        return !forInternalUse && canSetDepartment(ctx);
    }

    public boolean canGetDiagnosingDoctor() {
        return !forInternalUse;
    }

    public PtsDoctor getDiagnosingDoctor(NoahContext ctx) throws NoahException {
        return diagnosingDoctorRef.get(ctx);
    }

    public void setDiagnosingDoctor(NoahContext ctx, PtsDoctor doctor) throws NoahException {
        diagnosingDoctorRef.set(ctx, doctor);
    }

    public boolean canSetDiagnosingDoctor(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    public PtsOperator getOperator(NoahContext ctx) throws NoahException {
        return operatorRef.get(ctx);
    }

    public void setOperator(NoahContext ctx, PtsOperator operator) throws NoahException {
        operatorRef.set(ctx, operator);
    }

    public boolean canGetOperator() {
        return !forInternalUse;
    }

    public boolean canSetOperator(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public boolean canSetManufacturer(NoahContext ctx) throws NoahException {
        return !forInternalUse && hasNativeOrigin(ctx);
    }

    public boolean isManufacturerRequired() {
        return !forInternalUse;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isModelRequired() {
        return !forInternalUse;
    }

    public boolean canGetModel() {
        return !forInternalUse;
    }

    public boolean canSetModel(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean canSetHost(NoahContext ctx) throws NoahException {
        return hasNativeOrigin(ctx);
    }

    /**
     * Internal modalities skip validation, so they may be saved without type, model or
     * manufacturer.
     */
    public void validate(NoahContext ctx) throws NoahException {
        // Validation checks only when Modality is not an internal modality
        if (!forInternalUse) {
            assertNotEmpty(ctx, "type");
            assertNotEmpty(ctx, "model");
            assertNotEmpty(ctx, "manufacturer");
        }
    }

    /**
     * Refuses removal for internal modalities and for any modality still referenced by an
     * examination, reporting PTS0009 or PTS0021 through the context.
     */
    public void onBeforeRemove(NoahContext ctx) throws NoahException {
        // Internal modalities must not be removed
        if (forInternalUse)
            ctx.handleException("PTS0009");

        // Check if examinations are assigned with the modality
        EntityCollection examinations = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
        EntityFindConstraints examConstraints = examinations.createConstraints(ctx);
        examConstraints.setExpression(examConstraints.eq(ctx, "modality", this));
        EntityFindSet examSet = examinations.findEntities(ctx, examConstraints, 1);
        if (examSet.getSize() > 0) {
            ctx.handleException("PTS0021");// Modality in use
        }
    }

    /**
     * Inserting, updating and removing a modality each refresh the Dicom service's application
     * entity map, so the map tracks the stored modalities.
     */
    public void onAfterInsert(NoahContext ctx) throws NoahException {
        // Update Dicom AE Titles for server
        DicomServerService dicomService = (DicomServerService) ctx.getNode().getService("Dicom");
        dicomService.updateApplicationEntityMap(ctx);
    }

    /**
     * The ports that reference this modality are removed before the Dicom map is refreshed, so the
     * refresh runs after they are gone.
     */
    public void onAfterRemove(NoahContext ctx) throws NoahException {
        // Automatically remove all Dicom ports associated with the Modality
        EntityCollection dicomPorts = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.DicomPorts");
        EntityFindConstraints constraints = dicomPorts.createConstraints(ctx);
        constraints.setExpression(constraints.eq(ctx, "modality", this));
        dicomPorts.removeEntities(ctx, constraints, false, false, false);
        // Update Dicom AE Titles for server
        DicomServerService dicomService = (DicomServerService) ctx.getNode().getService("Dicom");
        dicomService.updateApplicationEntityMap(ctx);
    }

    public void onAfterUpdate(NoahContext ctx) throws NoahException {
        // Update Dicom AE Titles for server
        DicomServerService dicomService = (DicomServerService) ctx.getNode().getService("Dicom");
        dicomService.updateApplicationEntityMap(ctx);
    }

    public boolean isForInternalUse() {
        return forInternalUse;
    }

    public boolean hasDicomAETitle(NoahContext ctx, String aeTitle) throws NoahException {
        return getDicomPort(ctx, aeTitle) != null;
    }

    /**
     * Scans this modality's ports in order and returns the first whose AE title equals aeTitle, or
     * null when none does.
     */
    public PtsDicomPort getDicomPort(NoahContext ctx, String aeTitle) throws NoahException {
        EntityFindSet dicomPortSet = getDicomPorts(ctx).getEntities(ctx, 4);
        for (int i = 1; i <= dicomPortSet.getSize(); i++) {
            PtsDicomPort dicomPort = (PtsDicomPort) dicomPortSet.getEntityAt(ctx, i);
            if (ObjectTools.safeEquals(dicomPort.getDicomAETitle(), aeTitle))
                return dicomPort;
        }
        return null;
    }

    /**
     * Lazily builds a view of the DicomPorts collection filtered to this modality and caches it in
     * the transient field.
     */
    public EntityCollection getDicomPorts(NoahContext ctx) throws NoahException {
        if (dicomPorts == null) {
            EntityCollection dicomPortsHolder = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.DicomPorts");
            EntityFindConstraints constraints = dicomPortsHolder.createConstraints(ctx);
            constraints.setExpression(constraints.eq(ctx, "modality", this));
            dicomPorts = createView(ctx, "pts.equipment.DicomPorts", dicomPortsHolder, constraints);
        }
        return dicomPorts;
    }

    /**
     * Collects busy time for this modality within checkInterval: one interval per examination in
     * workflow state "120" dated in the range, plus one per cron firing of each event linked to
     * the modality. Returns null for a null interval or an unparsable cron expression.
     */
    public ArrayList<Interval> getBusyIntervals(NoahContext ctx, Interval checkInterval) throws NoahException {
        if (checkInterval == null)
            return null;
        ArrayList<Interval> busyIntervals = new ArrayList<Interval>();
        Date day1, day2;
        day1 = checkInterval.getStart().toDate();
        day2 = checkInterval.getEnd().toDate();

        Interval busy = null;
        Duration busyDuration;
        DateTime busyStart;
        // first look for exams with the provided modality
        EntityBase base = EntitiesSetup.getPtsBase(ctx);
        EntityCollection examinations = base.getEntityCollection(ctx, "pts.patients.Examinations");
        EntityFindConstraints examConstraints = examinations.createConstraints(ctx);
        examConstraints.setExpression(examConstraints.eq(ctx, "modality", new EntityRef<PtsModality>(ctx, this)));
        examConstraints.andExpression(examConstraints.eq(ctx, "state", WorkflowService.getInstance().getStateMachine().getState(ctx, "120")));
        // Filters on the exam date only; the start time is taken separately from the exam's time
        // field.
        examConstraints.andExpression(examConstraints.between("date", day1, day2));

        EntityFindSet foundExams = examinations.findEntities(ctx, examConstraints, 100);
        for (int i = 1; i <= foundExams.getSize(); i++) {
            PtsExamination current = (PtsExamination) foundExams.getEntityAt(ctx, i);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(current.getDate(ctx));
            GregorianCalendar timeCalendar = new GregorianCalendar();
            timeCalendar.setTime(current.getTime(ctx));
            // Joins the date of the exam date with the hour and minute of the exam time, zeroing
            // seconds; Calendar months start at 0 and Joda months at 1, hence the +1.
            busyStart = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), 0, 0);
            // The duration in minutes becomes milliseconds: 30 minutes gives 30 * 60 * 1000 =
            // 1,800,000 ms.
            busyDuration = new Duration(current.getDuration(ctx) * 60 * 1000);
            busy = new Interval(busyStart, busyDuration);
            busyIntervals.add(busy);

        }

        // now we have to check if there is an event associated to the modality
        EntityCollection events = base.getEntityCollection(ctx, "pts.basic.Events");
        EntityFindConstraints eventConstraints = events.createConstraints(ctx);
        eventConstraints.setExpression(eventConstraints.eq(ctx, "entity", new EntityRef<PtsModality>(ctx, this)));
        EntityFindSet foundEvents = events.findEntities(ctx, eventConstraints, 10);

        try {
            for (int i = 1; i <= foundEvents.getSize(); i++) {
                PtsEvent current = (PtsEvent) foundEvents.getEntityAt(ctx, i);

                CronExpression cronExpression = new CronExpression(current.getCronExpression());
                // Firings are taken strictly after the range start and strictly before its end: a
                // daily 08:00 cron over Monday 00:00 to Wednesday 00:00 gives Monday 08:00 and
                // Tuesday 08:00.
                Date nextTime = cronExpression.getNextValidTimeAfter(day1);
                while (nextTime != null && nextTime.before(day2)) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(nextTime);
                    busyStart = new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0, 0);
                    // Each firing becomes an interval of the event's own duration, starting at the
                    // firing time truncated to the minute.
                    busy = new Interval(busyStart, current.getEventDuration());
                    busyIntervals.add(busy);
                    nextTime = cronExpression.getNextValidTimeAfter(nextTime);
                }
            }
        }
        catch (ParseException e) {
            ctx.logException(e);
            return null;
        }
        return busyIntervals;
    }

    public boolean isUserWorkstation() {
        return userWorkstation;
    }

    public void setUserWorkstation(boolean userWorkstation) {
        this.userWorkstation = userWorkstation;
    }

    /**
     * Places this modality in the target context and returns the copy stored there, recording the
     * source server as its origin.
     */
    public PtsModality transfer(NoahContext fromCtx, NoahContext toCtx) throws NoahException {
        // Records an origin in the source context first if none exists, so the transferred copy
        // can be traced back.
        if (getOrigin(fromCtx) == null || getOrigin(fromCtx).isNull()) {
            saveOrigin(fromCtx);
        }
        PtsServerName serverName = PtsServerName.getServerName(fromCtx, toCtx, this);
        EntityRef origin = this.getOrigin(fromCtx);
        EntityCollection modalitiesHolder = EntitiesSetup.getPtsBase(toCtx).getEntityCollection(toCtx, "pts.equipment.Modalities");
        PtsModality modalityCandidate = (PtsModality) findEntity(toCtx, modalitiesHolder, "name", this.getName());
        PtsModality modality;
        // Any modality already stored under the same name in the target is reused; a new copy is
        // inserted only when none is found.
        if (modalityCandidate != null && origin.sameOriginWith(toCtx, modalityCandidate.getOrigin(toCtx)) || modalityCandidate != null) {
            modality = modalityCandidate;// Re-transfer: reuse the existing modality
        }
        else {
            // The clone has its department cleared and is marked as transferred from the source
            // server before it is stored.
            modality = (PtsModality) this.clone();
            modality.setDepartment(toCtx, null);
            modality.setTransferedFrom(toCtx, serverName);
            // Returns the entity read back from the collection after putEntity, not the local
            // clone.
            modality = (PtsModality) modalitiesHolder.getEntity(toCtx, modalitiesHolder.putEntity(toCtx, modality, false, 0));
        }

        return modality;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public PtsServerName getTransferedFrom(NoahContext ctx) throws NoahException {
        return transferedFromRef != null ? transferedFromRef.get(ctx) : null;
    }

    public void setTransferedFrom(NoahContext ctx, PtsServerName transferedFrom) throws NoahException {
        if (transferedFromRef == null)
            transferedFromRef = new EntityRef<>(ctx, transferedFrom);
        else
            transferedFromRef.set(ctx, transferedFrom);
    }

    public int getRetentionWorkDays() {
        return retentionWorkDays;
    }

    public void setRetentionWorkDays(int retentionWorkDays) {
        this.retentionWorkDays = retentionWorkDays;
    }

    /**
     * Only a session user with the SystemAdministrator role may change retention days; with no
     * session user the answer is false.
     */
    public boolean canSetRetentionWorkDays(NoahContext ctx) throws NoahException {
        boolean canChangeRetentionWorkDays = false;
        UserProfile sessionUser = ctx.getUser();
        if (sessionUser != null) {
            canChangeRetentionWorkDays = sessionUser.hasRole(ctx, "SystemAdministrator");
        }
        return canChangeRetentionWorkDays;
    }

    /**
     * Orders modalities by name; null sorts before any modality and other types are rejected.
     */
    public int compareTo(Object obj) {
        if (obj == null) {
            return 1;
        }
        else if (obj instanceof PtsModality) {
            PtsModality modality = (PtsModality) obj;
            // Both names must be non-null, as String.compareTo is called on them.
            return getName().compareTo(modality.getName());
        }
        else {
            throw new IllegalArgumentException("Cannot compare not Modality instance with Modality");
        }
    }

    public String getCalendarColor() {
        // Setting the color back to null restores the UID-based default.
        if (calendarColor == null) {
            return ColorTools.getDefaultModalityColor(getUID());
        }
        return calendarColor;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendarColor = calendarColor;
    }

}
