/*
 * Defines the persistent patient record: identity, demographics, Latin-script name fields for
 * search, diagnosis text, and references to insurance, sex, project and source server. The name
 * setters refill the Latin fields and the combined Latin full name, and the birth date and age
 * setters keep those two values in step. Lifecycle hooks run on save: a missing patient ID is
 * built from a configured prefix and the generated UID, and diagnosis keyword fields are rebuilt
 * before insert and update. Removal asks the user before deleting the patient's exams, then clears
 * addresses and health records. transfer copies the patient, its project and optionally its exams
 * into another database context, reusing a target record that has the same patient ID.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.basic.PtsProject;
import com.elvovia.medical.apps.pacs.entities.basic.PtsServerName;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.domain.common.person.Sex;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.AuditableEntity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Persistent Patient Entity
 *
 */
public class PtsPatient extends PtsPerson implements AuditableEntity {

    static final long serialVersionUID = -8636130747719572457L;
    /**
     * Shared dictionary used for the removal dialog texts and the audit summary labels.
     */
    protected final static StringDictionary dict = StringDictionary.getInstance();
    /**
     * IDENTITY
     */
    String patientID;
    /**
     * Used in some places as secondary patient id
     */
    String secondaryPatientID;
    /**
     * Used for search
     */
    protected String firstNameLatin;
    /**
     * Latin form of the father name, refilled by setFatherName and shown in parentheses in
     * fullNameLatin.
     */
    protected String fatherNameLatin;
    /**
     * Used for search
     */
    protected String lastNameLatin;
    /**
     * Written only by updateFullNameLatin from the three Latin parts; no setter assigns it
     * directly.
     */
    protected String fullNameLatin;
    /**
     * birthDate and age are kept consistent by setBirthDate and setAge; age is a stored snapshot
     * and is not refreshed as time passes.
     */
    Date birthDate;
    int age;
    /**
     * Starts null and is created on the first setSex call; getSex returns null until then.
     */
    EntityRef<Sex> sexRef;
    double height;
    double weight;
    /**
     * Created in the constructor, so getInsurance and setInsurance use it without a null check.
     */
    EntityRef<PtsInsuranceInstitute> insuranceRef;
    String insuranceNumber;
    /**
     * exams, healthRecords and examinations cache filtered views built on first use. Java
     * serialization skips transient fields, so they are null after deserialization and are rebuilt
     * on the next getter call.
     */
    transient EntityCollection exams;
    transient EntityCollection healthRecords;
    String healthRecordSummary;
    String finalDiagnosis;
    String finalDiagnosisIDX;
    String possibleDiagnosis;
    String possibleDiagnosisIDX;

    /**
     * Starts null like sexRef; it is created on the first setTransferedFrom call, and
     * getTransferedFrom returns null until then.
     */
    EntityRef<PtsServerName> transferedFromRef;
    /**
     * Created in the constructor like insuranceRef, so getProject and setProject need no null
     * check.
     */
    EntityRef<PtsProject> projectRef;
    transient EntityCollection examinations;

    /**
     * Marks the entity as natural through setNatural and creates the insurance and project
     * references up front.
     */
    public PtsPatient(NoahContext context, EntityCollection collection) throws NoahException {
        super(context, collection);
        setNatural(context, true);
        insuranceRef = new EntityRef<PtsInsuranceInstitute>();
        projectRef = new EntityRef<PtsProject>();
    }

    /**
     * @return the exaninations
     * @throws NoahException
     */
    public EntityCollection getExaminations(NoahContext context) throws NoahException {
        // The view is built once per instance: the examinations collection of the PTS base,
        // filtered on patient equal to this record, is then cached in the field.
        if (examinations == null) {
            EntityCollection examinationsCollection = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");
            EntityFindConstraints constraints = examinationsCollection.createConstraints(context);
            constraints.setExpression(constraints.eq(context, "patient", this));
            examinations = createView(context, "pts.patients.Examinations", examinationsCollection, constraints);
        }
        return this.examinations;
    }

    @Override
    public String getType() {
        // Returns the localized type label looked up under a fixed dictionary key.
        return StringDictionary.getInstance().getString("Entity.pts.patients.Patient");
    }

    /**
     * @return birth date of patient, null if none
     */
    public java.util.Date getBirthDate() {
        return birthDate;
    }

    /**
     * @return the age
     */
    public int getAge() {
        return age;
    }

    /**
     * Set age and adjust date of birth accordingly
     *
     * @param age the age to set
     */
    public void setAge(int age) {
        // The age field is set first, then the birth date is moved by the difference between its
        // computed age and the new one. Example: a birth date that computes to 40, given
        // setAge(42), is shifted by 40 - 42 = -2 years, so it moves two years earlier and now
        // computes to 42.
        this.age = age;
        if (birthDate != null) {
            birthDate = new DateTime(birthDate).plusYears(calculateAge() - age).toDate();
        } else {
            // With no birth date, today minus age years is used, so the day and month come from
            // the current date.
            birthDate = new DateTime().minusYears(age).toDate();
        }
    }

    /*
     * Calculate age based on birth date
     */
    private int calculateAge() {
        Period intervalPeriod = new Period(new DateTime(birthDate), new DateTime());
        // Counts completed years only, so extra months never add a year. Example: 40 years 5
        // months and 40 years 6 months both give 40. A null birthDate makes Joda use the
        // current time, which gives 0.
        return intervalPeriod.getYears();
    }

    /**
     * @return the height
     */
    public double getHeight() {
        return height;
    }

    /**
     * @throws NoahException
     * @return the sex
     */
    public Sex getSex(NoahContext context) throws NoahException {
        return sexRef != null ? sexRef.get(context) : null;
    }

    /**
     * @return the weight
     */
    public double getWeight() {
        return weight;
    }

    /**
     * @return the firstNameLatin
     */
    public String getFirstNameLatin() {
        return firstNameLatin;
    }

    /**
     * @return the lastNameLatin
     */
    public String getLastNameLatin() {
        return lastNameLatin;
    }

    /**
     * @return the fatherNameLatin
     */
    public String getFatherNameLatin() {
        return fatherNameLatin;
    }

    /**
     * @return the fullNameLatin
     */
    public String getFullNameLatin() {
        return fullNameLatin;
    }

    /**
     * Φίλτρο
     *
     * @return
     */
    public String getReportFullNameLatin() {
        // Passes the Latin full name through StringTools.filterHtmlEntities for report output; the
        // stored value is left as it is. The other getReport methods do the same for their own
        // fields.
        return StringTools.filterHtmlEntities(getFullNameLatin());
    }

    /**
     * @param fatherName the fatherName to set
     */
    @Override
    public void setFatherName(NoahContext context, String fatherName) {
        // The parent setter runs first, so the Latin form is built from the value it stored, read
        // back through getFatherName; the full Latin name is rebuilt afterwards. The first and
        // last name setters follow the same order.
        super.setFatherName(context, fatherName);
        this.fatherNameLatin = Greeklish.toGreeklish(getFatherName());
        updateFullNameLatin();
    }

    /**
     * @param firstName the firstName to set
     */
    @Override
    public void setFirstName(NoahContext context, String firstName) {
        super.setFirstName(context, firstName);
        this.firstNameLatin = Greeklish.toGreeklish(getFirstName());
        updateFullNameLatin();
    }

    /**
     * @param lastName the lastName to set
     */
    @Override
    public void setLastName(NoahContext context, String lastName) {
        super.setLastName(context, lastName);
        this.lastNameLatin = Greeklish.toGreeklish(getLastName());
        updateFullNameLatin();
    }

    /**
     * Joins the non-empty Latin parts as last name, first name, then father name in parentheses,
     * each followed by a space, and trims the trailing space. Example: last "L", first "F", father
     * "P" gives "L F (P)"; with only a first name it gives "F", and with no parts the result is an
     * empty string.
     */
    protected void updateFullNameLatin() {
        StringBuffer name = new StringBuffer(100);
        if (lastNameLatin != null && !lastNameLatin.equals("")) {
            name.append(lastNameLatin).append(' ');
        }
        if (firstNameLatin != null && !firstNameLatin.equals("")) {
            name.append(firstNameLatin).append(' ');
        }
        if (fatherNameLatin != null && !fatherNameLatin.equals("")) {
            name.append('(').append(fatherNameLatin).append(')').append(' ');
        }
        this.fullNameLatin = name.toString().trim();
    }

    /**
     * @return the exams
     */
    public EntityCollection getExams(NoahContext context) throws NoahException {
        // Builds the same patient-filtered examinations view as getExaminations but caches it in
        // the separate exams field; transfer reads exams through this method, and removal goes
        // through getExaminations.
        if (exams == null) {
            EntityCollection _exams = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");
            EntityFindConstraints constraints = _exams.createConstraints(context);
            constraints.setExpression(constraints.eq(context, "patient", this));
            exams = createView(context, "pts.patients.Examinations", _exams, constraints);
        }
        return this.exams;
    }

    /**
     * @return the healthRecords
     * @throws NoahException
     */
    public EntityCollection getHealthRecords(NoahContext context) throws NoahException {
        // Health records of this patient, filtered on the patient field and cached; onBeforeRemove
        // deletes them through this view.
        if (healthRecords == null) {
            EntityCollection _healthRecords = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.HealthRecords");
            EntityFindConstraints constraints = _healthRecords.createConstraints(context);
            constraints.setExpression(constraints.eq(context, "patient", this));
            healthRecords = createView(context, "pts.patients.HealthRecords", _healthRecords, constraints);
        }
        return this.healthRecords;
    }

    /**
     * Set date of Birth
     *
     * @param birthDate the birthDate to set
     */
    public void setBirthDate(java.util.Date birthDate) {
        // Age is recomputed at once, so getAge matches the new date until setAge is called.
        this.birthDate = birthDate;
        this.age = calculateAge();
    }

    /**
     * @param height the height to set
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * @param sex the sex to set
     * @throws NoahException
     */
    public void setSex(NoahContext context, Sex sex) throws NoahException {
        // The reference is created on the first call and updated in place on later calls.
        if (sexRef == null) {
            sexRef = new EntityRef<Sex>(context, sex);
        } else {
            sexRef.set(context, sex);
        }
    }

    /**
     * @param weight the weight to set
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * @return the patientID
     */
    public String getPatientID() {
        return patientID;
    }

    /**
     * Φίλτρο
     *
     * @return
     */
    public String getReportPatientID() {
        return StringTools.filterHtmlEntities(getPatientID());
    }

    /**
     * @param patientID the patientID to set
     */
    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    /**
     * Always allows editing the patient ID, unlike the origin-based checks further down.
     */
    public boolean canSetPatientID() {
        return true;
    }

    /**
     * @return the insuranceNumber
     */
    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    /**
     * @param insuranceNumber the insuranceNumber to set
     */
    public void setInsuranceNumber(String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }

    public PtsInsuranceInstitute getInsurance(NoahContext context) throws NoahException {
        return insuranceRef.get(context);
    }

    public void setInsurance(NoahContext context, PtsInsuranceInstitute insurance) throws NoahException {
        insuranceRef.set(context, insurance);
    }

    /**
     * Updates IDX fields
     *
     * @param context
     * @throws NoahException
     */
    protected void updateTextIDX(NoahContext context) throws NoahException {
        // Each keyword string comes from the collection's text search spec for its diagnosis field
        // and is trimmed; a null result stays null. The diagnosis setters do not touch these
        // fields, so they are current only after an insert or update hook has run.
        this.finalDiagnosisIDX = getCollection().getTextSearchSpec(context, "finalDiagnosis").toKeywordString(finalDiagnosis);
        if (finalDiagnosisIDX != null) {
            finalDiagnosisIDX = finalDiagnosisIDX.trim();
        }
        this.possibleDiagnosisIDX = getCollection().getTextSearchSpec(context, "possibleDiagnosis").toKeywordString(possibleDiagnosis);
        if (possibleDiagnosisIDX != null) {
            possibleDiagnosisIDX = possibleDiagnosisIDX.trim();
        }
    }

    @Override
    public void onBeforeInsert(NoahContext context) throws NoahException {
        updateTextIDX(context);
    }

    @Override
    //get patient id if not exists
    public void onGeneratedUID(NoahContext context) throws NoahException {
        // Fills only a missing ID, so an ID set earlier is kept. The configured prefix goes
        // directly before the UID; for example, prefix "P" and UID 123 give "P123".
        if (patientID == null) {
            String prefix = PTSInitializer.getStartUpConfiguration(context).getPatientIDPrefix();
            setPatientID(prefix + getUID());
        }
    }

    @Override
    public void onBeforeUpdate(NoahContext context) throws NoahException {
        updateTextIDX(context);
        // The index fields are rebuilt first, then an empty patient ID rejects the update.
        // onBeforeInsert does not make this check.
        assertNotEmpty(context, "patientID");
    }

    @Override
    public void onBeforeRemove(NoahContext context) throws NoahException {
        // Linked exams need user consent: when any exist, a Swing yes/no dialog titled with the
        // patient's full name is shown. Yes removes all of them; any other answer hands error code
        // PTS0008 to the context. The dialog is modal, so this hook blocks its thread until the
        // user answers.
        EntityCollection examinationsCollection = getExaminations(context);
        if (examinationsCollection.getSize(context) > 0) {
            if (JOptionPane.showConfirmDialog(null, dict.getString("Messages.Confirm.PatientHasExams"), MessageFormat.format(dict.getString("Messages.Confirm.PatientDeleteTitle"), (Object) getFullName()), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                examinationsCollection.removeEntities(context, examinationsCollection.createConstraints(context));
            } else {
                context.handleException("PTS0008");
            }
        }
        // Addresses and health records are removed without asking, once the exam step has
        // returned.
        EntityCollection addressesCollection = getAddresses(context);
        addressesCollection.removeEntities(context, addressesCollection.createConstraints(context));
        EntityCollection healthRecordsCollection = getHealthRecords(context);
        healthRecordsCollection.removeEntities(context, healthRecordsCollection.createConstraints(context));
    }

    @Override
    public String getAuditSummary(NoahContext context) throws NoahException {
        // Builds three lines: patient ID, full name, and birth date as dd/MM/yyyy, each after its
        // localized label. A missing birth date leaves nothing after the label, while a null ID or
        // name is appended as the text null.
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        sb.append(dict.getString("Collection.pts.patients.Patients.patientID")).append(": ").append(getPatientID()).append('\n');
        sb.append(dict.getString("Collection.pts.patients.Patients.fullName")).append(": ").append(getFullName()).append('\n');
        sb.append(dict.getString("Collection.pts.patients.Patients.birthDate")).append(": ");
        Date birthDate = getBirthDate();
        if (birthDate != null) {
            sb.append(df.format(birthDate));
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * @return final Ddiagnosis
     */
    public String getFinalDiagnosis() {
        return finalDiagnosis;
    }

    /**
     * Filter
     *
     * @return final Ddiagnosis
     */
    public String getReportFinalDiagnosis() {
        return StringTools.filterHtmlEntities(getFinalDiagnosis());
    }

    /**
     * @param finalDiagnosis the finalDiagnosis to set
     */
    public void setFinalDiagnosis(String finalDiagnosis) {
        this.finalDiagnosis = finalDiagnosis;
    }

    /**
     * @return possible Diagnosis
     */
    public String getPossibleDiagnosis() {
        return possibleDiagnosis;
    }

    /**
     * Filter
     *
     * @return possible Diagnosis
     */
    public String getReportPossibleDiagnosis() {
        return StringTools.filterHtmlEntities(getPossibleDiagnosis());
    }

    /**
     * @param possibleDiagnosis the possibleDiagnosis to set
     */
    public void setPossibleDiagnosis(String possibleDiagnosis) {
        this.possibleDiagnosis = possibleDiagnosis;
    }

    /**
     * @return healthRecordSummary
     */
    public String getHealthRecordSummary() {
        return healthRecordSummary;
    }

    /**
     * Filter
     *
     * @return healthRecordSummary
     */
    public String getReportHealthRecordSummary() {
        return StringTools.filterHtmlEntities(getHealthRecordSummary());
    }

    /**
     * @param healthRecordSummary the healthRecordSummary to set
     */
    public void setHealthRecordSummary(String healthRecordSummary) {
        this.healthRecordSummary = healthRecordSummary;
    }

    /**
     * This method and the twelve canSet methods after it all return hasNativeOrigin, so each of
     * these fields can be edited only when that check passes for this record.
     */
    public boolean canSetHeight(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetWeight(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetBirthDate(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetInsuranceNumber(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetAddress(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetTelephoneNo(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetMobileTelNo(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetSex(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetIdentificationType(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetIdentitifationNo(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetTaxOffice(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetTaxRegistryNo(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public boolean canSetInsurance(NoahContext context) throws NoahException {
        return hasNativeOrigin(context);
    }

    public PtsServerName getTransferedFrom(NoahContext context) throws NoahException {
        return transferedFromRef != null ? transferedFromRef.get(context) : null;
    }

    public void setTransferedFrom(NoahContext context, PtsServerName transferedFrom) throws NoahException {
        if (transferedFromRef == null) {
            transferedFromRef = new EntityRef<PtsServerName>(context, transferedFrom);
        } else {
            transferedFromRef.set(context, transferedFrom);
        }
    }

    public void setProject(NoahContext context, PtsProject project) throws NoahException {
        projectRef.set(context, project);
    }

    public PtsProject getProject(NoahContext context) throws NoahException {
        return projectRef.get(context);
    }

    /**
     * Transfer entity to another db
     *
     * @param context
     * @param targetDBContext
     * @return
     * @throws NoahException
     */
    public PtsPatient transfer(NoahContext context, NoahContext targetDBContext, ProgressReporter progressReporter, boolean transferExams) throws NoahException {
        // The project is transferred first so the target patient can point at the project copy in
        // the target context; with no project, null is set on the target.
        PtsProject project = null;
        if (getProject(context) != null) {
            project = getProject(context).transfer(context, targetDBContext);
        }
        // Stores an origin when none exists yet, because it is read back below for the comparison
        // with a found target patient.
        if (getOrigin(context) == null || getOrigin(context).isNull()) {
            saveOrigin(context);
        }
        // The server name computed here is set as transferedFrom on the target patient in both
        // branches.
        PtsServerName serverName = PtsServerName.getServerName(context, targetDBContext, this);

        EntityRef originEntityRef = getOrigin(context);
        EntityCollection patientCollection = EntitiesSetup.getPtsBase(targetDBContext).getEntityCollection(targetDBContext, "pts.patients.Patients");
        // search the target db using field patientID
        PtsPatient patient = (PtsPatient) AbstractEntity.findEntity(targetDBContext, patientCollection, "patientID", getPatientID());
        PtsPatient targetPatient;
        // The condition holds whenever a patient with the same patientID exists in the target,
        // whatever its origin. That record is updated in place, and only the names, mother name,
        // diagnoses, health record summary, project and source server are copied; all other target
        // fields stay as they were.
        if ((patient != null && originEntityRef.sameOriginWith(targetDBContext, patient.getOrigin(targetDBContext))) || (patient != null)) {
            targetPatient = patient;
            // These name setters take the target context and refill the target's Latin name
            // fields.
            targetPatient.setFirstName(targetDBContext, getFirstName());
            targetPatient.setLastName(targetDBContext, getLastName());
            targetPatient.setFatherName(targetDBContext, getFatherName());
            targetPatient.setMotherName(getMotherName());
            targetPatient.setFinalDiagnosis(getFinalDiagnosis());
            targetPatient.setPossibleDiagnosis(getPossibleDiagnosis());
            targetPatient.setHealthRecordSummary(getHealthRecordSummary());
            targetPatient.setProject(targetDBContext, project);
            targetPatient.setTransferedFrom(targetDBContext, serverName);
            // The key returned by putEntity is used to read the stored entity back, so the caller
            // receives the saved copy.
            targetPatient = (PtsPatient) patientCollection.getEntity(targetDBContext, patientCollection.putEntity(targetDBContext, targetPatient, false, 0));
        } else {
            // With no match, a clone of this patient is stored, with insurance cleared and with
            // the project and source server set for the target context.
            targetPatient = (PtsPatient) this.clone();
            targetPatient.setTransferedFrom(targetDBContext, serverName);
            targetPatient.setInsurance(targetDBContext, null);
            targetPatient.setProject(targetDBContext, project);
            targetPatient = (PtsPatient) patientCollection.getEntity(targetDBContext, patientCollection.putEntity(targetDBContext, targetPatient));
        }

        // targetPatient is stored, now transfer the dependent exams
        if (transferExams) {
            // progressReporter is used only in this branch, so it is needed only when
            // transferExams is true.
            EntityCollection examinationsCollection = getExams(context);
            //tranfers all exams belonging to this
            progressReporter.reportStatusMessage("Transfering Patient: " + getFullNameLatin());
            if (examinationsCollection != null) {
                String message = StringDictionary.getInstance().getString("Label.pts.cdburn.exporting");
                EntityFindSet examinationsSet = examinationsCollection.getEntities(context, 5);
                int counter = 1;
                int totalCount = examinationsSet.getSize();
                // Walks positions 1 to totalCount of the result set and reports n/total before
                // each exam is transferred; with 3 exams, the messages end in 1/3, 2/3 and 3/3.
                while (counter <= totalCount) {
                    progressReporter.reportStatusMessage(message + " " + counter + "/" + totalCount);
                    PtsImagingExamination exam = (PtsImagingExamination) examinationsSet.getEntityAt(context, counter);
                    exam.transfer(context, targetDBContext, progressReporter);
                    counter++;
                }
            }
        }
        // Returns the entity read back from the target collection, not this instance.
        return targetPatient;
    }

    /**
     * @return the secondaryPatientID
     */
    public String getSecondaryPatientID() {
        return secondaryPatientID;
    }

    /**
     * Filter
     *
     * @return the secondaryPatientID
     */
    public String getReportSecondaryPatientID() {
        return StringTools.filterHtmlEntities(getSecondaryPatientID());
    }

    /**
     * @param secondaryPatientID the secondaryPatientID to set
     */
    public void setSecondaryPatientID(String secondaryPatientID) {
        this.secondaryPatientID = secondaryPatientID;
    }
}
