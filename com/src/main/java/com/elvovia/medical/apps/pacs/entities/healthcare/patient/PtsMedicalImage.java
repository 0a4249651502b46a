/*
 * Records one stored image, linked to its series and examination through entity refs, together
 * with its image number, storage folder code, optional external path and instance UID.
 * getImageFileNames turns these into a PtsMedicalImageFiles. Removal uses that object to delete
 * the files, and insertion fills in the default folder code when none was chosen.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsMedicalImage extends AbstractEntity {

	static final long serialVersionUID = 7839020952967370582L;

	EntityRef<PtsMedicalImageSeries>  seriesRef = new EntityRef<PtsMedicalImageSeries>();
	EntityRef<PtsImagingExamination> examinationRef = new EntityRef<PtsImagingExamination>();
	int imageNumber;
	int imageFolderCode;
	String externalImagePath;
	String instanceUID;
	
	
	public PtsMedicalImage(NoahContext cont, EntityCollection coll) throws NoahException {
		this(cont, coll, null);
	}

	public PtsMedicalImage(NoahContext cont, EntityCollection coll,
			Entity series) throws NoahException {
		super(cont, coll);
		if (series != null) {
			setSeries(cont, (PtsMedicalImageSeries)series);
		}
		// -1 marks that no folder is chosen; onBeforeInsert replaces it with the configured
		// default, while any value set earlier is kept.
		imageFolderCode = -1;
	}

	public PtsImagingExamination getExamination(NoahContext cont) throws NoahException {
		return examinationRef.get(cont);
	}

	public void setExamination(NoahContext cont, PtsImagingExamination examination) throws NoahException {
		examinationRef.set(cont, examination);
	}

	public PtsMedicalImageSeries getSeries(NoahContext cont) throws NoahException {
		return seriesRef.get(cont);
	}

	public void setSeries(NoahContext cont, PtsMedicalImageSeries series) throws NoahException {
		seriesRef.set(cont, series);
	}

	public int getImageNumber() {
		return imageNumber;
	}

	public void setImageNumber(int imageNumber) {
		this.imageNumber = imageNumber;
	}

	/**
	 * Reads the UID held by the ref without loading the series entity.
	 */
	public String getSeriesUID(NoahContext cont) throws NoahException {
		return String.valueOf(seriesRef.getEntityUID());
	}
	
	
	/**
	 * Loads the series, so this fails when no series is set.
	 */
	public String getSeriesDescription(NoahContext cont) throws NoahException {
		return getSeries(cont).getDescription();
	}
	
	
	
	public PtsMedicalImageFiles getImageFileNames(NoahContext cont) throws NoahException {
		return new PtsMedicalImageFiles(cont, imageFolderCode, imageNumber, examinationRef.getEntityUID(), seriesRef.getEntityUID(), getUID(), externalImagePath);
	}
	
	/**
	 * For internal images, both the UID-named and the number-named image files are deleted, while
	 * external image files are left in place. The attributes file is always deleted. The results
	 * of delete are ignored, so missing files do not block removal.
	 */
	@Override
	public void onBeforeRemove(NoahContext cont) throws NoahException {
		PtsMedicalImageFiles flnms = getImageFileNames(cont);
		if (!flnms.isExternal()) {
			flnms.getImageFileOnUID().delete();
			flnms.getImageFileOnImageNo().delete();
		}
		flnms.getAttributesFileOnUID().delete();
	}
	
	@Override
	public void onBeforeInsert(NoahContext cont) throws NoahException {
		// Only the -1 marker is replaced; a folder code of 0 or above is stored unchanged.
		if (imageFolderCode == -1) {
			imageFolderCode = PTSInitializer.getStartUpConfiguration(cont).getDefaultImageFolderCode();
		}
	}

	public int getImageFolderCode() {
		return imageFolderCode;
	}

	public void setImageFolderCode(int imageFolderCode) {
		this.imageFolderCode = imageFolderCode;
	}

	public String getExternalImagePath() {
		return externalImagePath;
	}

	public void setExternalImagePath(String externalImagePath) {
		this.externalImagePath = externalImagePath;
	}

	public String getInstanceUID() {
		return instanceUID;
	}

	public void setInstanceUID(String sopInstanceUID) {
		this.instanceUID = sopInstanceUID;
	}
	
	
	
}
