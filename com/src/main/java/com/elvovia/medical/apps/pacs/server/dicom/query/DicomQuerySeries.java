/*
 * Wraps one series-level query response: its attributes object supplies every displayed field,
 * while the parent study supplies the DICOM port and the study-level keys. A series therefore
 * needs setAttributes called and a study set before its getters, toString or setUniqueKeys are
 * used.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.Date;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomQuerySeries extends AbstractEntity implements DicomQueryNode
{
	private static final long serialVersionUID = 7617218622847188766L;

	DicomQueryStudy study;
	DicomObject attributes;
	
	public DicomQuerySeries(NoahContext nctx, EntityCollection col, Entity parent) throws NoahException
	{
		super(nctx, col);
		// The parent must be a DicomQueryStudy; any other entity type fails this cast.
		study = (DicomQueryStudy) parent;
	}
	
	public int getLevel()
	{
		// Series level, one below the study level 1.
		return 2;
	}
	
	public void setAttributes(DicomObject attributes)
	{
		this.attributes = attributes;
	}
	
	public void setStudy(NoahContext nctx, DicomQueryStudy study) throws NoahException
	{
		this.study = study;
	}
	
	public DicomQueryStudy getStudy(NoahContext nctx) throws NoahException
	{
		return study;
	}

	
	public Date getSeriesDate()
	{
		return attributes.getDate(Tag.SeriesDate);
	}
	
	public Date getSeriesTime()
	{
		return attributes.getDate(Tag.SeriesTime);
	}
	
	public String getModality()
	{
		return attributes.getString(Tag.Modality);
	}

	public String getStationName()
	{
		return attributes.getString(Tag.StationName);
	}
	
	public String getDescription()
	{
		return attributes.getString(Tag.SeriesDescription);
	}

	public Integer getSeriesNumber()
	{
		// Boxed from an int, so this never returns null.
		return attributes.getInt(Tag.SeriesNumber);
	}
	
	public String getBodyPart()
	{
		return attributes.getString(Tag.BodyPartExamined);
	}
	
	public String getProtocol()
	{
		return attributes.getString(Tag.ProtocolName);
	}
	
	public Integer getImagesNumber()
	{
		return attributes.getInt(Tag.NumberOfSeriesRelatedInstances);		
	}
	
	
	/**
	 * A series is always retrieved from the same port its study was found on.
	 */
	public PtsDicomPort getDicomPort(NoahContext nctx) throws NoahException
	{
		return getStudy(nctx).getDicomPort(nctx);
	}
	
	public void setUniqueKeys(DicomObject data)
	{
		// The study's keys go in first, so the series UID is added and the level written by the
		// study is overwritten with level 2; reversing the order would leave a study-level
		// request.
		study.setUniqueKeys(data);
		data.putString(Tag.SeriesInstanceUID, VR.UI, attributes.getString(Tag.SeriesInstanceUID));
		data.putString(Tag.QueryRetrieveLevel, VR.CS, QueryRetrieveSCU.getQueryLevel(2));
	}

	public String toString()
	{
		// Reads like "CT, Family Given, 3", with empty text for a missing modality or name.
		return StringTools.emptyForNull(getModality()) + ", " + StringTools.emptyForNull(study.getPatientName()) + ", " + getSeriesNumber();  
	}

}
