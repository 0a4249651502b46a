/*
 * Describes one DICOM network endpoint: an AE title and port, linked through entity references to
 * a modality and a port type. After each insert, update or remove of such an entity, the node's
 * "Dicom" service is asked to update its application entity map. Each persisted change to a port
 * therefore triggers that update.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsDicomPort extends AbstractEntity {
	
	static final long serialVersionUID = -3660359201612531748L;
	/**
	 * The reference is created with the object, so getModality and setModality can use it at once.
	 * typeRef, by contrast, starts null and is created on the first setType.
	 */
	EntityRef<PtsModality> modalityRef = new EntityRef<PtsModality>();
	EntityRef<PtsDicomPortType> typeRef;
	
	String dicomAETitle;
	int    dicomPort;
	
	public String getDicomAETitle() {
		return dicomAETitle;
	}

	public void setDicomAETitle(String dicomAETitle) {
		this.dicomAETitle = dicomAETitle;
	}

	public PtsDicomPort(NoahContext context, EntityCollection coll, Entity e) throws NoahException {
		super(context, coll);
		// A null entity leaves the modality unset. A non-null one must be a PtsModality, or the
		// cast throws ClassCastException.
		if(e!=null) {
			modalityRef.set(context, (PtsModality) e);
		}
	}
	
	public PtsModality getModality(NoahContext context) throws NoahException {
		return modalityRef.get(context);
	}
	
	public void setModality(NoahContext context, PtsModality m) throws NoahException {
		modalityRef.set(context, m);
	}


	public int getDicomPort() {
		return dicomPort;
	}

	public void setDicomPort(int dicomPort) {
		this.dicomPort = dicomPort;
	}

	public PtsDicomPortType getType(NoahContext context) throws NoahException {
		return typeRef != null ? typeRef.get(context) : null;
	}

	public void setType(NoahContext context, PtsDicomPortType aeType) throws NoahException {
		if(this.typeRef == null) {
			this.typeRef = new EntityRef<PtsDicomPortType>(context, aeType);
		} else {
			typeRef.set(context, aeType);
		}
		
	}
	
	@Override
	public void onAfterInsert(NoahContext context) throws NoahException {
		// The service is looked up by name and cast, so a node without a "Dicom" service of that
		// class makes the hook fail.
		DicomServerService dicom = (DicomServerService) context.getNode().getService("Dicom");
		dicom.updateApplicationEntityMap(context);
	}
	
	@Override
	public void onAfterRemove(NoahContext context) throws NoahException {
		DicomServerService dicom = (DicomServerService) context.getNode().getService("Dicom");
		dicom.updateApplicationEntityMap(context);

	}
	
	@Override
	public void onAfterUpdate(NoahContext context) throws NoahException {
		DicomServerService dicom = (DicomServerService) context.getNode().getService("Dicom");
		dicom.updateApplicationEntityMap(context);
	}
}
