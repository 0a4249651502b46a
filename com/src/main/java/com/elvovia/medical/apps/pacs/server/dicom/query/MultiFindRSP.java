/*
 * Answers a C-FIND query by running one entity search and handing out its rows as a sequence of
 * DICOM responses. The constructor picks the search by query level (patient, study, series or
 * image), turns the request keys into find constraints and keeps the result set with its open
 * context. Each call to next copies one row into a new dataset with Pending status, then one more
 * call sets Success with no dataset, and the call after that returns false. A failure during
 * lookup or while reading a row becomes a ProcessingFailure status carrying the exception message,
 * and cancel switches the sequence to a single cancel response.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.Greeklish;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;

import java.io.IOException;
import java.util.Date;

import org.dcm4che2.data.DateRange;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.Status;

public class MultiFindRSP implements DimseRSP {

	/**
	 * Context opened in the constructor and owned by this object; closeCtx closes it and sets it
	 * to null, so later calls to closeCtx do nothing.
	 */
	NoahContext ctx;
	/**
	 * Index of the next row to send, starting at 1 and running through recordCount; -1 means the
	 * query has ended and -2 that it was cancelled and the cancel response is still to go out.
	 */
	private int currentRecord;
	/**
	 * rsp is the single command object whose status every response updates, keys is the request
	 * identifier, and data is the dataset of the latest response or null.
	 */
	private DicomObject rsp, keys, data;
	/**
	 * Null when the lookup in the constructor failed; recordCount is 0 in that case, so next never
	 * reads from it.
	 */
	ValuesFindSet records;
	int recordCount;

	//-------------------------------------------------------------------------
	public MultiFindRSP(DicomObject keys, DicomObject rsp, DicomServerService service) {
		this.keys = keys;
		// After this the key set always carries a Specific Character Set element, empty when the
		// request gave none.
		if (!keys.contains(Tag.SpecificCharacterSet))
			keys.putNull(Tag.SpecificCharacterSet, VR.CS);
		this.rsp = rsp;
		ctx = service.createContext();
		try {
			// Any exception from the search lands in the catch below, including an unsupported
			// level or a missing series UID at image level, so construction itself does not throw.
			records = findEntities(ctx, keys);
			recordCount = records.getSize();
		} catch (Exception e) {
			closeCtx();
			records = null;
			// With no records, the first next call goes straight to the end branch and, since
			// records is null, keeps this failure status instead of setting Success.
			recordCount = 0;
			// processing failure
			rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
			rsp.putString(Tag.ErrorComment, VR.LO, e.getMessage());
		}
		// Rows are read by index from 1 through recordCount, so a result of 3 rows is sent at
		// indexes 1, 2 and 3.
		currentRecord = 1;
	}

	//-------------------------------------------------------------------------
	protected void closeCtx() {
		// Close errors are logged through the context rather than thrown, and ctx is cleared
		// either way so no path closes it twice.
		if (ctx == null)
			return;
		try {
			ctx.close();
		} catch (Exception e) {
			ctx.logException(e);
		}
		ctx = null;
	}

	//-------------------------------------------------------------------------
	protected void setPatientData(Values record, DicomObject data) throws NoahException {
		// The name is built from the Latin fields as family and given parts, and the patient ID
		// prefers the secondary ID, falling back to the primary one when it is null.
		PersonName pn = new PersonName();
		pn.set(PersonName.FAMILY, (String) record.getValue("lastNameLatin"));
		pn.set(PersonName.GIVEN, (String) record.getValue("firstNameLatin"));
		data.putString(Tag.PatientName, VR.PN, pn.toString());

		String sid = (String) record.getValue("secondaryPatientID");
		if (sid == null)
			sid = (String) record.getValue("patientID");
		data.putString(Tag.PatientID, VR.LO, sid);

		data.putDate(Tag.PatientBirthDate, VR.DA, (Date) record.getValue("birthDate"));

		// Any sex name other than the male one is sent as F; a null name leaves Patient Sex out.
		String sex = (String) record.getValue("sex.name");
		if (sex != null)
			data.putString(Tag.PatientSex, VR.CS, sex.equals(PtsSex.getMale(ctx).getName()) ? "M" : "F");

		// The related counts are sent as empty elements, not computed.
		data.putNull(Tag.NumberOfPatientRelatedStudies, VR.IS);
		data.putNull(Tag.NumberOfPatientRelatedSeries, VR.IS);
		data.putNull(Tag.NumberOfPatientRelatedInstances, VR.IS);
	}

	//-------------------------------------------------------------------------
	protected void setStudyData(Values record, DicomObject data) throws NoahException {
		// Date and time come from separate fields; stripTime and stripDate keep only the part each
		// DICOM element holds.
		data.putDate(Tag.StudyDate, VR.DA, DateTools.stripTime((Date) record.getValue("date")));
		data.putDate(Tag.StudyTime, VR.TM, DateTools.stripDate((Date) record.getValue("time")));
		// The numeric UID is sent as the accession number, so UID 1234 goes out as "1234", the
		// form findStudies parses back into a long. A null UID or series count throws here, and
		// next reports that as a processing failure.
		data.putString(Tag.AccessionNumber, VR.SH, ((Long) record.getValue("UID")).toString());
		String s = (String) record.getValue("secondaryExamID");
		if (s == null)
			s = (String) record.getValue("examID");
		data.putString(Tag.StudyID, VR.SH, s);
		data.putString(Tag.StudyInstanceUID, VR.UI, (String) record.getValue("studyInstanceUID"));
		// Only the study description passes through Greeklish.toGreeklish; the other text fields
		// are sent as stored.
		data.putString(Tag.StudyDescription, VR.LO, Greeklish.toGreeklish((String) record.getValue("studyDescription")));
		data.putString(Tag.InstitutionName, VR.LO, (String) record.getValue("institutionName"));
		data.putString(Tag.InstitutionalDepartmentName, VR.LO, (String) record.getValue("institutionDeptName"));
		data.putString(Tag.PerformedLocation, VR.SH, (String) record.getValue("performedLocation"));

		// Rows at this level are examinations, so patient fields are read through the patient.
		// paths and follow the same name, ID and sex rules as setPatientData.
		PersonName pn = new PersonName();
		pn.set(PersonName.FAMILY, (String) record.getValue("patient.lastNameLatin"));
		pn.set(PersonName.GIVEN, (String) record.getValue("patient.firstNameLatin"));
		data.putString(Tag.PatientName, VR.PN, pn.toString());

		s = (String) record.getValue("patient.secondaryPatientID");
		if (s == null)
			s = (String) record.getValue("patient.patientID");
		data.putString(Tag.PatientID, VR.LO, s);

		data.putDate(Tag.PatientBirthDate, VR.DA, (Date) record.getValue("patient.birthDate"));

		String sex = (String) record.getValue("patient.sex.name");
		if (sex != null)
			data.putString(Tag.PatientSex, VR.CS, sex.equals(PtsSex.getMale(ctx).getName()) ? "M" : "F");

		data.putString(Tag.Modality, VR.CS, (String) record.getValue("examModalityType"));
		data.putInt(Tag.NumberOfStudyRelatedSeries, VR.IS, ((Integer) record.getValue("imageSeriesCount")).intValue());
	}

	//-------------------------------------------------------------------------
	protected void setSeriesData(Values record, DicomObject data) throws NoahException {
		// Unlike the study level, Study ID here is always the primary exam ID, with no fallback to
		// the secondary one.
		data.putString(Tag.StudyID, VR.SH, (String) record.getValue("examination.examID"));
		data.putString(Tag.StudyInstanceUID, VR.UI, (String) record.getValue("examination.studyInstanceUID"));
		data.putString(Tag.Modality, VR.CS, (String) record.getValue("examination.examModalityType"));
		data.putInt(Tag.SeriesNumber, VR.IS, ((Integer) record.getValue("number")).intValue());
		data.putString(Tag.SeriesInstanceUID, VR.UI, (String) record.getValue("seriesInstanceUID"));
		data.putString(Tag.SeriesDescription, VR.LO, (String) record.getValue("description"));
		data.putString(Tag.ProtocolName, VR.LO, (String) record.getValue("protocolName"));
		data.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);		
	}

	//-------------------------------------------------------------------------
	protected void setImageData(Values record, DicomObject data) throws NoahException {
		data.putInt(Tag.InstanceNumber, VR.IS, ((Integer) record.getValue("imageNumber")).intValue());
		// The study UID is sent instead of the image UID, so the whole study is retrieved.
		data.putString(Tag.StudyInstanceUID, VR.UI, (String) record.getValue("examination.studyInstanceUID"));
		data.putString(Tag.SeriesInstanceUID, VR.UI, (String) record.getValue("series.seriesInstanceUID"));
	}

	//-------------------------------------------------------------------------
	public ValuesFindSet findPatients(NoahContext ctx, DicomObject keys) throws NoahException {
		EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");
		EntityFindConstraints fc = patients.createConstraints(ctx);
		// The attribute list names exactly the fields setPatientData reads, so a field added there
		// has to be added here too.
		String[] al = { "lastNameLatin", "firstNameLatin", "patientID", "secondaryPatientID", "birthDate", "sex.name" };

		String pn = keys.getString(Tag.PatientName);
		if (pn != null) {
			PersonName pns = new PersonName(pn);

			// Each name part is matched twice, as given and upper-cased, and either match counts;
			// every key that is present is ANDed into the constraints.
			String lastName = pns.get(PersonName.FAMILY);
			if (lastName != null)
				fc.andExpression(fc.or(fc.like("lastNameLatin", lastName), fc.like("lastNameLatin", lastName.toUpperCase())));
			String firstName = pns.get(PersonName.GIVEN);
			if (firstName != null)
				fc.andExpression(fc.or(fc.like("firstNameLatin", firstName), fc.like("firstNameLatin", firstName.toUpperCase())));
		}

		// The patient ID key may match either the primary or the secondary ID.
		String id = keys.getString(Tag.PatientID);
		if (id != null)
			fc
					.andExpression(fc.or(fc.like("patientID", id), fc.like("secondaryPatientID", id)));

		Date birthDate = keys.getDate(Tag.PatientBirthDate);
		if (birthDate != null)
			fc.andExpression(fc.eq(ctx, "birthDate", DateTools.stripTime(birthDate)));

		// Only M and F narrow the search; any other sex value adds no constraint.
		String sex = keys.getString(Tag.PatientSex);
		if (sex != null) {
			if (sex.equals("M"))
				fc.andExpression(fc.eq(ctx, "sex", PtsSex.getMale(ctx)));
			else if (sex.equals("F"))
				fc.andExpression(fc.eq(ctx, "sex", PtsSex.getFemale(ctx)));
		}

		return patients.findValues(ctx, al, fc, 10);
	}

	//-------------------------------------------------------------------------
	public ValuesFindSet findStudies(NoahContext ctx, DicomObject keys) throws NoahException {
		EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		EntityFindConstraints fc = exams.createConstraints(ctx);
		// Patient fields are reached through the examination's patient reference, and setStudyData
		// reads these names, so the two lists must stay in step.
		String[] al = { "date", "time", "UID", "examID", "secondaryExamID", "studyInstanceUID", "imageSeriesCount",
				"patient.lastNameLatin", "patient.firstNameLatin", "patient.patientID", "patient.secondaryPatientID",
				"patient.birthDate", "patient.sex.name", "examModalityType", "studyDescription", "institutionName",
				"institutionDeptName", "performedLocation", "state.code" };

		DateRange dr = keys.getDateRange(Tag.StudyDate);
		if (dr != null) {
			Date d1 = dr.getStart(), d2 = dr.getEnd();
			// A range open at one end ("-20240102", "20240102-") matches up to or from its date. A
			// single date gives equal start and end and uses an exact match. A range uses
			// between, with the time removed from both ends.
			if (d1 == null)
				fc.andExpression(fc.lte("date", DateTools.stripTime(d2)));
			else if (d2 == null)
				fc.andExpression(fc.gte("date", DateTools.stripTime(d1)));
			else if (d1.equals(d2))
				fc.andExpression(fc.eq(ctx, "date", DateTools.stripTime(d1)));
			else
				fc.andExpression(fc.between("date", DateTools.stripTime(d1), DateTools.stripTime(d2)));
		}

		// Study time must match exactly once its date part is removed.
		Date time = keys.getDate(Tag.StudyTime);
		if (time != null)
			fc.andExpression(fc.eq(ctx, "time", DateTools.stripDate(time)));

		String id = keys.getString(Tag.AccessionNumber);
		if (id != null) {
			// If the key is not a number, lid stays Long.MAX_VALUE and the UID filter compares
			// against that value, except that a lone '*' adds no UID filter. A single trailing '*'
			// is dropped first, so "1234*" matches UID 1234, but "12*4" does not parse.
			long lid = Long.MAX_VALUE;
			try {
				if (id.endsWith("*"))
					id = id.substring(0, id.length() - 1);
				lid = Long.parseLong(id);
			} catch (Exception e) {
			}
			if (id.length() > 0)
				fc.andExpression(fc.eq(ctx, "UID", lid));
		}

		// Study ID may match the primary or the secondary exam ID, the same pair setStudyData
		// chooses between.
		id = keys.getString(Tag.StudyID);
		if (id != null)
			fc
					.andExpression(fc.or(fc.like("examID", id), fc.like("secondaryExamID", id)));

		String sid = keys.getString(Tag.StudyInstanceUID);
		if (sid != null)
			fc.andExpression(fc.eq(ctx, "studyInstanceUID", sid));
		else
			// Studies without a study UID are abnormal and are left out
			fc.andExpression(fc.neq(ctx, "studyInstanceUID", null));

		String sd = keys.getString(Tag.StudyDescription);
		if (sd != null)
			fc.andExpression(fc.or(fc.like("studyDescription", sd), fc.like("studyDescription", sd
					.toUpperCase())));

		String pn = keys.getString(Tag.PatientName);
		if (pn != null) {
			PersonName pns = new PersonName(pn);

			String lastName = pns.get(PersonName.FAMILY);
			if (lastName != null)
				fc
						.andExpression(fc.or(fc.like("patient.lastNameLatin", lastName), fc.like("patient.lastNameLatin",
								lastName.toUpperCase())));
			String firstName = pns.get(PersonName.GIVEN);
			if (firstName != null)
				fc
						.andExpression(fc.or(fc.like("patient.firstNameLatin", firstName), fc.like("patient.firstNameLatin",
								firstName.toUpperCase())));
		}

		id = keys.getString(Tag.PatientID);
		if (id != null)
			fc
					.andExpression(fc.or(fc.like("patient.patientID", id), fc.like("patient.secondaryPatientID", id)));

		Date birthDate = keys.getDate(Tag.PatientBirthDate);
		if (birthDate != null)
			fc.andExpression(fc.eq(ctx, "patient.birthDate", DateTools.stripTime(birthDate)));

		String sex = keys.getString(Tag.PatientSex);
		if (sex != null) {
			if (sex.equals("M"))
				fc.andExpression(fc.eq(ctx, "patient.sex", PtsSex.getMale(ctx)));
			else if (sex.equals("F"))
				fc.andExpression(fc.eq(ctx, "patient.sex", PtsSex.getFemale(ctx)));
		}

		String[] mod = keys.getStrings(Tag.ModalitiesInStudy);
		if (mod != null) {
			// The modality values are copied into an Object array for the in constraint; an empty
			// list adds no filter.
			Object[] vals = new Object[mod.length];
			for (int i = 0; i < vals.length; i++)
				vals[i] = mod[i];
			if (vals.length > 0)
				fc.andExpression(fc.in(ctx, "examModalityType", vals));
		}

		// These two filters apply to every study query whatever the keys: modality XX and the
		// three listed state codes are never returned.
		fc.andExpression(fc.neq(ctx, "examModalityType", "XX"));
		fc.andExpression(fc.nin(ctx, "state.code", new Object[] { "220", "110", "120" }));

		return exams.findValues(ctx, al, fc, 10);
	}
	//-------------------------------------------------------------------------
	public ValuesFindSet findSeries(NoahContext ctx, DicomObject keys) throws NoahException {
		EntityCollection series = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImageSeries");
		EntityFindConstraints fc = series.createConstraints(ctx);
		String[] al = { "examination.examID", "examination.studyInstanceUID", "number", "seriesInstanceUID",
				"description", "protocolName", "examination.examModalityType" };

		// Study ID and study UID are matched exactly here, not with like, and as at study level
		// every series of a modality-XX examination is left out.
		String id = keys.getString(Tag.StudyID);
		if (id != null)
			fc.andExpression(fc.eq(ctx, "examination.examID", id));

		id = keys.getString(Tag.StudyInstanceUID);
		if (id != null)
			fc.andExpression(fc.eq(ctx, "examination.studyInstanceUID", id));

		id = keys.getString(Tag.Modality);
		if (id != null)
			fc.andExpression(fc.eq(ctx, "examination.examModalityType", id));

		fc.andExpression(fc.neq(ctx, "examination.examModalityType", "XX"));

		// A missing series number gives -1 and adds no filter; 0 and above must match exactly.
		int no = keys.getInt(Tag.SeriesNumber, -1);
		if (no >= 0)
			fc.andExpression(fc.eq(ctx, "number", no));

		id = keys.getString(Tag.SeriesInstanceUID);
		if (id != null)
			fc.andExpression(fc.eq(ctx, "seriesInstanceUID", id));

		return series.findValues(ctx, al, fc, 10);
	}
	//-------------------------------------------------------------------------
	public ValuesFindSet findImages(NoahContext ctx, DicomObject keys) throws NoahException {
		// Image keys are ignored; all images of the series are returned
		// and the caller has to filter them.

		String id = keys.getString(Tag.SeriesInstanceUID);
		// Without a series UID the search throws, and the constructor turns that into a processing
		// failure.
		if (id == null)
			throw new NoahException("Series not specified");

		PtsMedicalImageSeries series = (PtsMedicalImageSeries) AbstractEntity.findEntity(ctx,
				EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImageSeries"), "seriesInstanceUID", id);

		EntityCollection images = series.getSeriesImages(ctx);
		String[] al = { "imageNumber", "examination.studyInstanceUID", "series.seriesInstanceUID", "examination.examID" };
		// The constraint set is left empty, so every image of that series comes back.
		EntityFindConstraints fc = images.createConstraints(ctx);
		return images.findValues(ctx, al, fc, 10);
	}

	//-------------------------------------------------------------------------
	public ValuesFindSet findEntities(NoahContext ctx, final DicomObject keys) throws NoahException {
		// The search runs inside compute of an EntitySession built on the context, and execute
		// hands back what compute returned.
		return (ValuesFindSet) new EntitySession(ctx) {
			protected Object compute() throws NoahException {
				// Levels 0 to 3 map to patient, study, series and image; any other level throws,
				// and the constructor reports a processing failure.
				switch (QueryRetrieveSCU.getQueryLevel(keys)) {
				case 0:
					return findPatients(ctx, keys);
				case 1:
					return findStudies(ctx, keys);
				case 2:
					return findSeries(ctx, keys);
				case 3:
					return findImages(ctx, keys);
				}
				throw new NoahException("Unsupported query type");
			}
		}.execute();
	}

	//-------------------------------------------------------------------------
	/**
	 * Fetch the next record from the currently open dataset.
	 */
	public synchronized boolean next() throws IOException, InterruptedException {

		// Once the query has ended, each call closes the context if it is still open and returns
		// false, which stops the response loop.
		if (currentRecord == -1) {
			closeCtx();
			return false;
		}
		// A value of -2 marks a cancelled query. The cancel status is sent once with no dataset.
		if (currentRecord == -2) {
			closeCtx();
			data = null;
			currentRecord = -1;
			return true;
		}

		try {
			if (currentRecord <= recordCount) {
				int level = QueryRetrieveSCU.getQueryLevel(keys);
				// This local shadows the field; a fresh dataset is built from the level's template
				// for each row and stored in the field only after every element is set.
				DicomObject data = QueryRetrieveSCU.getQueryTemplate(level);
				data.putNull(Tag.SpecificCharacterSet, VR.CS);

				// getValuesAt receives currentRecord unchanged, so the first row read is at index
				// 1.
				Values record = records.getValuesAt(ctx, currentRecord);

				switch (level) {
				case 0:
					setPatientData(record, data);
					break;
				case 1:
					setStudyData(record, data);
					break;
				case 2:
					setSeriesData(record, data);
					break;
				case 3:
					setImageData(record, data);
					break;
				}

				this.data = data;
				// pending
				rsp.putInt(Tag.Status, VR.US, Status.Pending);
				currentRecord++;
			} else {
				// All rows have been sent: this response carries no dataset, and the next call
				// returns false.
				data = null;
				currentRecord = -1;
				// success, unless the lookup in the constructor failed
				if (records != null)
					rsp.putInt(Tag.Status, VR.US, Status.Success);
			}
		} catch (Exception e) {
			closeCtx();
			// processing failure
			rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
			rsp.putString(Tag.ErrorComment, VR.LO, e.getMessage());
			// No dataset is sent with the failure status, and the next call ends the query.
			data = null;
			currentRecord = -1;
			return true;
		}
		// The context is closed as soon as the last row has been read, since the final Success
		// response needs no more rows; with zero rows it stays open until the ended branch closes
		// it.
		if (currentRecord > recordCount)
			closeCtx();
		return true;
	}

	//-------------------------------------------------------------------------
	/**
	 * Gets the command of the last C-FIND response.
	 */
	public DicomObject getCommand() {
		// The same command object is returned every time; next and cancel update its status in
		// place.
		return rsp;
	}

	//-------------------------------------------------------------------------
	/**
	 * Gets the dataset of the last C-FIND response.
	 */
	public DicomObject getDataset() {
		// Null for the final, failure and cancel responses.
		return data;
	}

	//-------------------------------------------------------------------------
	/**
	 * Cancel the current find based on query. This will <b>not release
	 * the association</b> automatically.
	 * @throws IOException
	 */
	public synchronized void cancel(Association as) throws IOException {
		// cancel
		rsp.putInt(Tag.Status, VR.US, Status.Cancel);
		// If the query has already ended, only the status changes; otherwise currentRecord becomes
		// -2 for next to handle. This method and next are both synchronized, so the state change
		// cannot interleave with a row being read.
		if (currentRecord != -1)
			currentRecord = -2;
	}
	//-------------------------------------------------------------------------

}
