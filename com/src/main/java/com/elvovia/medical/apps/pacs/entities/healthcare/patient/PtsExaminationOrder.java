/*
 * Models an examination order that ties a patient, a referring doctor, a clinic and a health
 * organization to a code, order dates, a priority and a status. The constructor sets the defaults:
 * NORMAL priority, ORDERED status, and today's date and time. Lookups of examinations, clinics and
 * doctors are built on first use as filtered views over collections of the shared PTS entity base,
 * then cached in transient fields. After each insert or update the referring doctor is linked to
 * the clinic. updateState rebuilds the categorization text and the status from the order's
 * examinations and stores the order again only when either changed.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinicDoctorRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsHealthOrganization;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Date;

public class PtsExaminationOrder extends AbstractEntity {

	private static final long serialVersionUID = -3185521993232237722L;

	/**
	 * Filled in by onGeneratedUID only while still null, so a code set before the UID is generated
	 * is kept.
	 */
	String code;
	String name;
	/**
	 * Built by updateState from the categorization values of the order's examinations;
	 * canSetCategorization reports it as not settable.
	 */
	String categorization;
	String previousFindings;
	/**
	 * orderedDate keeps only the date part and orderedTime only the time of day, because each
	 * setter strips the other part; getOrderedDateTime joins them again.
	 */
	Date orderedDate;
	Date orderedTime;
	Date deadlineDate;
	/**
	 * priorityRef and statusRef are filled by the constructor, while patientMobilityRef is created
	 * on its first set. Their getters return null while the reference object itself is null.
	 */
	EntityRef<PtsExamOrderPriority> priorityRef;
	EntityRef<PtsExamOrderStatus>	statusRef;
	EntityRef<PtsDoctor>			referringDoctorRef;
	/**
	 * patientRef, healthOrganizationRef and clinicRef are created eagerly, so their setters call
	 * set directly without a null check.
	 */
	EntityRef<PtsPatient>			patientRef = new EntityRef<PtsPatient>();
	EntityRef<PtsPatientMobility>	patientMobilityRef;
	EntityRef<PtsHealthOrganization>	healthOrganizationRef = new EntityRef<PtsHealthOrganization>();
	EntityRef<PtsClinic>			clinicRef = new EntityRef<PtsClinic>();
	String							responsiblePerson;

	/**
	 * These cached views are transient, so they are not serialized. After deserialization they are
	 * null and each getter rebuilds its view on the next call.
	 */
	transient EntityCollection examinations;
	transient EntityCollection availExaminations;
	transient EntityCollection availClinics;
	transient EntityCollection availDoctors;

	//-----------------------------------------------------------------------------------
	public PtsExaminationOrder(NoahContext context, EntityCollection collection) throws NoahException {
		super(context,collection);
		// Created here rather than at the declaration, before the setters below run;
		// setReferringDoctor relies on it being non-null.
		referringDoctorRef = new EntityRef<PtsDoctor>();
		// Priority and status go through their setters so that the lazily created references exist
		// before anything reads them.
		setPriority(context,PtsExamOrderPriority.getPriority(context,PtsExamOrderPriority.NORMAL));
		setStatus(context,PtsExamOrderStatus.getStatus(context,PtsExamOrderStatus.ORDERED));
		// Date and time come from two separate Date objects created a moment apart; the setters
		// strip each one to its date or time part.
		setOrderedDate(context,new Date());
		setOrderedTime(context,new Date());
	}
	//-----------------------------------------------------------------------------------
	public EntityCollection getExaminations(NoahContext context) throws NoahException {
		// Built once per instance and never refreshed. The view contains the examinations whose
		// examinationOrder field equals this order.
		if( examinations == null ) {
			EntityBase base = EntitiesSetup.getPtsBase(context);
			EntityCollection ptsExams = base.getEntityCollection(context, "pts.patients.Examinations");
			EntityFindConstraints constr =ptsExams.createConstraints(context);

			//create the find expression
			constr.setExpression(constr.eq(context, "examinationOrder", this));

			//Create the view
			examinations = createView(context,"pts.patient.Examinations", ptsExams, constr);
		}
		return examinations;
	}
	//-----------------------------------------------------------------------------------
	public String getCode() {
		return code;
	}
	//-----------------------------------------------------------------------------------
	public void setCode(String _code) {
		this.code = _code;
	}
	//-----------------------------------------------------------------------------------
	public String getName() {
		return name;
	}
	//-----------------------------------------------------------------------------------
	public void setName(String _name) {
		this.name = _name;
	}

	//-----------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.elvovia.noah.entities.AbstractEntity#onBeforeRemove(com.elvovia.noah.common.NoahContext)
	 */
	@Override
	public void onBeforeRemove(NoahContext context) throws NoahException {
		// Removal is refused through the PTS0022 exception code while at least one examination
		// still refers to this order.
		if( getExaminations(context).getSize(context) > 0 )
			context.handleException("PTS0022");
	}
	//-----------------------------------------------------------------------------------
	/* (non-Javadoc)
	 *
	 * @see com.elvovia.noah.entities.AbstractEntity#onGeneratedUID(com.elvovia.noah.common.NoahContext)
	 */
	@Override
	public void onGeneratedUID(NoahContext context) throws NoahException {
		// The code is the configured exam ID prefix followed by the UID; for example, prefix P and
		// UID 42 give P42.
		if(code == null ) {
			String examIDPrefix = PTSInitializer.getStartUpConfiguration(context).getExamIDPrefix();
			setCode(examIDPrefix + getUID());
		}
	}
	//-----------------------------------------------------------------------------------
	public String getPreviousFindings() {
		return this.previousFindings;
	}
	//-----------------------------------------------------------------------------------
	public void setPreviousFindings(String awPreviousFindings) {
		this.previousFindings = awPreviousFindings;
	}
	//-----------------------------------------------------------------------------------
	public Date getOrderedDate(NoahContext context) throws NoahException {
		return orderedDate;
	}
	//-----------------------------------------------------------------------------------
	public void setOrderedDate(NoahContext context, Date date) throws NoahException {
		// Stores only the day, so a deadline compares by date alone.
		this.orderedDate = DateTools.stripTime(date);
	}
	//-----------------------------------------------------------------------------------
	public Date getDeadlineDate(NoahContext context) throws NoahException {
		return deadlineDate;
	}
	//-----------------------------------------------------------------------------------
	public void setDeadlineDate(NoahContext context, Date date) throws NoahException {
		this.deadlineDate = DateTools.stripTime(date);
	}
	//-----------------------------------------------------------------------------------
	public boolean canSetOrderedDate(NoahContext context) throws NoahException {
		// The ordered date is fixed by the constructor and reported as not editable.
		return false;
	}
	//-----------------------------------------------------------------------------------
	public Date getOrderedTime(NoahContext context) throws NoahException {
		return orderedTime;
	}
	//-----------------------------------------------------------------------------------
	public void setOrderedTime(NoahContext context, Date date) throws NoahException {
		// stripDate keeps only the time of day; the date part lives in orderedDate.
		this.orderedTime = DateTools.stripDate(date);
	}
	//-----------------------------------------------------------------------------------
	public boolean canSetOrderedTime(NoahContext context) throws NoahException {
		// The ordered time, like the date, is reported as not editable.
		return false;
	}
	//-----------------------------------------------------------------------------------
	public Date getOrderedDateTime(NoahContext context, Date date) throws NoahException {
		// Merges the stored date-only and time-only values into one timestamp.
		return DateTools.combineDateTime(orderedDate, orderedTime);
	}
	//-----------------------------------------------------------------------------------
	public PtsPatient getPatient(NoahContext context) throws NoahException { return patientRef.get(context); }
	//-----------------------------------------------------------------------------------
	public void setPatient(NoahContext context, PtsPatient patient) throws NoahException {
		patientRef.set(context, patient);
	}
	//-----------------------------------------------------------------------------------
	public PtsHealthOrganization getHealthOrganization(NoahContext context) throws NoahException {
		// The null check returns null instead of failing if the reference object is missing.
		return healthOrganizationRef==null?null:healthOrganizationRef.get(context);
	}
	//-----------------------------------------------------------------------------------
	public void setHealthOrganization(NoahContext context, PtsHealthOrganization healthOrganization) throws NoahException  {
		healthOrganizationRef.set(context, healthOrganization);
	}
	//-----------------------------------------------------------------------------------
	public PtsDoctor getReferringDoctor(NoahContext context) throws NoahException  {
		return referringDoctorRef==null?null:referringDoctorRef.get(context);
	}
	//-----------------------------------------------------------------------------------
	public void setReferringDoctor(NoahContext context,PtsDoctor refDoctor) throws NoahException  {
		// This relies on the constructor having created referringDoctorRef.
		referringDoctorRef.set(context, refDoctor);
	}
	//-----------------------------------------------------------------------------------
	public PtsExamOrderPriority getPriority(NoahContext context) throws NoahException  {
		return priorityRef==null?null:priorityRef.get(context);
	}
	
	
	
	//-----------------------------------------------------------------------------------
	public void setPriority(NoahContext context,PtsExamOrderPriority priority) throws NoahException  {
		// The reference is created on first use, so setting a priority works even when no
		// reference exists yet.
		if ( priorityRef == null)
			priorityRef = new EntityRef<PtsExamOrderPriority>();
		priorityRef.set(context, priority);
	}
	//-----------------------------------------------------------------------------------
	public PtsExamOrderStatus getStatus(NoahContext context) throws NoahException  {
		return statusRef==null?null:statusRef.get(context);
	}
	//-----------------------------------------------------------------------------------
	public void setStatus(NoahContext context,PtsExamOrderStatus status)  throws NoahException {
		// Created on demand in the same way as priorityRef.
		if(statusRef == null ){
			statusRef = new EntityRef<PtsExamOrderStatus>();
		}
		statusRef.set(context,status);
	}
	//-----------------------------------------------------------------------------------
	public PtsPatientMobility getPatientMobility(NoahContext context)  throws NoahException {
		return patientMobilityRef==null?null:patientMobilityRef.get(context);}
		//-----------------------------------------------------------------------------------
		public void setPatientMobility(NoahContext context,PtsPatientMobility mobility)  throws NoahException {
			// The mobility reference stays null until a mobility is first set, and
			// getPatientMobility returns null until then.
			if( patientMobilityRef == null)
				patientMobilityRef = new EntityRef<PtsPatientMobility>();
			patientMobilityRef.set(context, mobility);
		}
		//-----------------------------------------------------------------------------------
		public PtsClinic getClinic(NoahContext context)  throws NoahException {
			return clinicRef==null?null:clinicRef.get(context);}
			//-----------------------------------------------------------------------------------
			public void setClinic(NoahContext context,PtsClinic clinic)  throws NoahException {
				// Clearing availDoctors makes getAvailableDoctors rebuild its view for the new
				// clinic. availClinics is left as it is.
				clinicRef.set(context, clinic);
				availDoctors = null;
			}
			//-----------------------------------------------------------------------------------
			public EntityCollection getAvailableClinics(NoahContext context)  throws NoahException {
				// The cached view keeps the health organization filter that was in place on its
				// first call.
				if( availClinics != null ) return availClinics;

				EntityBase base = EntitiesSetup.getPtsBase(context);
				EntityCollection ptsClinics = base.getEntityCollection(context, "pts.personnel.Clinics");
				EntityFindConstraints constr = ptsClinics.createConstraints(context);

				//create the find expression
				constr.setExpression(constr.eq(context, "healthOrganization", getHealthOrganization(context)));

				//Create the view
				availClinics = createView(context, "pts.personnel.Clinics", ptsClinics, constr);
				return availClinics;
			}
			//-----------------------------------------------------------------------------------
			public EntityCollection getAvailableDoctors(NoahContext context) throws NoahException {
				// The view is cached on first call and rebuilt after the clinic is set again.
				if( availDoctors != null) return availDoctors;

				EntityBase base = EntitiesSetup.getPtsBase(context);
				EntityCollection ptsClinicDoctors = base.getEntityCollection(context, "pts.personnel.ClinicDoctorRel");
				EntityFindConstraints constr = ptsClinicDoctors.createConstraints(context);

				//create the find expression
				constr.setExpression(constr.eq(context, "clinic", getClinic(context)));

				// Finds the clinic-doctor link records for the clinic so their doctors' UIDs can
				// be collected.
				EntityFindSet entityFindSet = ptsClinicDoctors.findEntities( context, constr, 20);
				Object[] uids = new Object[entityFindSet.getSize()];
				// Find sets are indexed from 1, so the entry at position i is stored at uids[i-1].
				for(int i = 1; i<=entityFindSet.getSize();i++){
					uids[i-1]= ((PtsClinicDoctorRel) entityFindSet.getEntityAt(context,i)).getDoctor(context).getUID();
				}
				EntityCollection ptsDoctors = base.getEntityCollection(context, "pts.personnel.Doctors");
				EntityFindConstraints doctConstr = ptsDoctors.createConstraints(context);
				// When the clinic has no linked doctors, the filter compares UID with null instead
				// of building an IN over an empty array.
				if( uids.length == 0){
					doctConstr.setExpression(doctConstr.eq(context,"UID", null));
				}else {
					// Restricts the doctors collection to the UIDs gathered from the link records.
					doctConstr.setExpression(doctConstr.in(context,"UID", uids));
				}
				//Create the view
				availDoctors = createView(context, "pts.personnel.Doctors", ptsDoctors,doctConstr);
				return availDoctors;
			}
			//-----------------------------------------------------------------------------------
			public EntityCollection getAvailableExaminations(NoahContext context)  throws NoahException {
				// Applies the same filter as getExaminations but keeps its own separate cache, so
				// the two views are built independently.
				if( availExaminations != null ) return availExaminations;

				EntityBase base = EntitiesSetup.getPtsBase(context);
				EntityCollection ptsExaminations = base.getEntityCollection(context, "pts.patients.Examinations");
				EntityFindConstraints constr = ptsExaminations.createConstraints(context);

				//create the find expression
				constr.setExpression(constr.eq(context, "examinationOrder", this));

				//Create the view
				availExaminations = createView(context, "pts.patient.Examinations", ptsExaminations, constr);
				return availExaminations;
			}
			//-----------------------------------------------------------------------------------
			public String getResponsiblePerson() {
				return this.responsiblePerson;
			}
			//-----------------------------------------------------------------------------------
			public void setResponsiblePerson(String responsiblePerson) {
				this.responsiblePerson = responsiblePerson;
			}

			//-----------------------------------------------------------------------------------
			/**
			 * Performs actions that should be done after an update.<br>
			 * In this method the clinic will be associated with the referring doctor.
			 *
			 */
			@Override
			public void onAfterUpdate(NoahContext context) throws NoahException {
				// Runs after every update, so changing the clinic or the referring doctor adds the
				// missing link.
				associateDoctorWithClinic(context);
			}
			//-----------------------------------------------------------------------------------
			/**
			 * Performs actions that should be done after an insert.<br>
			 * In this method the clinic will be associated with the referring doctor.
			 *
			 */
			@Override
			public void onAfterInsert(NoahContext context) throws NoahException {
				// Runs after an insert, so a new order with a clinic and a referring doctor
				// creates their link.
				associateDoctorWithClinic(context);
			}
			//-----------------------------------------------------------------------------------
			private void associateDoctorWithClinic(NoahContext context) throws NoahException {
				// If either the clinic or the referring doctor is missing, there is nothing to
				// link and the method returns.
				PtsClinic ptsClinic = getClinic(context);
				PtsDoctor ptsDoctor = getReferringDoctor(context);
				if( (ptsClinic == null) || (ptsDoctor == null) )
					return;
				// hasDoctor prevents duplicates: a link record is created only when the doctor is
				// not yet linked to the clinic. The new record takes the clinic as its parent,
				// gets the doctor, and is stored with putEntity.
				if( ptsClinic.hasDoctor(context, ptsDoctor) == false){
					EntityBase base = EntitiesSetup.getPtsBase(context);
					EntityCollection ptsClinicDoctorRelColl = base.getEntityCollection(context, "pts.personnel.ClinicDoctorRel");
					PtsClinicDoctorRel rel = new PtsClinicDoctorRel(context, ptsClinicDoctorRelColl, ptsClinic);
					rel.setDoctor(context, ptsDoctor);
					ptsClinicDoctorRelColl.putEntity(context, rel);
				}
			}
			//-----------------------------------------------------------------------------------
			public void updateState(NoahContext context) throws NoahException {
				// The old status and categorization are captured first so that, at the end, the
				// order is stored only if one of them changed.
				PtsExamOrderStatus oldStatus = getStatus(context);
				String oldCategorizationText = getCategorization();
				EntityBase base =EntitiesSetup.getPtsBase(context);
				EntityCollection ptsExams = base.getEntityCollection(context, "pts.patients.Examinations");
				EntityFindConstraints constr =ptsExams.createConstraints(context);

				//create the find expression
				constr.setExpression(constr.eq(context, "examinationOrder", this));

				// Reads only the state code and categorization of each matching examination
				// instead of loading whole entities.
				ValuesFindSet valuesFindSet = ptsExams.findValues( context, new String[]{"state.code", "categorization"}, constr, 5);

				StringBuilder buff = new StringBuilder();
				int completeExamsCount = 0;
				int ordered = 0;
				int confirmedOrCheckedIn = 0;
				int examinationsCount = valuesFindSet.getSize();
				// The loop runs over positions 1 to size, because the values set is indexed from
				// 1.
				for( int i = 1; i<=examinationsCount;i++) {
					Values values = valuesFindSet.getValuesAt(context, i);
					String examState = (String) values.getValue("state.code");
					String categorizationStr = (String) values.getValue("categorization");
					// Non-null categorizations are joined with " - ". For example, the values A,
					// null and B give "A - B", and if all values are null the result is an empty
					// string.
					if(categorizationStr!=null) {
						if( buff.length()!=0)
							buff.append(" - ");
						buff.append(categorizationStr);
					}

					//count the examinations by their state code
					if(examState != null) {
						// Only state codes 110, 120 and 150 are counted, into ordered,
						// confirmedOrCheckedIn and completeExamsCount; any other code, or a null
						// code, is counted in none of them.
						if( examState.equals("110") )
							ordered++;
						else if( examState.equals("120") )
							confirmedOrCheckedIn++;
						else if( examState.equals("150") )
							completeExamsCount++;
					}
				}
				setCategorization(buff.toString());

				// The order of the checks matters. With zero examinations, 0 equals 0 and
				// SCHEDULED wins. With three exams all in 150 the result is COMPLETED. Two in 110
				// and one in 150 give ORDERED. One in 120 and one in 150 match no count and fall
				// through to SCHEDULED.
				if( examinationsCount == confirmedOrCheckedIn ){
					setStatus(context, PtsExamOrderStatus.getStatus(context,PtsExamOrderStatus.SCHEDULED));
				} else if( examinationsCount == completeExamsCount){
					setStatus(context, PtsExamOrderStatus.getStatus(context,PtsExamOrderStatus.COMPLETED));
				}else if( ordered > 0){
					setStatus(context, PtsExamOrderStatus.getStatus(context,PtsExamOrderStatus.ORDERED));
				}else{
					setStatus(context, PtsExamOrderStatus.getStatus(context,PtsExamOrderStatus.SCHEDULED));
				}
				//update it when needed
				if (oldStatus != null && !oldStatus.equals(getStatus(context)))
					getCollection().putEntity(context, this);
				else if(!buff.toString().equals(oldCategorizationText))
					getCollection().putEntity(context, this);
			}
			//------------------------------------------------------------------------------------------
			public String getCategorization() {
				return categorization;
			}
			//------------------------------------------------------------------------------------------
			public void setCategorization(String categorization) {
				this.categorization = categorization;
			}
			//------------------------------------------------------------------------------------------
			public boolean canSetCategorization(NoahContext context) throws NoahException {
				// The categorization is derived by updateState, so it is reported as not editable.
				return false;
			}
}
