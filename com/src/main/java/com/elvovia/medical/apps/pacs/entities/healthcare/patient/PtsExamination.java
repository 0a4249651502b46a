/*
 * Holds one patient examination as a persistent entity: the patient, the staff and modality, the
 * start and duration, the workflow state, the price, and up to six category and subcategory slots.
 * Category, subcategory and insurance setters cascade into updateStudyDescription,
 * updateExamPrice, updateExamDuration and setPatientPrice, so the stored description,
 * categorization, prices and duration are recomputed from the current slots. Related lists such as
 * the checklist, user forms, consumables, available subcategories and body parts are built lazily
 * as filtered views and cached in transient fields, some of which setters drop. Lifecycle hooks
 * assign the exam ID, require date and time, delete linked diagnosis records and notify the
 * examination order, while the canSet methods gate edits by record origin, administrator role and
 * state code 210.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.basic.PtsProject;
import com.elvovia.medical.apps.pacs.entities.basic.PtsServerName;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsMedicalPhysisist;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsNurse;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsCategoryReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsInsuranceReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivity;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.media.sound.SoundMedia;
import com.elvovia.noah.server.services.entities.ObjectSerializer;
import com.elvovia.noah.server.services.security.AuditableEntity;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * getAvailableCategories is left abstract, so each concrete subclass supplies the list of
 * categories that can be chosen for its exams, while everything else about pricing, scheduling,
 * state and reporting is shared here.
 */
public abstract class PtsExamination extends AbstractEntity implements ScheduledActivity, AuditableEntity {

 static final long serialVersionUID = 5863718233656876500L;

 /**
  * Shared dictionary from which getAuditSummary takes the label text for each summary line.
  */
 protected final static StringDictionary dict = StringDictionary.getInstance();

 /**
  * Fallback length in minutes, used by the constructor and by updateExamDuration when no
  * subcategory contributes a duration; the field is not final, so changing it at runtime affects
  * both places.
  */
 public static int DEFAULT_EXAM_DURATION = 30;  //minutes

 String examID;
 String secondaryExamID;
 String studyInstanceUID;
 String institutionName;
 String institutionDeptName;
 String performedLocation;
 String stationName;
 String companionName;
 /**
  * Holds only the date part; setDate strips the time and getStartDate recombines it with examTime.
  */
 Date examDate;
 /**
  * Holds only the time of day; setTime strips the date part.
  */
 Date examTime;
 /**
  * Length in minutes; getEndDate adds it to the start, setEndDate derives it, and setDuration
  * stores negatives as 0.
  */
 int examDuration;
 Date scheduledExamDate;
 Date scheduledExamTime;
 int scheduledExamDuration;
 /**
  * Resolved on demand through get; getPatientUID reads the UID from the reference itself.
  */
 EntityRef<PtsPatient> patientRef;
 double patientHeight;
 double patientWeight;
 boolean isEveningExam;
 boolean appointmentVerification;

 /**
  * Current workflow state; setState checks transition requirements before writing it.
  */
 EntityRef<PtsExamState> stateRef;
 /**
  * Snapshot of the state as first read through getState, returned by getUneditedState; it is
  * transient, so it is taken again after deserialization.
  */
 transient EntityRef<PtsExamState> uneditedStateRef;
 EntityRef<PtsExamPriority> priorityRef;

 EntityRef<PtsClinic> clinicRef;
 EntityRef<PtsDoctor> requestingDoctorRef;
 /**
  * Linked order; while it is set, canSetPatient, canSetClinic and canSetRequestingDoctor return
  * false, and insert or update makes the order recompute its state.
  */
 EntityRef<PtsExaminationOrder> examinationOrderRef;
 EntityRef<PtsDoctor> firstDiagnosingDoctorRef;
 EntityRef<PtsDoctor> diagnosingDoctorRef;
 boolean diagDocPresence;

 EntityRef<PtsMedicalPhysisist> medicalPhysisistRef;
 EntityRef<PtsNurse> nurseRef;
 boolean medicalPhysisistPresence;
 EntityRef<PtsOperator> operatorRef;
 EntityRef<PtsModality> modalityRef;

 // code of the modality's type, kept so exams can be queried by modality type
 String examModalityType;

 //begin category entities -------------
 transient EntityCollection categories;
 /**
  * Slot 0 of six category and subcategory pairs; slots 1 to 5 repeat the pattern, and each slot is
  * offered only once the previous slot has a subcategory, as canGetCategory1 to canGetCategory5
  * enforce.
  */
 EntityRef<PtsExamCategory> categoryRef;
 EntityRef<PtsExamSubCategory> subCategoryRef;
 /**
  * Cached subcategory view for slot 0, built by getGenericAvailableSubCategories and dropped by
  * setCategory and setModality.
  */
 transient EntityCollection subCategories;
 boolean categoryPerformed;

 EntityRef<PtsExamCategory> category1Ref;
 EntityRef<PtsExamSubCategory> subCategory1Ref;
 transient EntityCollection subCategories1;
 boolean category1Performed;

 EntityRef<PtsExamCategory> category2Ref;
 EntityRef<PtsExamSubCategory> subCategory2Ref;
 transient EntityCollection subCategories2;
 boolean category2Performed;

 EntityRef<PtsExamCategory> category3Ref;
 EntityRef<PtsExamSubCategory> subCategory3Ref;
 transient EntityCollection subCategories3;
 boolean category3Performed;

 EntityRef<PtsExamCategory> category4Ref;
 EntityRef<PtsExamSubCategory> subCategory4Ref;
 transient EntityCollection subCategories4;
 boolean category4Performed;

 EntityRef<PtsExamCategory> category5Ref;
 EntityRef<PtsExamSubCategory> subCategory5Ref;
 transient EntityCollection subCategories5;
 boolean category5Performed;
 /**
  * Slash-joined names of all filled slots, rebuilt by updateStudyDescription whenever a slot
  * changes.
  */
 String categorization;
 //end category entities -------------

 EntityRef<PtsBodyPart> bodyPartRef;
 EntityRef<PtsOrgan> organRef;
 EntityRef<PtsDisease> diseaseRef;
 EntityRef<PtsInsuranceInstitute> insuranceRef;
 String comments;
 String studyDescription;
 /**
  * Transient, so it is null after deserialization; getExamPriceUnit and getPatientPriceUnit
  * recreate it with the EUR currency before use.
  */
 transient EntityRef<PtsCurrency> currencyRef;

 /**
  * Sum of the subcategory prices, or null when no subcategory has a price.
  */
 MeasuredValue examPrice;
 /**
  * Exam price scaled by the insurance patient share, recomputed by setPatientPrice.
  */
 MeasuredValue patientPrice;

 String externalStorageLocation;
 EntityRef<PtsDiagnosisText> diagnosisTextRef;
 EntityRef<PtsDiagnosisVoiceRec> diagnosisVoiceRecRef;
 /**
  * Cache for getDiagnosisVoiceRec so repeated calls reuse one record object; the
  * two-argument-with-preset constructor excludes it from cloning.
  */
 transient PtsDiagnosisVoiceRec diagnosisVoiceRecCache;

 /**
  * The views below are transient, so they are not serialized and are rebuilt lazily on first use.
  */
 transient EntityCollection checkList;
 transient EntityCollection userForm;
 transient EntityCollection consumables;
 transient EntityCollection bodyParts;
 EntityRef<PtsServerName> transferedFromRef;
 /**
  * Initialized at declaration rather than in the constructor, so getProject and setProject can use
  * it right away.
  */
 EntityRef<PtsProject> projectRef = new EntityRef<PtsProject>();

 double dap;         // dose area product
 int exposureTime;

 /**
  * No preset, so the exam starts without patient or order and its state is chosen from the user's
  * role.
  */
 public PtsExamination(NoahContext context, EntityCollection entityCollection) throws NoahException {
  this(context, entityCollection, null);
 }

 /**
  * Passes the default cloning exclusions, so clones never share the diagnosis voice recording, the
  * diagnosis text or the voice recording cache with the source exam.
  */
 public PtsExamination(NoahContext context, EntityCollection entityCollection, Entity preset) throws NoahException {
  this(context,
    entityCollection,
    preset,
    new String[]{"diagnosisVoiceRecRef", "diagnosisTextRef", "diagnosisVoiceRecCache"});
 }

 /**
  * Every reference field is created empty before any setter runs, because setters such as
  * setPatient and setState call set on these references.
  */
 public PtsExamination(NoahContext context, EntityCollection base, Entity preset, String[] cloningExclusions) throws NoahException {
  super(context, base, cloningExclusions);
  patientRef = new EntityRef<PtsPatient>();
  clinicRef = new EntityRef<PtsClinic>();
  requestingDoctorRef = new EntityRef<PtsDoctor>();
  examinationOrderRef = new EntityRef<PtsExaminationOrder>();
  firstDiagnosingDoctorRef = new EntityRef<PtsDoctor>();
  diagnosingDoctorRef = new EntityRef<PtsDoctor>();
  operatorRef = new EntityRef<PtsOperator>();
  modalityRef = new EntityRef<PtsModality>();
  categoryRef = new EntityRef<PtsExamCategory>();
  subCategoryRef = new EntityRef<PtsExamSubCategory>();
  category1Ref = new EntityRef<PtsExamCategory>();
  subCategory1Ref = new EntityRef<PtsExamSubCategory>();
  category2Ref = new EntityRef<PtsExamCategory>();
  subCategory2Ref = new EntityRef<PtsExamSubCategory>();
  category3Ref = new EntityRef<PtsExamCategory>();
  subCategory3Ref = new EntityRef<PtsExamSubCategory>();
  category4Ref = new EntityRef<PtsExamCategory>();
  subCategory4Ref = new EntityRef<PtsExamSubCategory>();
  category5Ref = new EntityRef<PtsExamCategory>();
  subCategory5Ref = new EntityRef<PtsExamSubCategory>();
  bodyPartRef = new EntityRef<PtsBodyPart>();
  organRef = new EntityRef<PtsOrgan>();
  diseaseRef = new EntityRef<PtsDisease>();
  medicalPhysisistRef = new EntityRef<PtsMedicalPhysisist>();
  nurseRef = new EntityRef<PtsNurse>();
  currencyRef = new EntityRef<PtsCurrency>();
  // The currency defaults to EUR, looked up through PtsCurrency.getCurrency in this entity's base.
  currencyRef.set(context, PtsCurrency.getCurrency(context, getBase(context), "EUR"));
  insuranceRef = new EntityRef<PtsInsuranceInstitute>();
  isEveningExam = false;
  appointmentVerification = false;
  this.priorityRef = new EntityRef<PtsExamPriority>();
  this.diagnosisVoiceRecRef = new EntityRef<PtsDiagnosisVoiceRec>();
  this.diagnosisTextRef = new EntityRef<PtsDiagnosisText>();
  stateRef = new EntityRef<PtsExamState>();
  // Overwritten a few lines below by setDuration with DEFAULT_EXAM_DURATION, which decides the
  // starting duration.
  this.examDuration = 30;
  // Date and time both start at the moment of creation; setDate keeps only the date part and
  // setTime only the time part.
  setDate(context, new Date());
  setTime(context, new Date());
  setDuration(context, PtsExamination.DEFAULT_EXAM_DURATION);
  EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
  EntityCollection examStates = ptsBase.getEntityCollection(context, "pts.patients.ExamStates");
  PtsExamState autoState = null;

  // Each new exam gets a freshly generated DICOM study instance UID.
  studyInstanceUID = DicomServerService.generateInstanceUID(context);

  // A patient preset fills the patient and, through setPatient, its insurance; an examination
  // order preset also copies the referring doctor and clinic, links the order and sets the state
  // with code 110, which stops the role-based state choice below.
  if (preset != null) {
   if (preset instanceof PtsPatient) {
    setPatient(context, (PtsPatient) preset);
   } else if (preset instanceof PtsExaminationOrder) {
    setPatient(context, ((PtsExaminationOrder) preset).getPatient(context));
    setRequestingDoctor(context, ((PtsExaminationOrder) preset).getReferringDoctor(context));
    setClinic(context, ((PtsExaminationOrder) preset).getClinic(context));
    setExaminationOrder(context, ((PtsExaminationOrder) preset));
    autoState = (PtsExamState) AbstractEntity.findEntity(context, examStates, "code", "110");
    setState(context, autoState);
   }
  }
  diagDocPresence = false;
  medicalPhysisistPresence = false;
  categoryPerformed = false;
  category1Performed = false;
  category2Performed = false;
  category3Performed = false;
  category4Performed = false;
  category5Performed = false;
  // Only a user linked to a person gets a default modality and state; other users leave both
  // empty.
  if (context.getUser().getPerson(context) != null) {
   EntityCollection modalities = ptsBase.getEntityCollection(context, "pts.equipment.Modalities");
   EntityFindConstraints fc = modalities.createConstraints(context);
   // Candidate modalities are those whose department is one of the user's departments.
   fc.andExpression(fc.in(context, "department", ((PtsPerson) context.getUser().getPerson(context)).getDepartments(context)));
   // Takes the entity at index 1, the first hit, since find sets here are indexed from 1;
   // setModality runs with the automatic check, but no category is set yet, so nothing is cleared.
   setModality(context, (PtsModality) (modalities.findEntities(context, fc, 1).getEntityAt(context, 1)));

   // Users with the Secretary role start at code 120 and other users at code 100, unless an order
   // preset already chose a state.
   if (autoState == null) {
    if (context.getUser().hasRole(context, "Secretary")) {
     autoState = (PtsExamState) AbstractEntity.findEntity(context, examStates, "code", "120");
    } else {
     autoState = (PtsExamState) AbstractEntity.findEntity(context, examStates, "code", "100");
    }
    // For a non-administrator this runs the transition checks of setState, but codes 100 and 120
    // have no requirements there.
    setState(context, autoState);
   }
  }
 }

 public MeasuredValue getExamPrice(NoahContext context) throws NoahException {
  return this.examPrice;
 }

 /**
  * Rebuilds the currency reference when deserialization left the transient field null; the
  * returned unit is the currency entity itself.
  */
 public MeasureUnit getExamPriceUnit(NoahContext context) throws NoahException {
  if (currencyRef == null) {
   currencyRef = new EntityRef<PtsCurrency>();
   currencyRef.set(context, PtsCurrency.getCurrency(context, EntitiesSetup.getPtsBase(context), "EUR"));
  }
  return currencyRef.get(context);
 }

 /**
  * Setting the exam price always recomputes the patient price, so both follow the same insurance.
  */
 public void setExamPrice(NoahContext context, MeasuredValue value) throws NoahException {
  this.examPrice = value;
  setPatientPrice(context);
 }

 /**
  * A missing patient price is reported as a zero value in the exam currency rather than as null.
  */
 public MeasuredValue getPatientPrice(NoahContext context) throws NoahException {
  if (patientPrice == null) {
   return new SimpleMeasuredValue(context, 0, getPatientPriceUnit(context));
  }
  return patientPrice;
 }

 /**
  * Same currency as getExamPriceUnit, but the EUR lookup goes through getBase instead of
  * EntitiesSetup.getPtsBase.
  */
 public MeasureUnit getPatientPriceUnit(NoahContext context) throws NoahException {
  if (currencyRef == null) {
   currencyRef = new EntityRef<PtsCurrency>();
   currencyRef.set(context, PtsCurrency.getCurrency(context, getBase(context), "EUR"));
  }
  return currencyRef.get(context);
 }

 /**
  * The patient price is the exam price times the insurance patient share taken as a percentage;
  * without insurance it equals the exam price, and a null exam price gives a null patient price.
  * Example: price 65 and share 20 gives 20 / 100 = 0.20, then 65 × 0.20 = 13.
  */
 public void setPatientPrice(NoahContext context) throws NoahException {
  MeasuredValue value = getExamPrice(context);
  if (value == null || (insuranceRef == null || insuranceRef.isNull())) {
   patientPrice = value;
   return;
  }
  double insurancePercentage = insuranceRef.get(context).getPatientShare();
  insurancePercentage /= 100.0;
  patientPrice = value.multiply(new BigDecimal(insurancePercentage));
 }

 /**
  * Collects the non-null categories of all six slots in a HashSet, so a category used in two slots
  * appears once and the array order is not defined; an exam with no categories gives an empty
  * array.
  */
 public Object[] getAssignedCategories(NoahContext context) throws NoahException {
  HashSet categories = new HashSet();
  if (getCategory(context) != null) {
   categories.add(getCategory(context));
  }
  if (getCategory1(context) != null) {
   categories.add(getCategory1(context));
  }
  if (getCategory2(context) != null) {
   categories.add(getCategory2(context));
  }
  if (getCategory3(context) != null) {
   categories.add(getCategory3(context));
  }
  if (getCategory4(context) != null) {
   categories.add(getCategory4(context));
  }
  if (getCategory5(context) != null) {
   categories.add(getCategory5(context));
  }
  return categories.toArray();
 }

 /**
  * Built on first call: inside an EntitySession it makes sure each checklist belonging to one of
  * the exam's categories has a relation record for this exam, then returns a view over those
  * relation records. The view is cached in the transient field for the life of this object, and no
  * setter here resets it.
  */
 public EntityCollection getCheckList(NoahContext context) throws NoahException {
  if (checkList == null) {
   new EntitySession(context) {

    protected void process() throws NoahException {
     // Checklists are keyed by their code, so two checklists with the same code keep only the one
     // found later.
     final HashMap checkLists = new HashMap();
     final HashMap relations = new HashMap();

     EntityBase ptsBase = EntitiesSetup.getPtsBase(ctx);
     EntityCollection checkLists_base = ptsBase.getEntityCollection(ctx, "pts.patients.CheckLists");
     EntityFindConstraints fc = checkLists_base.createConstraints(ctx);
     Object[] categories = getAssignedCategories(ctx);
     // With no assigned categories nothing is created, but the view below is still built over any
     // existing relations.
     if (categories == null || categories.length == 0) {
      return;
     }
     fc.setExpression(fc.in(ctx, "category", getAssignedCategories(ctx)));
     EntityFindSet fcList = checkLists_base.findEntities(ctx, fc, 10);
     int checkListSize = fcList.getSize();
     for (int i = 1; i <= checkListSize; i++) {
      checkLists.put(((PtsCheckList) fcList.getEntityAt(ctx, i)).getCode(), ((PtsCheckList) fcList.getEntityAt(ctx, i)));
     }

     EntityCollection rels = ptsBase.getEntityCollection(ctx, "pts.patients.ExamCheckListRel");
     EntityFindConstraints fc1 = rels.createConstraints(ctx);
     fc1.setExpression(fc1.eq(ctx, "examination", PtsExamination.this));
     EntityFindSet fr = rels.findEntities(ctx, fc1, 10);
     int relSize = fr.getSize();

     // Existing relations are indexed by their checklist code; a relation whose checklist no
     // longer resolves is removed from the collection instead.
     if (relSize > 0) {
      for (int j = 1; j <= relSize; j++) {
       if (((PtsExamCheckListRel) fr.getEntityAt(ctx, j)).getCheckList(ctx) != null) {
        relations.put(((PtsExamCheckListRel) fr.getEntityAt(ctx, j)).getCheckList(ctx).getCode(), fr.getUIDAt(ctx, j));
       } else {
        rels.removeEntity(ctx, fr.getUIDAt(ctx, j));
       }
      }
      // Creates an unchecked relation only for matching checklist codes that have none yet, so
      // calling this again does not duplicate relations.
      for (Iterator iterator = checkLists.keySet().iterator(); iterator.hasNext();) {
       String key = (String) iterator.next();
       if (relations.get(key) == null) {
        PtsCheckList checkList_item = (PtsCheckList) checkLists.get(key);
        PtsExamCheckListRel rel = new PtsExamCheckListRel(ctx, rels, PtsExamination.this);
        rel.setExamination(ctx, PtsExamination.this);
        rel.setCheckList(ctx, checkList_item);
        rel.setChecked(false);
        rels.putEntity(ctx, rel);
       }
      }
     } else {
      // No relation exists for this exam yet, so one unchecked relation is created per matching
      // checklist.
      for (Iterator itr = checkLists.keySet().iterator(); itr.hasNext();) {
       Object key = itr.next();
       PtsCheckList checkList_item = (PtsCheckList) checkLists.get(key);
       PtsExamCheckListRel rel = new PtsExamCheckListRel(ctx, rels, PtsExamination.this);
       rel.setExamination(ctx, PtsExamination.this);
       rel.setCheckList(ctx, checkList_item);
       rel.setChecked(false);
       rels.putEntity(ctx, rel);
      }
     }

    }
   }.execute();

   // The view filters relation records by this exam, so it also shows the relations the session
   // just created.
   EntityCollection rels = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamCheckListRel");
   EntityFindConstraints fc = rels.createConstraints(context);
   fc.setExpression(fc.eq(context, "examination", this));

   checkList = createView(context, "pts.patients.ExamCheckListRel", rels, fc);
  }

  return checkList;
 }

 /**
  * Returns null without caching when the exam has no categories, so a later call made after
  * categories are set builds the view; otherwise the view of user forms for the assigned
  * categories is cached.
  */
 public EntityCollection getUserForm(NoahContext context) throws NoahException {
  if (userForm == null) {
   EntityCollection forms = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.basic.UserForms");
   EntityFindConstraints fc = forms.createConstraints(context);

   Object[] categories = getAssignedCategories(context);
   if (categories == null || categories.length == 0) {
    return null;
   }
   fc.setExpression(fc.in(context, "category", categories));
   userForm = createView(context, "pts.basic.UserForms", forms, fc);
  }
  return userForm;
 }

 /**
  * View of warehouse action records that reference this exam, built once and then cached.
  */
 public EntityCollection getConsumables(NoahContext context) throws NoahException {
  if (consumables == null) {
   EntityCollection _consumables = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.equipment.WherehouseActions");
   EntityFindConstraints fc = _consumables.createConstraints(context);
   fc.setExpression(fc.eq(context, "examination", this));

   consumables = createView(context, "pts.equipment.WherehouseActions", _consumables, fc);
  }
  return consumables;
 }

 public PtsClinic getClinic(NoahContext context) throws NoahException {
  return clinicRef.get(context);
 }

 public PtsExamCategory getCategory(NoahContext context) throws NoahException {
  return categoryRef.get(context);
 }

 /**
  * Null-checked because the reference can be missing on deserialized or cloned data, unlike slot
  * 0, which is read directly.
  */
 public PtsExamCategory getCategory1(NoahContext context) throws NoahException {
  return category1Ref != null ? category1Ref.get(context) : null;
 }

 public PtsExamCategory getCategory2(NoahContext context) throws NoahException {
  return category2Ref != null ? category2Ref.get(context) : null;
 }

 public PtsExamCategory getCategory3(NoahContext context) throws NoahException {
  return category3Ref != null ? category3Ref.get(context) : null;
 }

 public PtsExamCategory getCategory4(NoahContext context) throws NoahException {
  return category4Ref != null ? category4Ref.get(context) : null;
 }

 public PtsExamCategory getCategory5(NoahContext context) throws NoahException {
  return category5Ref != null ? category5Ref.get(context) : null;
 }

 /**
  * The department comes from the slot 0 category when set, otherwise from the modality, otherwise
  * null; updateStatistics uses it as a grouping key in every reporting table.
  */
 public PtsDepartment getDepartment(NoahContext context) throws NoahException {
  if (getCategory(context) != null) {
   return getCategory(context).getDepartment(context);
  } else if (getModality(context) != null) {
   return getModality(context).getDepartment(context);
  } else {
   return null;
  }
 }

 public PtsDisease getDisease(NoahContext context) throws NoahException {
  return diseaseRef.get(context);
 }

 public PtsBodyPart getBodyPart(NoahContext context) throws NoahException {
  return bodyPartRef.get(context);
 }

 public PtsInsuranceInstitute getInsurance(NoahContext context) throws NoahException {
  return insuranceRef != null ? insuranceRef.get(context) : null;
 }

 public PtsExamSubCategory getSubCategory(NoahContext context) throws NoahException {
  return subCategoryRef != null ? subCategoryRef.get(context) : null;
 }

 /**
  * @return PtsExamSubCategory or null
  */
 public PtsExamSubCategory getSubCategory1(NoahContext context) throws NoahException {
  return subCategory1Ref != null ? subCategory1Ref.get(context) : null;
 }

 /**
  * @return PtsExamSubCategory or null
  */
 public PtsExamSubCategory getSubCategory2(NoahContext context) throws NoahException {
  return subCategory2Ref != null ? subCategory2Ref.get(context) : null;
 }

 /**
  * @return PtsExamSubCategory or null
  */
 public PtsExamSubCategory getSubCategory3(NoahContext context) throws NoahException {
  return subCategory3Ref != null ? subCategory3Ref.get(context) : null;
 }

 /**
  * @return PtsExamSubCategory or null
  */
 public PtsExamSubCategory getSubCategory4(NoahContext context) throws NoahException {
  return subCategory4Ref != null ? subCategory4Ref.get(context) : null;
 }

 /**
  * @return PtsExamSubCategory or null
  */
 public PtsExamSubCategory getSubCategory5(NoahContext context) throws NoahException {
  return subCategory5Ref != null ? subCategory5Ref.get(context) : null;
 }

 public abstract EntityCollection getAvailableCategories(NoahContext context) throws NoahException;

 public EntityCollection getAvailableSubCategories(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 0);
 }

 public EntityCollection getAvailableSubCategories1(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 1);
 }

 public EntityCollection getAvailableSubCategories2(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 2);
 }

 public EntityCollection getAvailableSubCategories3(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 3);
 }

 public EntityCollection getAvailableSubCategories4(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 4);
 }

 public EntityCollection getAvailableSubCategories5(NoahContext context) throws NoahException {
  return getGenericAvailableSubCategories(context, 5);
 }

 /**
  * The level selects the slot: 0 for the main pair and 1 to 5 for the extra ones. A cached view
  * for that slot is returned at once; otherwise a view of subcategories whose category equals the
  * slot's category is built and cached. For a level outside 0 to 5 the category stays null, and
  * the view, filtered on a null category, is returned without caching.
  */
 protected EntityCollection getGenericAvailableSubCategories(NoahContext context, int level) throws NoahException {
  PtsExamCategory category = null;
  EntityCollection forAssignment = null;
  switch (level) {
   case 0:
    if (subCategories != null) {
     return subCategories;
    }
    category = getCategory(context);
    break;
   case 1:
    if (subCategories1 != null) {
     return subCategories1;
    }
    category = getCategory1(context);
    break;
   case 2:
    if (subCategories2 != null) {
     return subCategories2;
    }
    category = getCategory2(context);
    break;
   case 3:
    if (subCategories3 != null) {
     return subCategories3;
    }
    category = getCategory3(context);
    break;
   case 4:
    if (subCategories4 != null) {
     return subCategories4;
    }
    category = getCategory4(context);
    break;
   case 5:
    if (subCategories5 != null) {
     return subCategories5;
    }
    category = getCategory5(context);
    break;
  }

  EntityCollection subCategories_base = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamSubCategories");
  EntityFindConstraints fc = subCategories_base.createConstraints(context);
  fc.setExpression(fc.eq(context, "category", category));
  forAssignment = createView(context, "pts.patients.ExamSubCategories", subCategories_base, fc);

  switch (level) {
   case 0:
    subCategories = forAssignment;
    break;
   case 1:
    subCategories1 = forAssignment;
    break;
   case 2:
    subCategories2 = forAssignment;
    break;
   case 3:
    subCategories3 = forAssignment;
    break;
   case 4:
    subCategories4 = forAssignment;
    break;
   case 5:
    subCategories5 = forAssignment;
    break;
  }

  return forAssignment;
 }

 /**
  * Administrators see all body parts; other users linked to a person see only those of their
  * departments, and a user without a person gets no filter. The view is cached for the life of the
  * object.
  */
 public EntityCollection getAvailableBodyParts(NoahContext context) throws NoahException {
  if (bodyParts != null) {
   return bodyParts;
  }
  UserProfile user = context.getUser();
  EntityCollection bodyParts_base = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.BodyParts");
  EntityFindConstraints fc = bodyParts_base.createConstraints(context);
  if (!user.hasRole(context, "SystemAdministrator")) {
   PtsPerson person = (PtsPerson) user.getPerson(context);
   if (person != null) {
    fc.andExpression(fc.in(context, "department", person.getDepartments(context)));
   }
  }
  bodyParts = createView(context, "pts.patients.BodyParts", bodyParts_base, fc);
  return bodyParts;
 }

 /**
  * Returns false only when category and modality both have departments and their codes differ; a
  * missing category, modality or department counts as compatible. setCategory and setModality use
  * it to clear the other side.
  */
 protected boolean compatibleCategoryModalityDepts(NoahContext context) throws NoahException {
  PtsExamCategory category = getCategory(context);
  PtsModality modality = getModality(context);
  if (modality == null || category == null) {
   return true;
  } else {
   PtsDepartment modalityDept = modality.getDepartment(context);
   PtsDepartment categoryDept = category.getDepartment(context);
   if (modalityDept == null || categoryDept == null) {
    return true;
   }
   return ObjectTools.safeEquals(modalityDept.getCode(), categoryDept.getCode());
  }
 }

 /**
  * The subcategory is cleared in place, without shifting later slots. The description, price and
  * duration are then recomputed. The cached subcategory view for
  * this slot is dropped so it is rebuilt for the new category.
  */
 public void setCategory1(NoahContext context, PtsExamCategory value) throws NoahException {
  category1Ref.set(context, value);
  subCategory1Ref.setNull();
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
  subCategories1 = null;
 }

 /**
  * Clears the subcategory through setSubCategory2, so that method's shifting rule and the
  * recomputation of description, price and duration apply here too.
  */
 public void setCategory2(NoahContext context, PtsExamCategory value) throws NoahException {
  category2Ref.set(context, value);
  setSubCategory2(context, null);
  subCategories2 = null;
 }

 /**
  * Clears through setSubCategory3, whose shift pulls slots 4 and 5 up when slot 4 has a
  * subcategory.
  */
 public void setCategory3(NoahContext context, PtsExamCategory value) throws NoahException {
  category3Ref.set(context, value);
  setSubCategory3(context, null);
  subCategories3 = null;
 }

 /**
  * Clears through setSubCategory4, which pulls slot 5 up when slot 5 has a subcategory.
  */
 public void setCategory4(NoahContext context, PtsExamCategory value) throws NoahException {
  category4Ref.set(context, value);
  setSubCategory4(context, null);
  subCategories4 = null;
 }

 /**
  * setSubCategory5 never shifts, so the subcategory is simply cleared and the derived values
  * recomputed.
  */
 public void setCategory5(NoahContext context, PtsExamCategory value) throws NoahException {
  category5Ref.set(context, value);
  setSubCategory5(context, null);
  subCategories5 = null;
 }

 /**
  * The one-argument form always runs the department check.
  */
 public void setCategory(NoahContext context, PtsExamCategory aCategory) throws NoahException {
  setCategory(context, aCategory, true);
 }

 /**
  * With isAutomatic true, a category from another department clears the modality. The subcategory
  * reference is cleared directly, without shifting; only a null category goes through
  * setSubCategory(null), which pulls slot 1 into slot 0 when slot 1 has a subcategory. The calls
  * between setCategory and setModality end because each clears the other to null, which
  * compatibleCategoryModalityDepts treats as compatible.
  */
 public void setCategory(NoahContext context, PtsExamCategory aCategory, boolean isAutomatic) throws NoahException {
  categoryRef.set(context, aCategory);
  subCategoryRef.setNull();
  if (isAutomatic && !compatibleCategoryModalityDepts(context)) {
   setModality(context, null);
  }
  if (aCategory == null) {
   setSubCategory(context, null);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
  subCategories = null;
 }

 public void setBodyPart(NoahContext context, PtsBodyPart bodyPart) throws NoahException {
  bodyPartRef.set(context, bodyPart);
 }

 public void setDisease(NoahContext context, PtsDisease disease) throws NoahException {
  diseaseRef.set(context, disease);
 }

 /**
  * Changing the insurance recomputes the patient price from the current exam price.
  */
 public void setInsurance(NoahContext context, PtsInsuranceInstitute institute) throws NoahException {
  insuranceRef.set(context, institute);
  setPatientPrice(context);
 }

 /**
  * The clinic is a plain link; canSetClinic refuses changes while an order is linked.
  */
 public void setClinic(NoahContext context, PtsClinic clinic) throws NoahException {
  clinicRef.set(context, clinic);
 }

 /**
  * Clearing slot 0 shifts each following filled slot up by one, stops at the first slot without a
  * subcategory and clears the last slot moved. Example: slots 0, 1 and 2 filled and slot 3 empty;
  * clearing 0 moves 1 into 0 and 2 into 1, then clears 2. When slot 1 has no subcategory, slot 0's
  * category and subcategory are both cleared. A non-null value just replaces the subcategory.
  */
 public void setSubCategory(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  if (aSubCategory == null) {
   if (getSubCategory1(context) != null) {
    categoryRef.set(context, getCategory1(context));
    subCategoryRef.set(context, getSubCategory1(context));
    if (getSubCategory2(context) != null) {
     category1Ref.set(context, getCategory2(context));
     subCategory1Ref.set(context, getSubCategory2(context));
     if (getSubCategory3(context) != null) {
      category2Ref.set(context, getCategory3(context));
      subCategory2Ref.set(context, getSubCategory3(context));
      if (getSubCategory4(context) != null) {
       category3Ref.set(context, getCategory4(context));
       subCategory3Ref.set(context, getSubCategory4(context));
       if (getSubCategory5(context) != null) {
        category4Ref.set(context, getCategory5(context));
        subCategory4Ref.set(context, getSubCategory5(context));
        category5Ref.set(context, null);
        subCategory5Ref.set(context, null);
       } else {
        category4Ref.set(context, null);
        subCategory4Ref.set(context, null);
       }
      } else {
       category3Ref.set(context, null);
       subCategory3Ref.set(context, null);
      }
     } else {
      category2Ref.set(context, null);
      subCategory2Ref.set(context, null);
     }
    } else {
     category1Ref.set(context, null);
     subCategory1Ref.set(context, null);
    }
   } else {
    categoryRef.set(context, null);
    subCategoryRef.set(context, null);
   }
  } else {
   subCategoryRef.set(context, aSubCategory);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 /**
  * Clearing slot 1 shifts slots 2..5 up one place by the same rule as setSubCategory. When slot 2
  * has no subcategory, nothing is shifted and only slot 1's subcategory is cleared. Description, price and duration
  * are recomputed in every case.
  */
 public void setSubCategory1(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  if (aSubCategory == null) {
   if (getSubCategory2(context) != null) {
    category1Ref.set(context, getCategory2(context));
    subCategory1Ref.set(context, getSubCategory2(context));
    if (getSubCategory3(context) != null) {
     category2Ref.set(context, getCategory3(context));
     subCategory2Ref.set(context, getSubCategory3(context));
     if (getSubCategory4(context) != null) {
      category3Ref.set(context, getCategory4(context));
      subCategory3Ref.set(context, getSubCategory4(context));
      if (getSubCategory5(context) != null) {
       category4Ref.set(context, getCategory5(context));
       subCategory4Ref.set(context, getSubCategory5(context));
       category5Ref.set(context, null);
       subCategory5Ref.set(context, null);
      } else {
       category4Ref.set(context, null);
       subCategory4Ref.set(context, null);
      }
     } else {
      category3Ref.set(context, null);
      subCategory3Ref.set(context, null);
     }
    } else {
     category2Ref.set(context, null);
     subCategory2Ref.set(context, null);
    }
   } else {
    subCategory1Ref.set(context, null);
   }
  } else {
   subCategory1Ref.set(context, aSubCategory);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 /**
  * Clearing slot 2 pulls slots 3 to 5 up by the same rule when slot 3 has a subcategory; a
  * non-null value replaces slot 2's subcategory only.
  */
 public void setSubCategory2(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  if (aSubCategory == null) {
   if (getSubCategory3(context) != null) {
    category2Ref.set(context, getCategory3(context));
    subCategory2Ref.set(context, getSubCategory3(context));
    if (getSubCategory4(context) != null) {
     category3Ref.set(context, getCategory4(context));
     subCategory3Ref.set(context, getSubCategory4(context));
     if (getSubCategory5(context) != null) {
      category4Ref.set(context, getCategory5(context));
      subCategory4Ref.set(context, getSubCategory5(context));
      category5Ref.set(context, null);
      subCategory5Ref.set(context, null);
     } else {
      category4Ref.set(context, null);
      subCategory4Ref.set(context, null);
     }
    } else {
     category3Ref.set(context, null);
     subCategory3Ref.set(context, null);
    }
   }
  } else {
   subCategory2Ref.set(context, aSubCategory);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 /**
  * Clearing slot 3 pulls slots 4 and 5 up when slot 4 has a subcategory.
  */
 public void setSubCategory3(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  if (aSubCategory == null) {
   if (getSubCategory4(context) != null) {
    category3Ref.set(context, getCategory4(context));
    subCategory3Ref.set(context, getSubCategory4(context));
    if (getSubCategory5(context) != null) {
     category4Ref.set(context, getCategory5(context));
     subCategory4Ref.set(context, getSubCategory5(context));
     category5Ref.set(context, null);
     subCategory5Ref.set(context, null);
    } else {
     category4Ref.set(context, null);
     subCategory4Ref.set(context, null);
    }
   }
  } else {
   subCategory3Ref.set(context, aSubCategory);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 /**
  * Clearing slot 4 pulls slot 5 up and empties slot 5 when slot 5 has a subcategory.
  */
 public void setSubCategory4(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  if (aSubCategory == null) {
   if (getSubCategory5(context) != null) {
    category4Ref.set(context, getCategory5(context));
    subCategory4Ref.set(context, getSubCategory5(context));
    category5Ref.set(context, null);
    subCategory5Ref.set(context, null);
   }
  } else {
   subCategory4Ref.set(context, aSubCategory);
  }
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 /**
  * Last slot, so clearing only empties it and never shifts other slots.
  */
 public void setSubCategory5(NoahContext context, PtsExamSubCategory aSubCategory) throws NoahException {
  subCategory5Ref.set(context, aSubCategory);
  updateStudyDescription(context);
  updateExamPrice(context);
  updateExamDuration(context);
 }

 public String getCompanionName() {
  return companionName;
 }

 /**
  * The UID is taken from the reference itself rather than from a fetched patient.
  */
 public long getPatientUID(NoahContext context) throws NoahException {
  return patientRef.getEntityUID();
 }

 public PtsPatient getPatient(NoahContext context) throws NoahException {
  return patientRef.get(context);
 }

 public PtsDoctor getRequestingDoctor(NoahContext context) throws NoahException {
  return requestingDoctorRef.get(context);
 }

 public PtsDoctor getDiagnosingDoctor(NoahContext context) throws NoahException {
  return diagnosingDoctorRef.get(context);
 }

 public PtsExaminationOrder getExaminationOrder(NoahContext context) throws NoahException {
  return examinationOrderRef.get(context);
 }

 public PtsDoctor getFirstDiagnosingDoctor(NoahContext context) throws NoahException {
  return firstDiagnosingDoctorRef.get(context);
 }

 public PtsMedicalPhysisist getMedicalPhysisist(NoahContext context) throws NoahException {
  return medicalPhysisistRef.get(context);
 }

 public PtsNurse getNurse(NoahContext context) throws NoahException {
  return nurseRef.get(context);
 }

 public PtsOperator getOperator(NoahContext context) throws NoahException {
  return operatorRef.get(context);
 }

 public PtsModality getModality(NoahContext context) throws NoahException {
  return modalityRef.get(context);
 }

 public void setCompanionName(String companionName) {
  this.companionName = companionName;
 }

 /**
  * A patient with an insurance also sets that insurance and therefore the patient price; a patient
  * without one, or a null patient, leaves the current insurance in place.
  */
 public void setPatient(NoahContext context, PtsPatient patient) throws NoahException {
  patientRef.set(context, patient);
  if (patient != null && patient.getInsurance(context) != null) {
   setInsurance(context, patient.getInsurance(context));
  }
 }

 /**
  * The age in completed years at the exam date: one less than the difference of calendar years
  * while the birthday is still to come in the exam year. Example: born in December of one year,
  * examined in January ten years later, gives 9. The result is 0 when there is no patient or no
  * birth date.
  */
 public int getPatientAge(NoahContext context) throws NoahException {
  Date dt = null;
  PtsPatient p = getPatient(context);
  if (p != null) {
   dt = p.getBirthDate();
  }
  if (dt != null) {
   GregorianCalendar cal = new GregorianCalendar();
   cal.setTime(getDate(context));
   int cur_year = cal.get(Calendar.YEAR);
   // Month times 32 plus day gives an ordering key within the year, since no day exceeds 31 and
   // Calendar.MONTH starts at 0. Example: 5 March gives 2 × 32 + 5 = 69 and 28 February gives 1 ×
   // 32 + 28 = 60, so a February birthday has passed by 5 March.
   int cur_day = cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH);
   cal.setTime(dt);
   int birth_year = cal.get(Calendar.YEAR);
   int birth_day = cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH);
   return cur_year - birth_year - (cur_day < birth_day ? 1 : 0);
  } else {
   return 0;
  }
 }

 public void setRequestingDoctor(NoahContext context, PtsDoctor doctor) throws NoahException {
  requestingDoctorRef.set(context, doctor);
 }

 public void setExaminationOrder(NoahContext context, PtsExaminationOrder examOrder) throws NoahException {
  examinationOrderRef.set(context, examOrder);
 }

 public void setDiagnosingDoctor(NoahContext context, PtsDoctor doctor) throws NoahException {
  this.diagnosingDoctorRef.set(context, doctor);
 }

 public void setFirstDiagnosingDoctor(NoahContext context, PtsDoctor doctor) throws NoahException {
  this.firstDiagnosingDoctorRef.set(context, doctor);
 }

 public void setMedicalPhysisist(NoahContext context, PtsMedicalPhysisist value) throws NoahException {
  medicalPhysisistRef.set(context, value);
 }

 public void setNurse(NoahContext context, PtsNurse value) throws NoahException {
  nurseRef.set(context, value);
 }

 public void setOperator(NoahContext context, PtsOperator value) throws NoahException {
  operatorRef.set(context, value);
 }

 public void setModality(NoahContext context, PtsModality value) throws NoahException {
  setModality(context, value, true);
 }

 /**
  * Also records the modality type code in examModalityType, which stays null when there is no
  * modality or no type. With isAutomatic true a category from another department is cleared. All
  * cached category and subcategory views are dropped so they are rebuilt for the new modality and
  * category.
  */
 public void setModality(NoahContext context, PtsModality value, boolean isAutomatic) throws NoahException {
  modalityRef.set(context, value);
  examModalityType = null;
  if (value != null) {
   PtsModalityType type = value.getType(context);
   if (type != null) {
    examModalityType = type.getCode(context);
   }
  }
  if (isAutomatic && !compatibleCategoryModalityDepts(context)) {
   setCategory(context, null);
  }
  categories = null;
  subCategories5 = null;
  subCategories4 = null;
  subCategories3 = null;
  subCategories2 = null;
  subCategories1 = null;
  subCategories = null;
 }

 /**
  * The duration becomes the whole minutes between start and end, with seconds truncated; start
  * 10:00 and end 10:45:30 gives 2,730,000 ms, then 2,730 s, then 45.5 minutes, stored as 45. A
  * missing start or end sets it to 0.
  */
 public void setEndDate(NoahContext context, Date endDate) throws NoahException {
  Date fromdate = getStartDate(context);
  if (fromdate != null && endDate != null) {
   double durationInMillis = endDate.getTime() - fromdate.getTime();
   durationInMillis /= 1000;
   durationInMillis /= 60;
   this.examDuration = (int) durationInMillis;
  } else {
   this.examDuration = 0;
  }
 }

 /**
  * Adds examDuration minutes to the start; 30 minutes add 30 × 60 × 1000 = 1,800,000 ms.
  */
 public Date getEndDate(NoahContext context) throws NoahException {
  return new Date(getStartDate(context).getTime() + this.examDuration * 60 * 1000);
 }

 /**
  * Rebuilt from the separately stored date and time parts each time.
  */
 public Date getStartDate(NoahContext context) throws NoahException {
  return DateTools.combineDateTime(examDate, examTime);
 }

 /**
  * Splits one instant into the date-only and time-only fields that getStartDate recombines.
  */
 public void setStartDate(NoahContext context, Date startDate) throws NoahException {
  examDate = DateTools.stripTime(startDate);
  examTime = DateTools.stripDate(startDate);
 }

 public Date getDate(NoahContext context) throws NoahException {
  return examDate;
 }

 public void setDate(NoahContext context, Date examDate) throws NoahException {
  this.examDate = DateTools.stripTime(examDate);
 }

 public Date getScheduledExamDate(NoahContext context) throws NoahException {
  return scheduledExamDate;
 }

 public void setScheduledExamDate(NoahContext context, Date value) throws NoahException {
  this.scheduledExamDate = DateTools.stripTime(value);
 }

 public Date getTime(NoahContext context) throws NoahException {
  return examTime;
 }

 public void setTime(NoahContext context, Date examTime) throws NoahException {
  this.examTime = DateTools.stripDate(examTime);
 }

 public Date getScheduledExamTime(NoahContext context) throws NoahException {
  return scheduledExamTime;
 }

 public void setScheduledExamTime(NoahContext context, Date value) throws NoahException {
  this.scheduledExamTime = DateTools.stripDate(value);
 }

 public int getDuration(NoahContext context) throws NoahException {
  return this.examDuration;
 }

 /**
  * Negative minutes are stored as 0; updateExamDuration and the constructor set the value through
  * here.
  */
 public void setDuration(NoahContext context, int minutes) throws NoahException {
  this.examDuration = Math.max(0, minutes);
 }

 public int getScheduledExamDuration(NoahContext context) throws NoahException {
  return scheduledExamDuration;
 }

 /**
  * Negative minutes are stored as 0, as in setDuration.
  */
 public void setScheduledExamDuration(NoahContext context, int value) throws NoahException {
  this.scheduledExamDuration = Math.max(0, value);
 }

 public void setIsEveningExam(NoahContext context, boolean aBoolean) throws NoahException {
  this.isEveningExam = aBoolean;
 }

 public boolean getIsEveningExam(NoahContext context) throws NoahException {
  return this.isEveningExam;
 }

 public void setAppointmentVerification(NoahContext context, boolean aBoolean) throws NoahException {
  this.appointmentVerification = aBoolean;
 }

 public boolean getAppointmentVerification(NoahContext context) throws NoahException {
  return this.appointmentVerification;
 }

 /**
  * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that number picks the
  * dictionary key; a Monday reads Entity.pts.parameters.WeekDays.2.label.
  */
 public String getDayOfTheWeek(NoahContext context) throws NoahException {
  Date date = getStartDate(context);
  Calendar cal = Calendar.getInstance();
  cal.setTime(date);
  int dayOfWeekNumeric = cal.get(Calendar.DAY_OF_WEEK);
  return StringDictionary.getInstance().getString("Entity.pts.parameters.WeekDays." + dayOfWeekNumeric + ".label");
 }

 public String getComments() {
  return this.comments;
 }

 public void setComments(String aStr) {
  this.comments = aStr;
 }

 /**
  * The first call resolves the reference; when no recording record exists yet, a new one is
  * created in DiagnosisVoiceRecs and linked to this exam, so the result is never null. The record
  * is then cached in the transient field.
  */
 public PtsDiagnosisVoiceRec getDiagnosisVoiceRec(NoahContext context) throws NoahException {
  if (diagnosisVoiceRecCache != null) {
   return diagnosisVoiceRecCache;
  }
  diagnosisVoiceRecCache = diagnosisVoiceRecRef != null ? diagnosisVoiceRecRef.get(context) : null;
  if (diagnosisVoiceRecCache == null) {
   EntityCollection voiceRecs = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.DiagnosisVoiceRecs");
   diagnosisVoiceRecCache = new PtsDiagnosisVoiceRec(context, voiceRecs);
   this.setDiagnosisVoiceRec(context, diagnosisVoiceRecCache);
  }
  return diagnosisVoiceRecCache;
 }

 /**
  * Creates the reference when it is null, as it is on a clone after onClone.
  */
 public void setDiagnosisVoiceRec(NoahContext context, PtsDiagnosisVoiceRec value) throws NoahException {
  if (this.diagnosisVoiceRecRef == null) {
   this.diagnosisVoiceRecRef = new EntityRef<PtsDiagnosisVoiceRec>(context, value);
  } else {
   this.diagnosisVoiceRecRef.set(context, value);
  }
 }

 /**
  * Goes through getDiagnosisVoiceRec, so reading or storing a recording creates the record on
  * demand.
  */
 public SoundMedia getVoiceDiagnosis(NoahContext context) throws NoahException {
  return getDiagnosisVoiceRec(context).getRecording(context);
 }

 public void setVoiceDiagnosis(NoahContext context, SoundMedia recording) throws NoahException {
  getDiagnosisVoiceRec(context).setRecording(context, recording);
 }

 /**
  * Not cached: each call resolves the reference and, when it is empty, creates a diagnosis text
  * pointing back to this exam and links it here.
  */
 public PtsDiagnosisText getDiagnosisText(NoahContext context) throws NoahException {
  PtsDiagnosisText result = diagnosisTextRef != null ? diagnosisTextRef.get(context) : null;
  if (result == null) {
   EntityCollection diagnosisTexts = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.DiagnosisTexts");
   result = new PtsDiagnosisText(context, diagnosisTexts);
   result.setExamination(context, this);
   setDiagnosisText(context, result);
  }
  return result;
 }

 public void setDiagnosisText(NoahContext context, PtsDiagnosisText value) throws NoahException {
  if (diagnosisTextRef == null) {
   diagnosisTextRef = new EntityRef<PtsDiagnosisText>(context, value);
  } else {
   diagnosisTextRef.set(context, value);
  }
 }

 /**
  * The base exam reports no image series; updateStatistics adds this count to the series counter.
  */
 public int getImageSeriesCount(NoahContext context) throws NoahException {
  return 0;
 }

 /**
  * Date and time are mandatory before every insert, and onBeforeUpdate repeats the check for
  * updates.
  */
 public void onBeforeInsert(NoahContext context) throws NoahException {
  assertNotEmpty(context, "date");
  assertNotEmpty(context, "time");
 }

 /**
  * An exam ID given beforehand is kept; otherwise the ID becomes the configured prefix followed by
  * the generated UID, e.g. prefix EX and UID 1234 give EX1234.
  */
 public void onGeneratedUID(NoahContext context) throws NoahException {
  if (examID == null) {
   String examIDPrefix = PTSInitializer.getStartUpConfiguration(context).getExamIDPrefix();
   setExamID(context, examIDPrefix + getUID());
  }
 }

 public void onBeforeUpdate(NoahContext context) throws NoahException {
  assertNotEmpty(context, "date");
  assertNotEmpty(context, "time");
 }

 /**
  * Removing the exam also removes its diagnosis voice recording and diagnosis text from their own
  * collections.
  */
 public void onAfterRemove(NoahContext context) throws NoahException {
  if (diagnosisVoiceRecRef != null) {
   PtsDiagnosisVoiceRec rec = diagnosisVoiceRecRef.get(context);
   if (rec != null) {
    rec.getCollection().removeEntity(context, rec.getUID());
   }
  }
  if (diagnosisTextRef != null) {
   PtsDiagnosisText value = diagnosisTextRef.get(context);
   if (value != null) {
    value.getCollection().removeEntity(context, value.getUID());
   }
  }
 }

 /**
  * A patient is required, plus at least a category or a modality; each filled extra category slot
  * needs its subcategory, which getSubcategoriesArray relies on.
  */
 public void validate(NoahContext context) throws NoahException {
  assertNotEmpty(context, "patient");

  assertOneIsNotEmpty(context,
    new String[]{
      "category",
      "modality"
    });
  if (getCategory1(context) != null) {
   assertNotEmpty(context, "subCategory1");
  }
  if (getCategory2(context) != null) {
   assertNotEmpty(context, "subCategory2");
  }
  if (getCategory3(context) != null) {
   assertNotEmpty(context, "subCategory3");
  }
  if (getCategory4(context) != null) {
   assertNotEmpty(context, "subCategory4");
  }
  if (getCategory5(context) != null) {
   assertNotEmpty(context, "subCategory5");
  }
 }

 /**
  * Adds this exam to four monthly reporting tables keyed by the month and year of the exam date:
  * statistics per doctor, modality and department; billing per doctor and department; insurance
  * per insurance and department; categories per slot 0 category, subcategory and department. A
  * matching row is updated, otherwise a new row is created. Each call counts the exam again.
  */
 public void updateStatistics(NoahContext context) throws NoahException {
  Calendar cal = Calendar.getInstance();
  cal.setTime(getDate(context));
  // Calendar.MONTH starts at 0, so January is stored as 1.
  int month = cal.get(Calendar.MONTH) + 1;
  int year = cal.get(Calendar.YEAR);
  EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
  EntityCollection entityCollection = ptsBase.getEntityCollection(context, "pts.reporting.StatisticalReporting");
  EntityFindConstraints fc = entityCollection.createConstraints(context);
  fc.setExpression(fc.eq(context, "doctor", this.getDiagnosingDoctor(context)));
  fc.andExpression(fc.eq(context, "modality", this.getModality(context)));
  fc.andExpression(fc.eq(context, "department", this.getDepartment(context)));
  fc.andExpression(fc.eq(context, "month", month));
  fc.andExpression(fc.eq(context, "year", year));
  EntityFindSet fcList = entityCollection.findEntities(context, fc, 10);
  // The first matching row gets its exam counter raised by one and its series counter by
  // getImageSeriesCount.
  if (fcList.getSize() > 0) {
   PtsStatisticalReporting rep = ((PtsStatisticalReporting) fcList.getEntityAt(context, 1));
   rep.increaseCounter(1);
   rep.increaseSeriesCounter(getImageSeriesCount(context));
   entityCollection.putEntity(context, rep);
  } else {
   // A new row starts with a counter of 1 for this exam.
   PtsStatisticalReporting newRecord = new PtsStatisticalReporting(context, entityCollection);
   newRecord.setDepartment(context, this.getDepartment(context));
   newRecord.setModality(context, this.getModality(context));
   newRecord.setDoctor(context, this.getDiagnosingDoctor(context));
   newRecord.setMonth(month);
   newRecord.setYear(year);
   newRecord.setCounter(1);
   newRecord.setSeriesCounter(getImageSeriesCount(context));
   entityCollection.putEntity(context, newRecord);
  }

  //billing reporting
  entityCollection = ptsBase.getEntityCollection(context, "pts.reporting.BillingReporting");
  EntityFindConstraints fc1 = entityCollection.createConstraints(context);
  fc1.setExpression(fc1.eq(context, "doctor", this.getDiagnosingDoctor(context)));
  fc1.andExpression(fc1.eq(context, "department", this.getDepartment(context)));
  fc1.andExpression(fc1.eq(context, "month", month));
  fc1.andExpression(fc1.eq(context, "year", year));
  EntityFindSet fcList1 = entityCollection.findEntities(context, fc1, 10);
  // Billing is skipped when there is no exam price; otherwise the price value is added to the
  // row's total revenue, or starts a new row with it.
  if (this.getExamPrice(context) != null) {
   double examValue = this.getExamPrice(context).getValue().doubleValue();
   PtsBillingReporting rep;
   if (fcList1.getSize() > 0) {
    rep = ((PtsBillingReporting) fcList1.getEntityAt(context, 1));
    double total = rep.getTotalRevenue();
    total += examValue;
    rep.setTotalRevenue(total);
   } else {
    PtsBillingReporting newRecord2 = new PtsBillingReporting(context, entityCollection);
    newRecord2.setDepartment(context, this.getDepartment(context));
    newRecord2.setDoctor(context, this.getDiagnosingDoctor(context));
    newRecord2.setMonth(month);
    newRecord2.setYear(year);
    newRecord2.setTotalRevenue(examValue);
    rep = newRecord2;
   }
   entityCollection.putEntity(context, rep);
  }

  // insurance reporting
  entityCollection = ptsBase.getEntityCollection(context, "pts.reporting.InsuranceReporting");
  EntityFindConstraints fc2 = entityCollection.createConstraints(context);
  fc2.setExpression(fc2.eq(context, "insurance", this.getInsurance(context)));
  fc2.andExpression(fc2.eq(context, "department", this.getDepartment(context)));
  fc2.andExpression(fc2.eq(context, "month", month));
  fc2.andExpression(fc2.eq(context, "year", year));
  EntityFindSet fcList2 = entityCollection.findEntities(context, fc2, 10);
  // Skipped without an insurance; the amount grows by the insurance's patient share value, not by
  // a price, and the count by one.
  if (this.getInsurance(context) != null) {
   double insuranceValue = this.getInsurance(context).getPatientShare();
   if (fcList2.getSize() > 0) {
    PtsInsuranceReporting rep = ((PtsInsuranceReporting) fcList2.getEntityAt(context, 1));
    double amount = rep.getAmount();
    amount += insuranceValue;
    rep.setAmount(amount);
    int count = rep.getCount();
    rep.setCount(++count);
    entityCollection.putEntity(context, rep);
   } else { // need to create new record
    PtsInsuranceReporting newRecord2 = new PtsInsuranceReporting(context, entityCollection);
    newRecord2.setDepartment(context, this.getDepartment(context));
    newRecord2.setInsurance(context, this.getInsurance(context));
    newRecord2.setMonth(month);
    newRecord2.setYear(year);
    newRecord2.setAmount(insuranceValue);
    newRecord2.setCount(1);
    entityCollection.putEntity(context, newRecord2);
   }
  }

  //category reporting
  entityCollection = ptsBase.getEntityCollection(context, "pts.reporting.CategoryReporting");
  EntityFindConstraints fc3 = entityCollection.createConstraints(context);
  // Only the slot 0 category and subcategory are counted; slots 1 to 5 are not reported here.
  fc3.setExpression(fc3.eq(context, "category", this.getCategory(context)));
  fc3.andExpression(fc3.eq(context, "subCategory", this.getSubCategory(context)));
  fc3.andExpression(fc3.eq(context, "department", this.getDepartment(context)));
  fc3.andExpression(fc3.eq(context, "month", month));
  fc3.andExpression(fc3.eq(context, "year", year));
  EntityFindSet fcList3 = entityCollection.findEntities(context, fc3, 10);
  if (fcList3.getSize() > 0) {
   PtsCategoryReporting rep = ((PtsCategoryReporting) fcList3.getEntityAt(context, 1));
   int count = rep.getCounter();
   rep.setCounter(++count);
   entityCollection.putEntity(context, rep);
  } else {
   PtsCategoryReporting newRecord2 = new PtsCategoryReporting(context, entityCollection);
   newRecord2.setDepartment(context, this.getDepartment(context));
   newRecord2.setCategory(context, this.getCategory(context));
   newRecord2.setSubCategory(context, this.getSubCategory(context));
   newRecord2.setMonth(month);
   newRecord2.setYear(year);
   newRecord2.setCounter(1);
   entityCollection.putEntity(context, newRecord2);
  }
 }

 public String getExamID() {
  return examID;
 }

 public String getReportExamID() {
  return StringTools.filterHtmlEntities(getExamID());
 }

 public void setExamID(NoahContext context, String value) throws NoahException {
  this.examID = value;
 }

 public String getSecondaryExamID() {
  return secondaryExamID;
 }

 public void setSecondaryExamID(NoahContext context, String aStr) throws NoahException {
  this.secondaryExamID = aStr;
 }

 /**
  * The first call also snapshots the current state into uneditedStateRef, so getUneditedState
  * keeps returning that first value after setState changes the state.
  */
 public PtsExamState getState(NoahContext context) throws NoahException {
  if (uneditedStateRef == null) {
   PtsExamState state = this.stateRef != null ? this.stateRef.get(context) : null;
   uneditedStateRef = new EntityRef<PtsExamState>(context, state);
  }
  return this.stateRef != null ? this.stateRef.get(context) : null;
 }

 /**
  * Before any getState call there is no snapshot, so the live state reference object itself is
  * shared and later setState calls show through it.
  */
 public PtsExamState getUneditedState(NoahContext context) throws NoahException {
  if (uneditedStateRef == null) {
   uneditedStateRef = this.stateRef;
  }
  return this.uneditedStateRef != null ? this.uneditedStateRef.get(context) : null;
 }

 /**
  * internal is true for every user except a system administrator, so administrators skip the
  * transition checks.
  */
 public void setState(NoahContext context, PtsExamState value) throws NoahException {
  setState(context, value, !context.getUser().hasRole(context, "SystemAdministrator"));
 }

 public void setState(NoahContext context, PtsExamState value, boolean internal) throws NoahException {
  // state transition rules are checked only for records of native origin
  if (value != null) {
   // Checks run only for records of native origin and internal calls. Code 150 needs a modality;
   // codes 130 and 160 need a first diagnosing doctor and a modality; codes 180, 190, 200 and 210
   // need a diagnosing doctor. Each missing item is passed to context.handleException with its
   // message code.
   if (hasNativeOrigin(context) && internal) {
    String newState = value.getCode(context);
    if (newState.equals("150")) {
     if (getModality(context) == null) {
      context.handleException("PTS0007");
     }
    }
    if (newState.equals("130") || newState.equals("160")) {
     if (getFirstDiagnosingDoctor(context) == null) {
      context.handleException("PTS0006");
     }
     if (getModality(context) == null) {
      context.handleException("PTS0007");
     }
    }
    if (newState.equals("180") || newState.equals("190") ||
      newState.equals("200") || newState.equals("210")) {
     if (getDiagnosingDoctor(context) == null) {
      context.handleException("PTS0005");
     }
    }
   }
   // Stores the state after the checks and recreates the reference when missing; a null value
   // never reaches this point and leaves the state unchanged.
   if (stateRef == null) {
    stateRef = new EntityRef<PtsExamState>(context, value);
   } else {
    stateRef.set(context, value);
   }
  }
 }

 /**
  * Returns an empty string rather than null when no category is set, so getLongDescription can
  * append it directly.
  */
 public String getCategoryDescription(NoahContext context) throws NoahException {
  PtsExamCategory category = getCategory(context);
  return category != null ? category.getName() : "";
 }

 public String getSubCategoryDescription(NoahContext context) throws NoahException {
  PtsExamSubCategory subCategory = getSubCategory(context);
  return subCategory != null ? subCategory.getName() : "";
 }

 public String getBodyPartDescription(NoahContext context) throws NoahException {
  PtsBodyPart bodyPart = getBodyPart(context);
  return bodyPart != null ? bodyPart.getName() : "";
 }

 public String getDiseaseDescription(NoahContext context) throws NoahException {
  PtsDisease disease = getDisease(context);
  return disease != null ? disease.getName() : "";
 }

 public boolean getDiagDocPresence(NoahContext context) throws NoahException {
  return this.diagDocPresence;
 }

 public void setDiagDocPresence(NoahContext context, boolean value) throws NoahException {
  this.diagDocPresence = value;
 }

 public boolean getMedicalPhysisistPresence(NoahContext context) throws NoahException {
  return this.medicalPhysisistPresence;
 }

 public void setMedicalPhysisistPresence(NoahContext context, boolean value) throws NoahException {
  this.medicalPhysisistPresence = value;
 }

 /**
  * Slot 1 opens only after slot 0 has a subcategory; slots 2 to 5 depend on the previous slot in
  * the same way, and a slot's subcategory and performed flag follow its category.
  */
 public boolean canGetCategory1(NoahContext context) throws NoahException {
  return getSubCategory(context) != null;
 }

 public boolean canGetCategory2(NoahContext context) throws NoahException {
  return getSubCategory1(context) != null;
 }

 public boolean canGetCategory3(NoahContext context) throws NoahException {
  return getSubCategory2(context) != null;
 }

 public boolean canGetCategory4(NoahContext context) throws NoahException {
  return getSubCategory3(context) != null;
 }

 public boolean canGetCategory5(NoahContext context) throws NoahException {
  return getSubCategory4(context) != null;
 }

 public boolean canGetSubCategory1(NoahContext context) throws NoahException {
  return canGetCategory1(context);
 }

 public boolean canGetSubCategory2(NoahContext context) throws NoahException {
  return canGetCategory2(context);
 }

 public boolean canGetSubCategory3(NoahContext context) throws NoahException {
  return canGetCategory3(context);
 }

 public boolean canGetSubCategory4(NoahContext context) throws NoahException {
  return canGetCategory4(context);
 }

 public boolean canGetSubCategory5(NoahContext context) throws NoahException {
  return canGetCategory5(context);
 }

 public boolean canGetCategory1Performed(NoahContext context) throws NoahException {
  return canGetCategory1(context);
 }

 public boolean canGetCategory2Performed(NoahContext context) throws NoahException {
  return canGetCategory2(context);
 }

 public boolean canGetCategory3Performed(NoahContext context) throws NoahException {
  return canGetCategory3(context);
 }

 public boolean canGetCategory4Performed(NoahContext context) throws NoahException {
  return canGetCategory4(context);
 }

 public boolean canGetCategory5Performed(NoahContext context) throws NoahException {
  return canGetCategory5(context);
 }

 /**
  * Unlike the other canSet methods, records from another origin may always have their state
  * changed; for native records only a non-administrator facing state code 210 is refused.
  */
 public boolean canSetState(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return true;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 /**
  * The gate that most canSet methods below repeat: false for records not of native origin, true
  * for system administrators, and otherwise false only while the state code is 210. Calling
  * getState here also takes the unedited-state snapshot.
  */
 public boolean canSetExamPrice(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 /**
  * The exam ID is never editable; onGeneratedUID assigns it.
  */
 public boolean canSetExamID(NoahContext context) throws NoahException {
  return false;
 }

 public boolean canSetCompanionName(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 /**
  * Also false while an examination order is linked, as the order is the source of patient, clinic
  * and requesting doctor when the exam is created from it.
  */
 public boolean canSetPatient(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context) || getExaminationOrder(context) != null) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
  }
  return true;
 }

 /**
  * Same order rule as canSetPatient.
  */
 public boolean canSetClinic(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context) || getExaminationOrder(context) != null) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
  }
  return true;
 }

 /**
  * Same order rule as canSetPatient.
  */
 public boolean canSetRequestingDoctor(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context) || getExaminationOrder(context) != null) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
  }
  return true;
 }

 public boolean canSetFirstDiagnosingDoctor(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetDiagnosingDoctor(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetDiagDocPresence(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetMedicalPhysisist(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }

 }

 public boolean canSetNurse(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetMedicalPhysisistPresence(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetOperator(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetModality(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetPriority(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetInsurance(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetCategory(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 /**
  * The administrator role is checked only when a state exists, which gives the same outcome as the
  * common gate.
  */
 public boolean canSetSubCategory(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   PtsExamState state = getState(context);
   if (state != null) {
    if (context.getUser().hasRole(context, "SystemAdministrator")) {
     return true;
    } else {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetBodyPart(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetOrgan(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetDisease(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 /**
  * Comments skip the origin check, so records of any origin stay commentable unless a
  * non-administrator faces state code 210.
  */
 public boolean canSetComments(NoahContext context) throws NoahException {
  if (context.getUser().hasRole(context, "SystemAdministrator")) {
   return true;
  } else {
   PtsExamState state = getState(context);
   if (state != null) {
    if (state.getCode(context).equals("210")) {
     return false;
    }
   }
  }
  return true;
 }

 public boolean canSetDate(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetTime(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public boolean canSetDuration(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }

 }

 public boolean canSetIsEveningExam(NoahContext context) throws NoahException {
  if (!hasNativeOrigin(context)) {
   return false;
  } else {
   if (context.getUser().hasRole(context, "SystemAdministrator")) {
    return true;
   } else {
    PtsExamState state = getState(context);
    if (state != null) {
     if (state.getCode(context).equals("210")) {
      return false;
     }
    }
   }
   return true;
  }
 }

 public PtsExamPriority getPriority(NoahContext context) throws NoahException {
  return priorityRef != null ? priorityRef.get(context) : null;
 }

 /**
  * Recreates the reference when it is missing, as setState and setDiagnosisText do.
  */
 public void setPriority(NoahContext context, PtsExamPriority priority) throws NoahException {
  if (priorityRef == null) {
   this.priorityRef = new EntityRef<PtsExamPriority>(context, priority);
  } else {
   priorityRef.set(context, priority);
  }
 }

 public PtsOrgan getOrgan(NoahContext context) throws NoahException {
  return organRef.get(context);
 }

 public void setOrgan(NoahContext context, PtsOrgan organ) throws NoahException {
  organRef.set(context, organ);
 }

 /**
  * Writes the exam and its patient as serialized files named by UID under basePath, adding a
  * trailing slash when missing. With exportVersion the version is appended, e.g. UID 77 version 3
  * gives 77.3.exam and 77.3.patient, and existing versioned files are kept; without it both files
  * are rewritten each time. A null basePath does nothing, and any failure is passed to
  * context.handleException.
  */
 public void exportExam(NoahContext context, String basePath, boolean exportVersion, float progress, ProgressReporter progressReporter) throws NoahException {
  if (basePath == null)
   return;
  if (!basePath.endsWith("/"))
   basePath += "/";
  try {
   ObjectSerializer serializer = context.getNode().getLocalObjectSerializer();
   String suffix = exportVersion ? "." + getVersion() : "";
   String filePath = basePath + getUID() + suffix;

   File f = new File(filePath + ".exam");
   if (!exportVersion || !f.exists())
    serializer.save(this, f, false, 8192);

   File f2 = new File(filePath + ".patient");
   if (!exportVersion || !f2.exists())
    serializer.save(patientRef.get(context), f2, false, 8192);
  } catch (Exception ex) {
   context.handleException(ex);
  }
 }

 /**
  * Builds exportDir/year/month/day/UID/ from the exam date, with months counted from 1 and no zero
  * padding, so the 5th of March yields a path ending in /3/5/ followed by the UID.
  */
 public String getExportPath(NoahContext context, String exportDir) throws NoahException {
  Calendar cal = Calendar.getInstance();
  cal.setTime(getDate(context));
  int year = cal.get(Calendar.YEAR);
  int month = cal.get(Calendar.MONTH) + 1;
  int day = cal.get(Calendar.DAY_OF_MONTH);
  return exportDir + "/"
    + year + "/"
    + month + "/"
    + day + "/"
    + getUID() + "/";
 }

 /**
  * The clone gets no diagnosis references, so removing it never deletes the source's diagnosis
  * records, and getDiagnosisVoiceRec and getDiagnosisText create fresh ones on demand.
  */
 protected void onClone(AbstractEntity clone) {
  super.onClone(clone);
  ((PtsExamination) clone).diagnosisVoiceRecRef = null;
  ((PtsExamination) clone).diagnosisTextRef = null;
 }

 /**
  * Builds one labelled line each for exam ID, patient ID, patient name, date and time in
  * dd/MM/yyyy HH:mm:ss, categorization and state name, with labels taken from the dictionary. The
  * patient is fetched by UID from the reference's collection.
  */
 public String getAuditSummary(NoahContext context) throws NoahException {
  StringBuffer summary = new StringBuffer();
  SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  summary.append(dict.getString("Collection.pts.patients.Examinations.examID"));
  summary.append(": ").append(getExamID()).append('\n');
  PtsPatient p = (PtsPatient) patientRef.getCollection(context).getEntity(context, patientRef.getEntityUID(), false);
  summary.append(dict.getString("Collection.pts.patients.Examinations.patient.patientID"));
  summary.append(": ").append(p.getPatientID()).append('\n');
  summary.append(dict.getString("Collection.pts.patients.Examinations.patient.fullName"));
  summary.append(": ").append(p.getFullName()).append('\n');
  summary.append(dict.getString("Collection.pts.patients.Examinations.date")).append(": ");
  Date dt = DateTools.combineDateTime(getDate(context), getTime(context));
  if (dt != null) summary.append(dateTimeFormat.format(dt));
  summary.append('\n');
  String categorization = getCategorization();
  summary.append(dict.getString("Collection.pts.patients.Examinations.categorization")).append(": ").append(
    categorization != null ? categorization : "").append('\n');
  summary.append(dict.getString("Collection.pts.patients.Examinations.state.name")).append(": ");
  PtsExamState state = getState(context);
  if (state != null) summary.append(state.getName(context));
  summary.append('\n');
  return summary.toString();
 }

 public String getStudyDescription() {
  return this.studyDescription;
 }

 public void setStudyDescription(String aStr) {
  this.studyDescription = aStr;
 }

 /**
  * Returns the category description followed by the given string, or an empty string when there is
  * no description.
  */
 protected String getCategoryDescriptionWithPrefix(NoahContext context, PtsExamCategory category, String prefix) throws NoahException {
  String catDescription = category.getDescription();
  return (catDescription == null || catDescription.equals("")) ? "" : catDescription + prefix;
 }

 /**
  * Returns the category name followed by the given string, or an empty string when there is no
  * name.
  */
 protected String getCategoryNameWithPrefix(NoahContext context, PtsExamCategory category, String prefix) throws NoahException {
  String catName = category.getName();
  return (catName == null || catName.equals("")) ? "" : catName + prefix;
 }

 /**
  * For each of the six slots it builds the text category plus subcategory, once from descriptions
  * and once from names; a slot with no text gives null. The description texts are joined with " -
  * " into studyDescription and the names with " / " into categorization. Example: category name CT
  * with subcategory name Head gives CT Head for that slot.
  */
 protected void updateStudyDescription(NoahContext context) throws NoahException {
  Vector v2_extended = new Vector();
  Vector v1_extended = new Vector();

  String prefixDesc0 = "";
  String prefixName0 = "";
  if (getCategory(context) != null) {
   prefixDesc0 = getCategoryDescriptionWithPrefix(context, getCategory(context), " ");
   prefixName0 = getCategoryNameWithPrefix(context, getCategory(context), " ");
  }
  // A null subcategory description adds nothing, while the subcategory name is appended as it is.
  if (getSubCategory(context) != null) {
   if (getSubCategory(context).getDescription() != null) {
    prefixDesc0 += getSubCategory(context).getDescription();
   }
   prefixName0 += getSubCategory(context).getName();
  }
  v2_extended.add(prefixDesc0.equals("") ? null : prefixDesc0);
  v1_extended.add(prefixName0.equals("") ? null : prefixName0);

  String prefixName1 = "";
  String prefixDesc1 = "";
  if (getCategory1(context) != null) {
   prefixDesc1 = getCategoryDescriptionWithPrefix(context, getCategory1(context), " ");
   prefixName1 = getCategoryNameWithPrefix(context, getCategory1(context), " ");
  }
  if (getSubCategory1(context) != null) {
   if (getSubCategory1(context).getDescription() != null) {
    prefixDesc1 += getSubCategory1(context).getDescription();
   }
   prefixName1 += getSubCategory1(context).getName();
  }
  v2_extended.add(prefixDesc1.equals("") ? null : prefixDesc1);
  v1_extended.add(prefixName1.equals("") ? null : prefixName1);

  String prefixName2 = "";
  String prefixDesc2 = "";
  if (getCategory2(context) != null) {
   prefixDesc2 = getCategoryDescriptionWithPrefix(context, getCategory2(context), " ");
   prefixName2 = getCategoryNameWithPrefix(context, getCategory2(context), " ");
  }
  if (getSubCategory2(context) != null) {
   if (getSubCategory2(context).getDescription() != null) {
    prefixDesc2 += getSubCategory2(context).getDescription();
   }
   prefixName2 += getSubCategory2(context).getName();
  }
  v2_extended.add(prefixDesc2.equals("") ? null : prefixDesc2);
  v1_extended.add(prefixName2.equals("") ? null : prefixName2);

  String prefixName3 = "";
  String prefixDesc3 = "";
  if (getCategory3(context) != null) {
   prefixDesc3 = getCategoryDescriptionWithPrefix(context, getCategory3(context), " ");
   prefixName3 = getCategoryNameWithPrefix(context, getCategory3(context), " ");
  }
  if (getSubCategory3(context) != null) {
   if (getSubCategory3(context).getDescription() != null) {
    prefixDesc3 += getSubCategory3(context).getDescription();
   }
   prefixName3 += getSubCategory3(context).getName();
  }
  v2_extended.add(prefixDesc3.equals("") ? null : prefixDesc3);
  v1_extended.add(prefixName3.equals("") ? null : prefixName3);

  String prefixName4 = "";
  String prefixDesc4 = "";
  if (getCategory4(context) != null) {
   prefixDesc4 = getCategoryDescriptionWithPrefix(context, getCategory4(context), " ");
   prefixName4 = getCategoryNameWithPrefix(context, getCategory4(context), " ");
  }
  if (getSubCategory4(context) != null) {
   if (getSubCategory4(context).getDescription() != null) {
    prefixDesc4 += getSubCategory4(context).getDescription();
   }
   prefixName4 += getSubCategory4(context).getName();
  }
  v2_extended.add(prefixDesc4.equals("") ? null : prefixDesc4);
  v1_extended.add(prefixName4.equals("") ? null : prefixName4);

  String prefixName5 = "";
  String prefixDesc5 = "";
  if (getCategory5(context) != null) {
   prefixDesc5 = getCategoryDescriptionWithPrefix(context, getCategory5(context), " ");
   prefixName5 = getCategoryNameWithPrefix(context, getCategory5(context), " ");
  }
  if (getSubCategory5(context) != null) {
   if (getSubCategory5(context).getDescription() != null) {
    prefixDesc5 += getSubCategory5(context).getDescription();
   }
   prefixName5 += getSubCategory5(context).getName();
  }
  v2_extended.add(prefixDesc5.equals("") ? null : prefixDesc5);
  v1_extended.add(prefixName5.equals("") ? null : prefixName5);

  String[] _remotePath = new String[v2_extended.size()];
  setStudyDescription(StringTools.mergeStrings((String[]) v2_extended.toArray(new String[v2_extended.size()]), " - ", " - "));
  String[] _localPath = new String[v1_extended.size()];
  setCategorization(StringTools.mergeStrings((String[]) v1_extended.toArray(new String[v1_extended.size()]), " / ", " / "));
 }

 /**
  * Sums the prices of all subcategories that have one; hasPrice stays true only when none
  * contributes, and the exam price then becomes null. Example: prices 40 and 25 give 65 in the
  * exam currency. setExamPrice then recomputes the patient price.
  */
 protected void updateExamPrice(NoahContext context) throws NoahException {
  double price = 0;
  boolean hasPrice = true;
  if (getSubCategory(context) != null && getSubCategory(context).getPrice() != null) {
   price += getSubCategory(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (getSubCategory1(context) != null && getSubCategory1(context).getPrice() != null) {
   price += getSubCategory1(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (getSubCategory2(context) != null && getSubCategory2(context).getPrice() != null) {
   price += getSubCategory2(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (getSubCategory3(context) != null && getSubCategory3(context).getPrice() != null) {
   price += getSubCategory3(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (getSubCategory4(context) != null && getSubCategory4(context).getPrice() != null) {
   price += getSubCategory4(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (getSubCategory5(context) != null && getSubCategory5(context).getPrice() != null) {
   price += getSubCategory5(context).getPrice().getValue().doubleValue();
   hasPrice = false;
  }
  if (hasPrice) {
   setExamPrice(context, null);
  } else {
   setExamPrice(context, new SimpleMeasuredValue(context, price, getExamPriceUnit(context)));
  }
 }

 /**
  * Sums subcategory durations in minutes, e.g. 15 and 20 give 35; a total of 0 falls back to
  * DEFAULT_EXAM_DURATION.
  */
 protected void updateExamDuration(NoahContext context) throws NoahException {
  int duration = 0;
  if (getSubCategory(context) != null) {
   duration += getSubCategory(context).getDuration();
  }
  if (getSubCategory1(context) != null) {
   duration += getSubCategory1(context).getDuration();
  }
  if (getSubCategory2(context) != null) {
   duration += getSubCategory2(context).getDuration();
  }
  if (getSubCategory3(context) != null) {
   duration += getSubCategory3(context).getDuration();
  }
  if (getSubCategory4(context) != null) {
   duration += getSubCategory4(context).getDuration();
  }
  if (getSubCategory5(context) != null) {
   duration += getSubCategory5(context).getDuration();
  }
  if (duration == 0) {
   setDuration(context, PtsExamination.DEFAULT_EXAM_DURATION);
  } else {
   setDuration(context, duration);
  }
 }

 public String getExternalStorageLocation() {
  return externalStorageLocation;
 }

 public void setExternalStorageLocation(String value) {
  this.externalStorageLocation = value;
 }

 public String getStudyInstanceUID() {
  return studyInstanceUID;
 }

 public void setStudyInstanceUID(String studyInstanceUID) {
  this.studyInstanceUID = studyInstanceUID;
 }

 /**
  * Filled by setModality from the modality type code; the setter here writes it without checking
  * the modality.
  */
 public String getExamModalityType() {
  return examModalityType;
 }

 public void setExamModalityType(String examModalityType) {
  this.examModalityType = examModalityType;
 }

 public void setProject(NoahContext context, PtsProject value) throws NoahException {
  projectRef.set(context, value);
 }

 public PtsProject getProject(NoahContext context) throws NoahException {
  return projectRef.get(context);
 }

 /**
  * Layout: exam ID, patient full name, date in dd/MM/yyyy, time in HH:mm, modality name or empty,
  * then category name; a patient, date and time must be set.
  */
 public String getLongDescription(NoahContext context) throws NoahException {
  StringBuffer longDescription = new StringBuffer(80);
  longDescription.append(getExamID()).append(": ");
  longDescription.append(getPatient(context).getFullName()).append(", ");
  longDescription.append(new SimpleDateFormat("dd/MM/yyyy").format(getDate(context))).append(" ");
  longDescription.append(new SimpleDateFormat("HH:mm").format(getTime(context))).append(", ");
  longDescription.append(getModality(context) != null ? getModality(context).getName() : "").append(", ");
  longDescription.append(getCategoryDescription(context));
  return longDescription.toString();
 }

 public String getInstitutionName() {
  return institutionName;
 }

 public void setInstitutionName(String institutionName) {
  this.institutionName = institutionName;
 }

 public String getInstitutionDeptName() {
  return institutionDeptName;
 }

 public void setInstitutionDeptName(String institutionDeptName) {
  this.institutionDeptName = institutionDeptName;
 }

 public String getPerformedLocation() {
  return performedLocation;
 }

 public void setPerformedLocation(String performedLocation) {
  this.performedLocation = performedLocation;
 }

 public String getStationName() {
  return stationName;
 }

 public void setStationName(String stationName) {
  this.stationName = stationName;
 }

 public PtsServerName getTransferedFrom(NoahContext context) throws NoahException {
  return transferedFromRef != null ? transferedFromRef.get(context) : null;
 }

 public void setTransferedFrom(NoahContext context, PtsServerName value) throws NoahException {
  if (transferedFromRef == null) {
   this.transferedFromRef = new EntityRef<PtsServerName>(context, value);
  } else {
   this.transferedFromRef.set(context, value);
  }
 }

 public double getPatientHeight() {
  return patientHeight;
 }

 public void setPatientHeight(double patientHeight) {
  this.patientHeight = patientHeight;
 }

 public double getPatientWeight() {
  return patientWeight;
 }

 public void setPatientWeight(double patientWeight) {
  this.patientWeight = patientWeight;
 }

 public void setCategoryPerformed(NoahContext context, boolean value) throws NoahException {
  this.categoryPerformed = value;
 }

 public boolean getCategoryPerformed(NoahContext context) throws NoahException {
  return this.categoryPerformed;
 }

 public void setCategory1Performed(NoahContext context, boolean value) throws NoahException {
  this.category1Performed = value;
 }

 public boolean getCategory1Performed(NoahContext context) throws NoahException {
  return this.category1Performed;
 }

 public void setCategory2Performed(NoahContext context, boolean value) throws NoahException {
  this.category2Performed = value;
 }

 public boolean getCategory2Performed(NoahContext context) throws NoahException {
  return this.category2Performed;
 }

 public void setCategory3Performed(NoahContext context, boolean value) throws NoahException {
  this.category3Performed = value;
 }

 public boolean getCategory3Performed(NoahContext context) throws NoahException {
  return this.category3Performed;
 }

 public void setCategory4Performed(NoahContext context, boolean value) throws NoahException {
  this.category4Performed = value;
 }

 public boolean getCategory4Performed(NoahContext context) throws NoahException {
  return this.category4Performed;
 }

 public void setCategory5Performed(NoahContext context, boolean value) throws NoahException {
  this.category5Performed = value;
 }

 public boolean getCategory5Performed(NoahContext context) throws NoahException {
  return this.category5Performed;
 }

 /**
  * With withCategoryName each filled slot gives category : subcategory, and slot 0 may lack a
  * subcategory, which then shows as empty. Without it only subcategory names are listed, slot 0
  * only when both are set. Slots 1 to 5 assume a subcategory exists whenever the category does, as
  * validate requires.
  */
 public Object[] getSubcategoriesArray(NoahContext context, boolean withCategoryName) throws NoahException {
  final Vector<String> v = new Vector();
  if (withCategoryName) {
   if (getCategory(context) != null) {
    v.add(getCategory(context).getName() + " : " + (getSubCategory(context) != null ? getSubCategory(context).getName() : ""));
   }
   if (getCategory1(context) != null) {
    v.add(getCategory1(context).getName() + " : " + getSubCategory1(context).getName());
   }
   if (getCategory2(context) != null) {
    v.add(getCategory2(context).getName() + " : " + getSubCategory2(context).getName());
   }
   if (getCategory3(context) != null) {
    v.add(getCategory3(context).getName() + " : " + getSubCategory3(context).getName());
   }
   if (getCategory4(context) != null) {
    v.add(getCategory4(context).getName() + " : " + getSubCategory4(context).getName());
   }
   if (getCategory5(context) != null) {
    v.add(getCategory5(context).getName() + " : " + getSubCategory5(context).getName());
   }
  } else {
   if (getCategory(context) != null && getSubCategory(context) != null) {
    v.add(getSubCategory(context).getName());
   }
   if (getCategory1(context) != null) {
    v.add(getSubCategory1(context).getName());
   }
   if (getCategory2(context) != null) {
    v.add(getSubCategory2(context).getName());
   }
   if (getCategory3(context) != null) {
    v.add(getSubCategory3(context).getName());
   }
   if (getCategory4(context) != null) {
    v.add(getSubCategory4(context).getName());
   }
   if (getCategory5(context) != null) {
    v.add(getSubCategory5(context).getName());
   }
  }
  Object[] o = new Object[v.size()];

  for (int i = 0; i < v.size(); i++) {
   o[i] = v.get(i);
  }
  return o;
 }

 public String getCategorization() {
  return categorization;
 }

 public void setCategorization(String aStr) {
  this.categorization = aStr;
 }

 public double getDap() {
  return dap;
 }

 public void setDap(double dap) {
  this.dap = dap;
 }

 public int getExposureTime() {
  return exposureTime;
 }

 public void setExposureTime(int aInteger) {
  this.exposureTime = aInteger;
 }

 /**
  * Each insert or update lets the linked examination order recompute its state from its exams.
  */
 @Override
 public void onAfterInsert(NoahContext context) throws NoahException {
  PtsExaminationOrder ptsExaminationOrder = getExaminationOrder(context);
  if (ptsExaminationOrder != null) {
   ptsExaminationOrder.updateState(context);
  }
 }

 public void onAfterUpdate(NoahContext context) throws NoahException {
  PtsExaminationOrder ptsExaminationOrder = getExaminationOrder(context);
  if (ptsExaminationOrder != null) {
   ptsExaminationOrder.updateState(context);
  }
 }
}
