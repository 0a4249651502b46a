/*
 * Holds a user's study search criteria, turns them into a study-level DICOM query, and runs that
 * query on the server through a task whose result collection is kept for later reads. Setters fill
 * the criteria, refreshStudies builds and runs the query, and getStudies returns the last result,
 * or null until refreshStudies has run. getAvailableModalities supplies the choices for the
 * modality filter.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.noah.client.spec.view.InfoSourceProvider;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dcm4che2.data.DateRange;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomQueryParams extends AbstractEntity implements InfoSourceProvider
{
	private static final long serialVersionUID = -3955324272318493145L;

	/**
	 * Shared by all callers: getInfoSource creates it on first call and returns the same object
	 * afterwards.
	 */
	static DicomQueryParams instance = null;

	String patientID;
	String patientLastName;
	String examID;
	Date baseDate;
	Integer spanDays;
	PtsModality modality;
	/**
	 * Transient, so a serialized copy arrives with no study results until refreshStudies runs
	 * again.
	 */
	transient EntityCollection studies;

	public DicomQueryParams(NoahContext nctx, EntityCollection col) throws NoahException
	{
		super(nctx, col);
		
		patientLastName = null;
		// A fresh search covers today with a one-day span, which refreshStudies turns into a range
		// from today to the next day.
		baseDate = DateTools.stripTime(new Date());
		spanDays = 1;
		modality = null;
	}
	
	/**
	 * Leaves every criterion null, so refreshStudies on such an object sends no matching keys
	 * besides the template's own.
	 */
	public DicomQueryParams() throws NoahException
	{
	}

	
	public InfoSource getInfoSource(NoahContext nctx, InfoSource context) throws NoahException
	{
		if (instance == null)
		{
			instance = new DicomQueryParams(nctx, null);
		}
		return instance;
	}
	
	public EntityCollection getStudies(NoahContext nctx) throws NoahException
	{
		return studies;
	}
	
	public void refreshStudies(NoahContext nctx) throws NoahException
	{
		// Level 1 is the level DicomQueryStudy reports, so this template matches at study level.
		DicomObject matchingKeys = QueryRetrieveSCU.getQueryTemplate(1);

		if (patientID != null)
		{
			matchingKeys.putString(Tag.PatientID, VR.LO, patientID);
		}

		if (examID != null)
		{
			matchingKeys.putString(Tag.AccessionNumber, VR.SH, examID);
		}
		
		// Only the family name is matched, as a prefix: "Smi" is sent as "Smi*", while "Smi*" is
		// kept as it is.
		if (patientLastName != null)
		{
			PersonName pn = new PersonName();
			String matchPN = patientLastName;
			if (!matchPN.endsWith("*"))
			{
				matchPN+="*";
			}
			pn.set(PersonName.FAMILY, matchPN);
			matchingKeys.putString(Tag.PatientName, VR.PN, pn.toString());
		}
		
		if (baseDate != null)
		{
			// With no span the date must match exactly; otherwise the range runs from baseDate to
			// spanDays days later, e.g. span 1 gives day D to day D+1 and span 0 gives D to D.
			if (spanDays == null)
			{
				matchingKeys.putDate(Tag.StudyDate, VR.DA, baseDate);
			}
			else
			{
				Calendar cal = new GregorianCalendar();
				cal.setTime(baseDate);
				cal.add(Calendar.DATE, spanDays);
				Date until = cal.getTime();
				
				matchingKeys.putDateRange(Tag.StudyDate, VR.DA, new DateRange(baseDate, until));
			}
		}
		
		// The modality filter travels with the task instead of going into the matching keys, and
		// the result replaces any earlier studies.
		studies = (EntityCollection) nctx.executeServerTask(new QueryStudiesTask(nctx, matchingKeys, modality));
	}

	public PtsModality getModality()
	{
		return modality;
	}

	public void setModality(PtsModality modality)
	{
		this.modality = modality;
	}

	public Date getBaseDate()
	{
		return baseDate;
	}

	public void setBaseDate(Date baseDate)
	{
		this.baseDate = baseDate;
	}

	public Integer getSpanDays()
	{
		return spanDays;
	}

	public void setSpanDays(Integer spanDays)
	{
		this.spanDays = spanDays;
	}

	public String getPatientLastName()
	{
		return patientLastName;
	}

	public void setPatientLastName(String patientLastName)
	{
		this.patientLastName = patientLastName;
	}

	public String getExamID()
	{
		return examID;
	}

	public void setExamID(String examID)
	{
		this.examID = examID;
	}


	public String getPatientID()
	{
		return patientID;
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	public EntityCollection getAvailableModalities(NoahContext nctx) throws NoahException
	{
		// The two flags are passed through unchanged; the list is wrapped in an immutable
		// collection keyed "pts.equipment.Modalities".
		ArrayList<PtsModality> list = DicomServerService.getValidModalities(nctx, false, true);
		return new ImmutableEntityCollection("pts.equipment.Modalities", PtsModality.class, list);
	}

	
	/**
	 * Runs the study query inside the server node, holding the prepared keys and the modality as
	 * an EntityRef resolved again in execute.
	 */
	static class QueryStudiesTask implements ApplicationServerTask
	{
		private static final long serialVersionUID = -2400161643235244540L;

		DicomObject params;
		EntityRef<PtsModality> modality;
		
		QueryStudiesTask(NoahContext nctx, DicomObject params, PtsModality modality) throws NoahException
		{
			this.params = params;
			this.modality = new EntityRef<PtsModality>(nctx, modality);
		}
		
		public Object execute(NoahContext nctx) throws NoahException
		{
			// Finds the "Dicom" service on the node running the task and lets it perform the query
			// with the resolved modality.
			DicomServerService service = (DicomServerService) nctx.getNode().getService("Dicom");
			return service.queryStudies(nctx, params, modality.get(nctx));
		}

		public int getExecutionTimeoutSecs()
		{
			// The query is given up to 120 seconds.
			return 120;
		}
	}
}
