package com.elvovia.medical.imaging.model;

import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.noah.common.NoahException;

import java.util.HashMap;
import java.util.HashSet;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * This class helps to handle and dispose same image sources that are used in multiple model objects.
 * Only one ModelSource object per image UID is created and the dispose call performed when the last
 * reference to the ModelSource object is disposed.  
 */
public class MultiFrameSources {
	/**
	 * Registry shared by every caller, keyed by the image UID. Entries leave only when their last
	 * reference is disposed.
	 */
	static HashMap<String,MultiFrameSources> instances = new HashMap<String,MultiFrameSources>(10);
	
	String imageInstanceUID;
	DicomObject imageDefinition;
	boolean hasPixels;
	ImageModelSource[] frameSources;
	HashSet<String> instanceUIDs;
	int references;
	
	/**
	 * Provides the key through which the multi-frame source is stored and accessed
	 */
	static String extractKey(String uid) {
		// A UID that equals or extends a registered key maps to that key, so such UIDs share one
		// entry. The uid must not be null.
		for (String key:instances.keySet()) {
			if (uid.equals(key) || uid.startsWith(key)) {
				return key;
			}
		}
		return uid;
	}
	
	/**
	 * The model's SOP instance UID, or its instance UID when its definition gives none
	 */
	static String instanceUID(DicomImageModel model) throws NoahException {
		DicomObject imageDef = model.getImageDefinition();
		String uid = imageDef != null ? imageDef.getString(Tag.SOPInstanceUID) : null;
		return uid != null ? uid : model.getInstanceUID();
	}

	/**
	 * Provides the image source shared by the specified image model instance UID
	 */
	public static MultiFrameSources get(DicomImageModel model, boolean readOnly) throws NoahException {
		DicomObject imageDef = model.getImageDefinition();
		String uid = instanceUID(model);
		String key = extractKey(uid);
		MultiFrameSources instance = instances.get(key);
		// Read-only lookups never create an entry and return null when none is registered.
		if (instance == null && !readOnly) {
			instance = new MultiFrameSources(key, imageDef);
			instances.put(key, instance);
		}
		// Each distinct UID counts one reference until it is disposed; repeated calls with the same
		// UID add none.
		if (instance != null && !instance.instanceUIDs.contains(uid)) {
			instance.instanceUIDs.add(uid);
			instance.referenced();
		}
		return instance;
	}

	private MultiFrameSources(String imageInstanceUID, DicomObject imageDefinition) throws NoahException {
		this.imageInstanceUID = imageInstanceUID;
		this.instanceUIDs = new HashSet<String>();
		this.references = 0;
		initialize(imageDefinition);
	}

	/**
	 * Initialize object by overtaking specified image definition and by creating corresponding image sources
	 */
	public void initialize(DicomObject imageDefinition) throws NoahException {
		this.imageDefinition = imageDefinition;
		this.frameSources = DicomTools.getImageModelSources(imageDefinition);
	}

	public void referenced() {
		references++;
	}

	public ImageModelSource getFrameSource(int frameIndex) {
		// frameIndex must be within the frame source array.
		return frameSources != null ? frameSources[frameIndex] : null;
	}
	
	/**
	 * Retrieve DICOM image definition of current object
	 */
	public DicomObject getImageDefinition() {
		return imageDefinition;
	}

	public boolean hasPixels() {
		return hasPixels;
	}

	public void dispose(DicomImageModel model) throws NoahException {
		// The model's UID leaves the set, so fetching it again counts a new reference. Only the
		// last dispose releases the definition and the sources and removes the registry entry.
		instanceUIDs.remove(instanceUID(model));
		references--;
		if (references == 0) {
			if (imageDefinition != null) {
				DicomTools.clearImageModelSources(imageDefinition);
				imageDefinition.clear();
				imageDefinition = null;
			}
			if (this.frameSources != null) {
				for (ImageModelSource source:frameSources) {
					source.dispose();
				}
				this.frameSources = null;
			}
			instances.remove(imageInstanceUID);
		}
	}
	
}
