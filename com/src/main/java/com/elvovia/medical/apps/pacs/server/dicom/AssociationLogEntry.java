/*
 * Entity recording when an association happened and the calling AE title. It offers plain getters
 * and setters over these two fields, and both constructors pass straight to AbstractEntity.
 */
package com.elvovia.medical.apps.pacs.server.dicom;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.Date;

public class AssociationLogEntry extends AbstractEntity {
	private static final long serialVersionUID = 6750370792146615718L;
	Date date;
	String callingAETitle;
	
	public AssociationLogEntry() {
		super();
	}

	/**
	 * The context and collection go unchanged to the AbstractEntity constructor, which may throw
	 * NoahException.
	 */
	public AssociationLogEntry(NoahContext context, EntityCollection entityCollection) throws NoahException {
		super(context, entityCollection);
	}

	public String getCallingAETitle() {
		return callingAETitle;
	}

	public void setCallingAETitle(String callingAETitle) {
		this.callingAETitle = callingAETitle;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Stores the given Date reference itself, with no copy, so later changes to that object show
	 * here.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
}
