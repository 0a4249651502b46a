package com.elvovia.medical.apps.pacs.server.dicom.common;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.ref.EntityRef;

import java.io.Serializable;

/**
 * A known DICOM application entity: one DICOM port of a modality, with its AE title, address, query
 * level and the modality type of the examinations it produces. Serializable, because server tasks
 * hand it to clients.
 */
public class ApplicationEntity implements Serializable {

	private static final long serialVersionUID = -5378127264466120532L;

	private final String dicomAETitle;
	private final PresentationAddress presentationAddress;
	private final String queryLevel;
	private final String examModalityType;
	private final EntityRef<PtsModality> modalityRef = new EntityRef<PtsModality>();

	public ApplicationEntity(String dicomAETitle, PresentationAddress presentationAddress, String queryLevel,
			String examModalityType) {
		this.dicomAETitle = dicomAETitle;
		this.presentationAddress = presentationAddress;
		this.queryLevel = queryLevel;
		this.examModalityType = examModalityType;
	}

	public String getDicomAETitle() {
		return dicomAETitle;
	}

	public PresentationAddress getPresentationAddress() {
		return presentationAddress;
	}

	public String getExamModalityType() {
		return examModalityType;
	}

	public PtsModality getModality(NoahContext context) throws NoahException {
		return modalityRef.get(context);
	}

	public void setModality(NoahContext context, PtsModality modality) throws NoahException {
		modalityRef.set(context, modality);
	}
}
