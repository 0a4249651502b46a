/*
 * Wraps one study-level query response together with the DICOM port it came from, turning raw
 * attributes into display values such as a formatted name, age, weight and sex. getSeries sends
 * this study to the server in a task that asks the DICOM service for its series, each call running
 * a new query. setUniqueKeys writes the keys a study-level retrieve needs. The attributes object
 * must be set before any getter is used.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.domain.common.person.Sex;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomQueryStudy extends AbstractEntity implements DicomQueryNode
{
	private static final long serialVersionUID = 1481185210127982808L;

	EntityRef<PtsDicomPort> dicomPortRef;
	DicomObject attributes;

	public DicomQueryStudy(NoahContext nctx, EntityCollection col) throws NoahException
	{
		super(nctx, col);
		// Starts empty; setDicomPort fills it and getDicomPort resolves it on the caller's
		// context.
		this.dicomPortRef = new EntityRef <PtsDicomPort>();
	}
	
	public int getLevel()
	{
		return 1;
	}
	
	public void setAttributes(DicomObject attributes)
	{
		this.attributes = attributes;
	}
	
	public void setDicomPort(NoahContext nctx, PtsDicomPort port) throws NoahException
	{
		dicomPortRef.set(nctx, port);
	}
	
	public PtsDicomPort getDicomPort(NoahContext nctx) throws NoahException
	{
		return dicomPortRef.get(nctx);
	}

	public Date getStudyDate()
	{
		return attributes.getDate(Tag.StudyDate);
	}
	
	public Date getStudyTime()
	{
		return attributes.getDate(Tag.StudyTime);
	}
	
	public String getExamUID()
	{
		// Returns the accession number, the same key DicomQueryParams matches its examID against.
		return attributes.getString(Tag.AccessionNumber);
	}
	
	public String getExamID()
	{
		return attributes.getString(Tag.StudyID);
	}

	public String getModality()
	{
		// Reads the study-level modalities attribute, not one series' modality.
		return attributes.getString(Tag.ModalitiesInStudy);
	}

	public String getDescription()
	{
		return attributes.getString(Tag.StudyDescription);
	}
	
	
	public String getPatientName()
	{
		// The name is split into its components, so "Family^Given^Middle" becomes "Family Given
		// (Middle)" and a name with only a family part stays as it is.
		PersonName name = new PersonName(attributes.getString(Tag.PatientName));
		StringBuffer sb = new StringBuffer();
		if (name != null)
		{
			sb.append(StringTools.emptyForNull(name.get(PersonName.FAMILY)));
			
			String given = name.get(PersonName.GIVEN);
			if (given != null && !given.equals(""))
			{
				sb.append(" ").append(name.get(PersonName.GIVEN));
			}
			
			String middle = name.get(PersonName.MIDDLE);
			if (middle != null && !middle.equals(""))
			{
				sb.append(" (").append(name.get(PersonName.MIDDLE)).append(")");
			}
	
		}
		return sb.toString();
	}
	
	public String getPatientID()
	{
		return attributes.getString(Tag.PatientID);
	}
	
	public Date getPatientBirthDate()
	{
		return attributes.getDate(Tag.PatientBirthDate);
	}

	public Double getPatientWeight()
	{
		// A missing weight reads as -1, and any value that is not positive, including 0, is
		// returned as null.
		double weight = attributes.getDouble(Tag.PatientWeight, -1);
		return weight > 0 ? weight : null;
	}

	public Sex getPatientSex(NoahContext nctx) throws NoahException
	{
		Sex result = null;
		// Any code other than male or female, including an absent sex, gives null.
		int sex = DicomTools.getPatientSex(attributes);
		if (sex == DicomTools.MALE)
		{
			result = PtsSex.getMale(nctx);
		}
		else if (sex == DicomTools.FEMALE)
		{
			result = PtsSex.getFemale(nctx);
		}
		return result;
	}

	/**
	 * Counts completed years up to today: birth late in one year, asked early in the next, gives 0.
	 */
	public Integer getPatientAge()
	{
		Integer result = null;
		Date birthDate = getPatientBirthDate();
		if (birthDate != null)
		{
			Calendar cal = new GregorianCalendar();
			int curYear = cal.get(Calendar.YEAR);
			// Month times 32 plus day ranks dates within a year, since no day exceeds 31; someone
			// born on today's month and day gives equal values, so the birthday counts as a
			// completed year.
			int curDay = cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH);
			cal.setTime(birthDate);
			result = (curYear - cal.get(Calendar.YEAR)
					- (curDay < cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH) ? 1 : 0));
		}
		return result;
	}

	
	public EntityCollection getSeries(NoahContext nctx) throws NoahException
	{
		// Nothing is cached: every call runs a fresh series query on the server.
		return (EntityCollection) nctx.executeServerTask(new QuerySeriesTask(this));
	}

	public void setUniqueKeys(DicomObject data)
	{
		// These keys alone identify the study; DicomQuerySeries adds its own after them.
		data.putString(Tag.StudyInstanceUID, VR.UI, attributes.getString(Tag.StudyInstanceUID));
		data.putString(Tag.QueryRetrieveLevel, VR.CS, QueryRetrieveSCU.getQueryLevel(1));
	}


	public String toString()
	{
		// Reads like "CT, Family Given", with empty text for a missing modality.
		return StringTools.emptyForNull(getModality()) + ", " + StringTools.emptyForNull(getPatientName()); 
	}
	
	/**
	 * Carries the study object itself, and querySeries on the "Dicom" service looks up its series
	 * within 120 seconds.
	 */
	static class QuerySeriesTask implements ApplicationServerTask
	{
		private static final long serialVersionUID = -2400161643235244540L;
		DicomQueryStudy study;

		QuerySeriesTask(DicomQueryStudy study)
		{
			this.study = study;
		}
		
		public Object execute(NoahContext nctx) throws NoahException
		{
			DicomServerService service = (DicomServerService) nctx.getNode().getService("Dicom");
			return service.querySeries(nctx, study);
		}

		public int getExecutionTimeoutSecs()
		{
			return 120;
		}
	}

}
