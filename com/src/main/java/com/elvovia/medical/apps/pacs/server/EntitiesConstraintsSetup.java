/*
 * Prepares the entity store for the patient domain. setupActiveBaseConstraints passes the
 * NoahContext and EntityBase to setupPatientConstraints. That method fetches each collection by
 * name, declares its indexes, seeds fixed lookup entries, and finally registers referential
 * constraints on personnel and lookup collections that point at Examinations. The steps run in
 * source order and share no state beyond the two arguments; a NoahException from any call
 * propagates out and leaves the later steps undone. Indexes are declared in four forms: single
 * fields, dotted paths, PtsTextSearchSpec text indexes and field arrays.
 */
package com.elvovia.medical.apps.pacs.server;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategoryType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsTextSearchSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.ReferentialConstraint;

/**
 * Has no fields; both methods are protected, so they are reached from subclasses or from the same
 * package.
 */
public class EntitiesConstraintsSetup{
    /**
     * Its whole work is the patient setup; context and eb are passed through unchanged.
     */
    protected void setupActiveBaseConstraints( NoahContext context, EntityBase eb ) throws NoahException{

        setupPatientConstraints(context,eb);
    }


    /**
     * Covers nineteen pts.patients collections. Examinations comes last among them, so the
     * constraints at the end can reuse its collection ec2; the personnel collections only receive
     * constraints here.
     */
    protected void setupPatientConstraints( NoahContext context, EntityBase eb ) throws NoahException{
        // dict is read only for the three exam priority labels, so those stored names are whatever
        // text the dictionary returns for the keys at setup time.
        StringDictionary dict = StringDictionary.getInstance();

        // Patient

        EntityCollection patients =
            eb.getEntityCollection( context, "pts.patients.Patients" );

        // Among the patient indexes, only patientID passes true as the extra argument. The same
        // form recurs below for the code and name keys of lookup collections and for examID.
        patients.createEntityIndex( context, "patientID", true );
        patients.createEntityIndex( context, "secondaryPatientID" );
        patients.createEntityIndex( context, "numericPatientID" );
        patients.createEntityIndex( context, "firstName" );
        patients.createEntityIndex( context, "lastName" );
        patients.createEntityIndex( context, "fatherName" );
        patients.createEntityIndex( context, "motherName" );
        patients.createEntityIndex( context, "fullName" );
        patients.createEntityIndex( context, "fullNameLatin" );
        // Both insurance and its dotted path insurance.name are indexed; project and project.name
        // below follow the same pairing.
        patients.createEntityIndex( context, "insurance" );
        patients.createEntityIndex( context, "insurance.name" );
        patients.createEntityIndex( context, "mobileTelNo" );
        patients.createEntityIndex( context, "telephoneNo" );
        patients.createEntityIndex( context, "address" );
        // The diagnosis fields get a PtsTextSearchSpec instead of a plain index; the two specs
        // differ only in their first argument.
        patients.createEntityIndex( context, "possibleDiagnosis", new PtsTextSearchSpec(1, false));
        patients.createEntityIndex( context, "finalDiagnosis", new PtsTextSearchSpec(2, false));
        patients.createEntityIndex( context, "project");
        patients.createEntityIndex( context, "project.name" );

        // PtsInsuranceInstitutes

        EntityCollection insuranceInstitutes =
            eb.getEntityCollection( context,
                                    "pts.patients.InsuranceInstitutes" );

        // Institutes carry only a name index, and it is created with the true flag.
        insuranceInstitutes.createEntityIndex( context, "name", true );


        // Exam Priorities

        EntityCollection ppl =
            eb.getEntityCollection( context, "pts.patients.ExamPriorities" );

        // The name index is declared before seeding, and the seeded priorities then name the same
        // field when they are put.
        ppl.createEntityIndex( context, "name", true );

        // Each priority is a new PtsExamPriority on ppl whose name comes from a dictionary key.
        // The match field passed to putEntityIfNotExists is name, which holds the returned text
        // rather than the key itself.
        PtsExamPriority epp1 = new PtsExamPriority( context, ppl );
        epp1.setName( context, dict.getString("Entity.pts.patients.ExamPriorities.external.label"));
        AbstractEntity.putEntityIfNotExists( context, ppl, epp1, "name" );

        PtsExamPriority epp2 = new PtsExamPriority( context, ppl );
        epp2.setName( context, dict.getString("Entity.pts.patients.ExamPriorities.internal.label"));
        AbstractEntity.putEntityIfNotExists( context, ppl, epp2, "name" );

        PtsExamPriority epp3 = new PtsExamPriority( context, ppl );
        epp3.setName( context, dict.getString("Entity.pts.patients.ExamPriorities.Emergency.label"));
        AbstractEntity.putEntityIfNotExists( context, ppl, epp3, "name" );

        // BodyParts

        EntityCollection bpc =
            eb.getEntityCollection( context, "pts.patients.BodyParts" );

        // BodyParts flags both code and name with true; department is a plain index.
        bpc.createEntityIndex( context, "code", true );
        bpc.createEntityIndex( context, "name", true );
        bpc.createEntityIndex( context, "department" );

        EntityCollection oc =
            eb.getEntityCollection( context, "pts.patients.Organs" );

        // Organs use the same flagged code and name pair as BodyParts, without a department index.
        oc.createEntityIndex( context, "code", true );


        oc.createEntityIndex( context, "name", true );


        // Diseases

        EntityCollection dc =
            eb.getEntityCollection( context, "pts.patients.Diseases" );

        // Diseases keep the same flagged code and name layout.
        dc.createEntityIndex( context, "code", true );
        dc.createEntityIndex( context, "name", true );


        EntityCollection egl =
            eb.getEntityCollection( context, "pts.patients.ExamStates" );

        // Exam states are seeded below by code alone, even though name is indexed with the flag as
        // well.
        egl.createEntityIndex( context, "code", true );
        egl.createEntityIndex( context, "name", true );

        // pes is reassigned to a fresh PtsExamState before every setCode, so each
        // putEntityIfNotExists call receives its own object. Thirteen codes are seeded, from 100
        // to 220 in steps of 10, each matched on code.
        PtsExamState pes = null;

        pes = new PtsExamState( context, egl );
        pes.setCode( context, "100" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "110" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "120" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "130" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "140" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "150" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "160" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "170" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "180" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );

        pes.setCode( context, "190" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );
        
        pes.setCode( context, "200" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );
        
        pes.setCode( context, "210" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );
        pes = new PtsExamState( context, egl );
        
        // The last state code. Adding a state means a new instance, setCode and put, in that
        // order, to keep objects from being shared.
        pes.setCode( context, "220" );
        AbstractEntity.putEntityIfNotExists( context, egl, pes, "code" );

        // Exam Category Types

        EntityCollection ecc =
            eb.getEntityCollection( context, "pts.patients.ExamCategoryTypes" );

        // Category types repeat the flagged code and name pair.
        ecc.createEntityIndex( context, "code", true );
        ecc.createEntityIndex( context, "name", true );

        PtsExamCategoryType ect = null;

        // The two types, RIS and LIS, are seeded like the exam states, with code set and used as
        // the match field.
        ect = new PtsExamCategoryType( context, ecc );
        ect.setCode( context, "RIS" );
        AbstractEntity.putEntityIfNotExists( context, ecc, ect, "code" );

        ect = new PtsExamCategoryType( context, ecc );
        ect.setCode( context, "LIS" );
        AbstractEntity.putEntityIfNotExists( context, ecc, ect, "code" );

        EntityCollection ec =
            eb.getEntityCollection( context, "pts.patients.ExamCategories" );

        ec.createEntityIndex( context, "code", true );
        ec.createEntityIndex( context, "name" );
        ec.createEntityIndex( context, "type.code" );
        ec.createEntityIndex( context, "department" );
        // The array form builds one index over department and name together, flagged true. Here
        // name on its own stays a plain index, so only the pair carries the flag.
        ec.createEntityIndex( context,
                              new String[] {
                                  "department",
                                  "name" }
                              , true );

        // Exam SubCategories

        EntityCollection esc =
            eb.getEntityCollection( context, "pts.patients.ExamSubCategories" );

        // Subcategories index category, code and name singly, and reach one level further through
        // the category.department path.
        esc.createEntityIndex( context, "category" );
        esc.createEntityIndex( context, "code" );
        esc.createEntityIndex( context, "name" );
        esc.createEntityIndex( context, "category.department" );

        // code and name carry the flag only when paired with category, so each pair is indexed as
        // one unit.
        esc.createEntityIndex( context,
                               new String[] {
                                   "category",
                                   "code" }
                               , true );
        esc.createEntityIndex( context,
                               new String[] {
                                   "category",
                                   "name" }
                               , true );

        // PATIENT CHECK LISTs

        EntityCollection cls =
            eb.getEntityCollection( context, "pts.patients.CheckLists" );

        // Check lists follow the same layout as subcategories: plain single fields plus flagged
        // category pairs.
        cls.createEntityIndex( context, "category" );
        cls.createEntityIndex( context, "code" );
        cls.createEntityIndex( context, "name" );
        cls.createEntityIndex( context,
                               new String[] {
                                   "category",
                                   "code" }
                               , true );
        cls.createEntityIndex( context,
                               new String[] {
                                   "category",
                                   "name" }
                               , true );

        // HealthRecord

        EntityCollection hrc =
            eb.getEntityCollection( context, "pts.patients.HealthRecords" );

        // Health records are indexed only by date and by their patient reference.
        hrc.createEntityIndex( context, "date" );
        hrc.createEntityIndex( context, "patient" );

        // Medical Images

        EntityCollection mic =
            eb.getEntityCollection( context, "pts.patients.MedicalImages" );

        // All five image indexes are plain; none of them passes the flag, including instanceUID.
        mic.createEntityIndex( context, "examination" );
        mic.createEntityIndex( context, "series" );

        mic.createEntityIndex( context, "seriesNumber" );
        mic.createEntityIndex( context, "imageNumber" );
        mic.createEntityIndex( context, "instanceUID" );

        // PtsDiagnosisVoiceRec

        EntityCollection dvc =
            eb.getEntityCollection( context, "pts.patients.DiagnosisVoiceRecs" );

        // Voice recordings are indexed only by their examination.
        dvc.createEntityIndex( context, "examination" );

        // Diagnosis Text

        EntityCollection dct =
            eb.getEntityCollection( context, "pts.patients.DiagnosisTexts" );

        dct.createEntityIndex( context, "examination" );
        // Unlike the patient diagnosis specs, this PtsTextSearchSpec passes true as its second
        // argument.
        dct.createEntityIndex( context, "text",new PtsTextSearchSpec(1,true));

        // Diagnosis Templates

        EntityCollection dtt =
            eb.getEntityCollection( context,
                                    "pts.patients.DiagnosisTemplates" );

        // Templates are indexed by title and department, with no flagged key.
        dtt.createEntityIndex( context, "title" );
        dtt.createEntityIndex( context, "department" );

        // Exam Check List Rel

        EntityCollection clr =
            eb.getEntityCollection( context,
                                    "pts.patients.ExamCheckListRel" );

        // Both sides of the link are indexed, so lookups can start from either the examination or
        // the check list.
        clr.createEntityIndex( context, "examination" );
        clr.createEntityIndex( context, "checkList" );

        // Exam Orders

        EntityCollection eoc =
            eb.getEntityCollection( context, "pts.patients.ExaminationOrders" );

        // Each order reference is indexed both as the bare field and through a dotted name path:
        // healthOrganization.name, clinic.name, priority.name and referringDoctor.fullName.
        eoc.createEntityIndex( context, "orderedDate" );
        eoc.createEntityIndex( context, "deadlineDate" );
        eoc.createEntityIndex( context, "healthOrganization" );

        eoc.createEntityIndex( context, "healthOrganization.name" );
        eoc.createEntityIndex( context, "clinic" );

        eoc.createEntityIndex( context, "clinic.name" );
        eoc.createEntityIndex( context, "priority" );

        eoc.createEntityIndex( context, "priority.name" );
        eoc.createEntityIndex( context, "referringDoctor" );

        eoc.createEntityIndex( context, "referringDoctor.fullName" );
        eoc.createEntityIndex( context, "name" );

        // Examinations

        EntityCollection ec2 =
            eb.getEntityCollection( context, "pts.patients.Examinations" );

        // examID is the only flagged index on Examinations; secondaryExamID stays plain.
        ec2.createEntityIndex( context, "examID", true );
        ec2.createEntityIndex( context, "secondaryExamID" );

        ec2.createEntityIndex( context, "date" );
        ec2.createEntityIndex( context, "time" );
        ec2.createEntityIndex( context, "appointmentVerification" );

        // The state is indexed only through its name and code paths, not as the bare state field.
        ec2.createEntityIndex( context, "state.name" );
        ec2.createEntityIndex( context, "state.code" );
        // The patient reference is indexed alongside its ID and four name paths.
        ec2.createEntityIndex( context, "patient" );
        ec2.createEntityIndex( context, "patient.patientID" );
        ec2.createEntityIndex( context, "patient.secondaryPatientID" );
        ec2.createEntityIndex( context, "patient.lastName" );
        ec2.createEntityIndex( context, "patient.firstName" );
        ec2.createEntityIndex( context, "patient.fatherName" );
        ec2.createEntityIndex( context, "patient.motherName" );

        // Each staff reference is paired with a fullName path, except firstDiagnosingDoctor, which
        // gets only the bare field.
        ec2.createEntityIndex( context, "requestingDoctor" );
        ec2.createEntityIndex( context, "requestingDoctor.fullName" );

        ec2.createEntityIndex( context, "diagnosingDoctor" );
        ec2.createEntityIndex( context, "diagnosingDoctor.fullName" );
        ec2.createEntityIndex( context, "firstDiagnosingDoctor" );

        ec2.createEntityIndex( context, "operator" );
        ec2.createEntityIndex( context, "operator.fullName" );

        ec2.createEntityIndex( context, "medicalPhysisist" );
        ec2.createEntityIndex( context, "medicalPhysisist.fullName" );
        ec2.createEntityIndex( context, "nurse" );
        ec2.createEntityIndex( context, "nurse.fullName" );

        // The category and subCategory references are each indexed as the bare field and through
        // name.
        ec2.createEntityIndex( context, "category" );
        ec2.createEntityIndex( context, "category.name" );
        ec2.createEntityIndex( context, "subCategory" );
        ec2.createEntityIndex( context, "subCategory.name" );
        ec2.createEntityIndex( context, "categorization" );

        ec2.createEntityIndex( context, "bodyPart" );
        ec2.createEntityIndex( context, "organ" );
        ec2.createEntityIndex( context, "disease" );

        ec2.createEntityIndex( context, "clinic" );
        ec2.createEntityIndex( context, "priority" );
        // The modality is reached only through its department and name paths.
        ec2.createEntityIndex( context, "modality.department" );
        ec2.createEntityIndex( context, "modality.name" );
        ec2.createEntityIndex( context, "examModalityType" );
        ec2.createEntityIndex( context, "studyDescription" );

        ec2.createEntityIndex( context, "externalStorageLocation" );
        ec2.createEntityIndex( context, "clinic.name" );

        // diagnosisText.text uses the same PtsTextSearchSpec arguments, 1 and true, as the text
        // index on DiagnosisTexts.
        ec2.createEntityIndex( context,
                               "diagnosisText.text",new PtsTextSearchSpec(1,true));

        ec2.createEntityIndex( context, "project");
        ec2.createEntityIndex( context, "project.name" );

        // Each constraint is added to the referenced collection and names ec2 together with the
        // Examinations field that points at it. Doctors is fetched once for each of its three
        // fields.
        eb.getEntityCollection( context, "pts.personnel.Doctors" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                                                                  "requestingDoctor" ) );

        eb.getEntityCollection( context, "pts.personnel.Doctors" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "firstDiagnosingDoctor" ) );

        eb.getEntityCollection( context, "pts.personnel.Doctors" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "diagnosingDoctor" ) );

        eb.getEntityCollection( context, "pts.personnel.Operators" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "operator" ) );

        eb.getEntityCollection( context, "pts.personnel.MedicalPhysisists" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "medicalPhysisist" ) );

        eb.getEntityCollection( context, "pts.personnel.Nurses" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                                                                  "nurse" ) );

        // BodyParts, Diseases, ExamCategories and ExamSubCategories are fetched again by name here
        // rather than through the variables held above.
        eb.getEntityCollection( context, "pts.patients.BodyParts" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "bodyPart" ) );

        eb.getEntityCollection( context, "pts.patients.Diseases" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "disease" ) );

        eb.getEntityCollection( context, "pts.patients.ExamCategories" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "category" ) );

        eb.getEntityCollection( context, "pts.patients.ExamSubCategories" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "subCategory" ) );

        // The clinic constraint comes last, after every index on the Examinations clinic field has
        // been declared.
        eb.getEntityCollection( context, "pts.personnel.Clinics" )
            .addReferentialConstraint( context,
                                       new ReferentialConstraint( context, ec2,
                           "clinic" ) );
    }
}
