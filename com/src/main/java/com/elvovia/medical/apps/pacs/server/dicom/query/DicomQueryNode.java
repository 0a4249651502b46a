/*
 * Contract for study and series query results a retrieve can act on: each gives its remote port
 * and query level, and writes its identifying keys.
 */
package com.elvovia.medical.apps.pacs.server.dicom.query;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import org.dcm4che2.data.DicomObject;

public interface DicomQueryNode extends Entity
{
	public PtsDicomPort getDicomPort(NoahContext nctx) throws NoahException;
	public void setUniqueKeys(DicomObject data);
	public int getLevel();
}
