package com.elvovia.medical.imaging.model;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Class for holding a series of images.
 */
public class ImageSeries implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 8637087982249940280L;
	public static final int RENDER_NORMAL = 0;
	public static final int RENDER_FAST = 1;
	public static final int RENDER_PREVIEW = 2;
	public static final int GROUP_GEOMETRIC = 0;
	public static final int GROUP_ECHO_TIME = 1;
	public static final int GROUP_TRIGGER_TIME = 2;
	public static final int GROUP_ACQUISITION_TIME = 3;
	public static final int GROUP_DYNAMIC_SCAN = 4;
	public static final int GROUP_INVERSION_TIME = 5;
	public static final int GROUP_DIFFUSION_BVALUE = 6;
	public static final int GROUP_TEMPORAL_POSITION_IDENTIFIER = 7;
	
	/**
	 * Counter for creating unique instance UIDs for clones.
	 */
	static int cloneCounter;
	
	public static final float THUMBNAIL_COMPRESSION_FACTOR = 0.2f;
	
	/**
	 * A series entity reference representing the data-base entity of this series.
	 */
	protected EntityRef<PtsMedicalImageSeries> seriesRef;
	
	/**
	 * A cached object of the series entity.
	 */
	protected transient PtsMedicalImageSeries seriesCache;
	
	/**
	 * Instance UID of the series.
	 */
	protected String instanceUID;
	
	/**
	 * Number of this series in an image set.
	 */
	protected int number;
	
	/**
	 * Series description.
	 */
	protected String description;
	
	/**
	 * Protocol name.
	 */
	protected String protocolName;
	
	/**
	 * A small sized thumbnail that may be used to display the image series.
	 */
	ImageModel thumbnail;
	
	/**
	 * The list of images.
	 */
	protected List<ImageModel> images;
	
	/**
	 * UID mapping.
	 */
	Map<String, Integer> instanceUIDMap;
	
	/**
	 * Entity UID mapping.
	 */
	Map<Long, Integer> entityUIDMap;
	
	/**
	 * Index of the current displayed image.
	 */
	protected int currentImageIndex;
	
	/**
	 * Counter for adding new images at the end.
	 */
	int newImageCounter;
	
	/**
	 * Determines if the image set was modified (new images or changed data).
	 */
	transient boolean modified;
	
	/**
	 * Determines if this image set refers to a copy.
	 */
	transient boolean copy;
	
	/**
	 * Determines that references to this image are shared by other
	 * objects (like screen rendering components).
	 */
	transient boolean shared;
	
	/**
	 * Hashtable with image group definitions.
	 */
	transient Hashtable<ImageSeriesGroupKey, ArrayList<Integer>> imageGroups = new Hashtable<ImageSeriesGroupKey, ArrayList<Integer>>();

	/**
	 * Attachments of this series, keyed by their ID.
	 */
	HashMap<String, ImageSeriesAttachment> attachments;

	/**
	 * A list of annotations.
	 */
	ImageAnnotationList annotationList;
	
	/**
	 * Counter to require a series to remain in memory.
	 */
	int referenceCounter;
	
	/**
	 * List of image series listeners.
	 */
	transient EventListenerList listenerList;
	
	/**
	 * The lookup table for a series.
	 */
	ImageModelLUT lut;
	
	/**
	 * General image series attributes.
	 */
	transient ImageSeriesAttributes attributes;
	
	/**
	 * Determines if series, related entities etc. can be persisted.
	 */
	boolean canBeSaved;
	
	/**
	 * The annotation that deals with any overlay text and should
	 * be usually explicitly defined for a series.
	 */
	ImageInfoAnnotation overlayTextAnnotation;
	
	/**
	 * Indicates that this series represents a multi frame image.
	 */
	boolean multiFrame;
	
	/**
	 * Static helper to check if two series describe the same data.
	 */
	public static boolean equalSeries(ImageSeries series1, ImageSeries series2) {
		// Two null arguments also give false. The same instance UID counts as the same series,
		// even for distinct objects.
		if ((series1 == null) || (series2 == null))
			return false;
		if (series1 == series2)
			return true;
		if (ObjectTools.safeEquals(series1.getInstanceUID(), series2.getInstanceUID()))
			return true;
		return false;
	}
	
	/**
	 * Base constructor that takes all min. parameters out of the DICOM image definition.
	 */
	public ImageSeries(NoahContext context, DicomObject imageDefinition) throws NoahException {
		this.seriesRef = new EntityRef<PtsMedicalImageSeries>();
		this.instanceUID = imageDefinition.getString(Tag.SeriesInstanceUID);
		this.number = imageDefinition.getInt(Tag.SeriesNumber);
		this.description = imageDefinition.getString(Tag.SeriesDescription);
		this.protocolName = imageDefinition.getString(Tag.ProtocolName);
		initialize();
	}

	/**
	 * Base constructor.
	 */
	public ImageSeries(NoahContext context, PtsMedicalImageSeries seriesEntity) throws NoahException {
		this.seriesRef = new EntityRef<PtsMedicalImageSeries>(context, seriesEntity);
		this.instanceUID = seriesEntity.getSeriesInstanceUID();
		this.number = seriesEntity.getNumber();
		this.description = seriesEntity.getDescription();
		this.protocolName = seriesEntity.getProtocolName();
		initialize();
	}

	/**
	 * Initializes the status.
	 */
	protected void initialize() {
		// Public indices start at 1 while this list is 0-based. currentImageIndex starts at 1 even
		// before any image is added.
		this.images = Collections.synchronizedList(new ArrayList<ImageModel>(10));
		this.instanceUIDMap = new HashMap<String, Integer>(10);
		this.entityUIDMap = new HashMap<Long, Integer>(10);
		this.currentImageIndex = 1;
		this.newImageCounter = 1;
		this.annotationList = new ImageAnnotationList();
		this.canBeSaved = true;
		// Needs annotationList, so it must follow its creation.
		addStandardAnnotations();
	}
	
	/**
	 * Separates images into groups based on position, time points etc.
	 */
	private void separateIntoGroups() throws NoahException {
		// Every entry must be a non-null DicomImageModel; the cast and getImageDefinition call
		// depend on it.
		imageGroups = new Hashtable<ImageSeriesGroupKey, ArrayList<Integer>>();
		for (int i = 0; i < images.size(); i++) {
			DicomImageModel dicomImg = (DicomImageModel)images.get(i);
			DicomObject imageDef = dicomImg.getImageDefinition();
			// Handle geometric groups
			double[] coords = imageDef.getDoubles(Tag.ImagePositionPatient);
			String groupCoordStr = "N/A";
			if (coords != null) {
				// Must build the string exactly as getImageGroup does, e.g. "10.0 , 20.0 , 30.0",
				// or lookups will not match. Images without a position all share the "N/A" group.
				groupCoordStr = "" + coords[0] + " , " + coords[1] + " , " + coords[2];
			}
			ImageSeriesGroupKey gpKey = new ImageSeriesGroupKey(GROUP_GEOMETRIC, groupCoordStr);
			stuffImageIntoGroup(gpKey, i);
			// Trigger time
			String triggerTime = imageDef.getString(Tag.TriggerTime);
			gpKey = new ImageSeriesGroupKey(GROUP_TRIGGER_TIME, triggerTime);
			stuffImageIntoGroup(gpKey, i);
			// Handle temp. position ID names
			String posID = imageDef.getString(Tag.TemporalPositionIdentifier);
			gpKey = new ImageSeriesGroupKey(GROUP_TEMPORAL_POSITION_IDENTIFIER, posID);
			stuffImageIntoGroup(gpKey, i);
			// Acquisition time
			String acqTime = imageDef.getString(Tag.AcquisitionTime);
			gpKey = new ImageSeriesGroupKey(GROUP_ACQUISITION_TIME, acqTime);
			stuffImageIntoGroup(gpKey, i);
			// Echo time
			String echoTime = imageDef.getString(Tag.EchoTime);
			gpKey = new ImageSeriesGroupKey(GROUP_ECHO_TIME, echoTime);
			stuffImageIntoGroup(gpKey, i);
			// Inversion time
			String inversionTime = imageDef.getString(Tag.InversionTime);
			gpKey = new ImageSeriesGroupKey(GROUP_INVERSION_TIME, inversionTime);
			stuffImageIntoGroup(gpKey, i);
			// Diffusion B Value
			String bVal = imageDef.getString(Tag.DiffusionBValue);
			gpKey = new ImageSeriesGroupKey(GROUP_DIFFUSION_BVALUE, bVal);
			stuffImageIntoGroup(gpKey, i);
		}
	}
	
	/**
	 * Stores the 1-based position (refIndex + 1), matching getImageAt, so list entries can be
	 * passed straight back as image indices.
	 */
	private void stuffImageIntoGroup(ImageSeriesGroupKey gpKey, int refIndex) {
		ArrayList<Integer> group = imageGroups.get(gpKey);
		if (group != null) {
			group.add(new Integer(refIndex + 1));
		}
		else {
			group = new ArrayList<Integer>();
			group.add(new Integer(refIndex + 1));
			imageGroups.put(gpKey, group);
		}
	}
	
	/**
	 * Returns the list of image references grouped with the given (similar) image
	 * and the grouping mode.
	 */
	public ArrayList<Integer> getImageGroup(DicomImageModel image, int groupMode) throws NoahException {
		// Groups are built when the table is null, which happens after deserialization because
		// the field is transient, or when it is still empty. A filled table is used as it is, and
		// is not rebuilt after later image changes.
		if ((imageGroups==null) || imageGroups.isEmpty()) {
			separateIntoGroups();
		}
		DicomObject imageDef = image.getImageDefinition();
		ImageSeriesGroupKey gpKey = null;
		switch (groupMode) {
		case GROUP_GEOMETRIC:
			double[] coords = imageDef.getDoubles(Tag.ImagePositionPatient);
			String groupCoordStr = "N/A";
			if (coords != null) {
				groupCoordStr = "" + coords[0] + " , " + coords[1] + " , " + coords[2];
			}
			gpKey = new ImageSeriesGroupKey(groupMode, groupCoordStr);
			break;
		case GROUP_TRIGGER_TIME:
			String triggerTime = imageDef.getString(Tag.TriggerTime);
			gpKey = new ImageSeriesGroupKey(groupMode, triggerTime);
			break;
		case GROUP_ACQUISITION_TIME:
			String acqTime = imageDef.getString(Tag.AcquisitionTime);
			gpKey = new ImageSeriesGroupKey(groupMode, acqTime);
			break;
		case GROUP_ECHO_TIME:
			String echoTime = imageDef.getString(Tag.EchoTime);
			gpKey = new ImageSeriesGroupKey(groupMode, echoTime);
			break;
		case GROUP_INVERSION_TIME:
			String inversionTime = imageDef.getString(Tag.InversionTime);
			gpKey = new ImageSeriesGroupKey(groupMode, inversionTime);
			break;
		case GROUP_DIFFUSION_BVALUE:
			String bval = imageDef.getString(Tag.DiffusionBValue);
			gpKey = new ImageSeriesGroupKey(groupMode, bval);
			break;
		case GROUP_TEMPORAL_POSITION_IDENTIFIER:
			String posID = imageDef.getString(Tag.TemporalPositionIdentifier);
			gpKey = new ImageSeriesGroupKey(groupMode, posID);
			break;
		}
		// Returns null for any mode without a case here, including GROUP_DYNAMIC_SCAN, which
		// separateIntoGroups never fills.
		if (gpKey == null) {
			return null;
		}
		// Returns the list held in the table, not a copy. It is null when no image was grouped
		// under this key.
		return imageGroups.get(gpKey);
	}
	
	public void addStandardAnnotations() {
		this.overlayTextAnnotation = new ImageInfoAnnotation();
		annotationList.addAnnotation(overlayTextAnnotation);
	}
	
	public void addSeriesListener(ImageSeriesListener listener) {
		if (listenerList == null)
			listenerList = new EventListenerList();
		listenerList.add(ImageSeriesListener.class, listener);
	}
	
	public void removeSeriesListener(ImageSeriesListener listener) {
		if (listenerList == null)
			return;
		listenerList.remove(ImageSeriesListener.class, listener);
	}
	
	protected void fireSeriesEvent(int eventID, Object eventValue) {
	    if (listenerList == null)
	    	return;
	    ImageSeriesListener[] listeners = listenerList.getListeners(ImageSeriesListener.class);
	    // Event 6 (addMultiFrame) carries a list of images. Every other event carries a single
	    // image or null, so the cast has to follow the ID. Listeners are called from last added to
	    // first.
	    if (eventID == 6) {
		    for (int i = (listeners.length - 1); i >= 0; i--) {
		    	listeners[i].imageSeriesChanged(this, eventID, (ArrayList<ImageModel>)eventValue);
		    }	    	
	    }
	    else {
		    for (int i = (listeners.length - 1); i >= 0; i--) {
		    	listeners[i].imageSeriesChanged(this, eventID, (ImageModel)eventValue);
		    }
	    }
	}
	
	public PtsMedicalImageSeries updateID(NoahContext ioContext) throws NoahException {
		PtsMedicalImageSeries seriesEntity = getSeriesEntity(ioContext);
		// Resets persistence and assigns a newly generated series UID, then refreshes the cached
		// fields from the entity so they agree with it.
		seriesEntity.resetPersistence();
		// The series UID changes here.
		seriesEntity.setSeriesInstanceUID(DicomServerService.generateInstanceUID(ioContext));
		seriesRef.set(ioContext, seriesEntity);
		seriesCache = seriesEntity;
		this.instanceUID = seriesEntity.getSeriesInstanceUID();
		this.number = seriesEntity.getNumber();
		this.description = seriesEntity.getDescription();
		this.protocolName = seriesEntity.getProtocolName();
		return seriesEntity;
	}
	
	public boolean isSynthetic() {
		return false;
	}

	/**
	 * Increase the reference counter for this series.
	 * All calls to this method should be matched by a call of {@link #dispose() dispose}.
	 */
	public void increaseReferences() {
		this.referenceCounter++;
	}
	
	public long getUID() {
		return seriesRef.getEntityUID();
	}
	
	public void setSeriesEntity(NoahContext context, PtsMedicalImageSeries entity) throws NoahException {
		this.seriesCache = entity;
		seriesRef.set(context, seriesCache);
	}
	
	public long getSeriesEntityUID(NoahContext context) throws NoahException {
		return seriesRef.getEntityUID();
	}

	public PtsMedicalImageSeries getSeriesEntity(NoahContext context) throws NoahException {
		if (this.seriesCache == null) {
			this.seriesCache = seriesRef.get(context);
		}
		return seriesCache;
	}
	
	public String getName() {
	    // For example, number 3 with description "Axial T1" gives "(3) Axial T1". A null
	    // description gives "(3)".
	    String name = "(" + number + ")";
	    if (description != null) {
	      name += (" " + description);
	    }
	    return name;
	}
	
	public String getDescription() {
		return description;
	}

	public String getDicomInstanceUID() {
		String _uid = instanceUID;
		if (images.size() > 0) {
			ImageModel mod = images.get(0);
			if (mod instanceof DicomImageModel) {
				try {
					// Prefers the tag of the first image. The own field is used when that image is
					// not a DicomImageModel or the lookup throws.
					_uid = ((DicomImageModel)mod).getImageDefinition().getString(Tag.SeriesInstanceUID);
				} catch (Exception ignored) {}
			}
		}
		return _uid;
	}
	
	public String getInstanceUID() {
		return instanceUID;
	}
	
	public int getNumber() {
		return number;
	}
	
	public String getProtocolName() {
		return protocolName;
	}
	  
	public boolean supportsMultiLevelRendering() {
	    return false;
	}
	
	public EntityCollection getImagesCollection(NoahContext context) throws NoahException {
		PtsMedicalImageSeries seriesEntity = seriesRef.get(context);
		return seriesEntity != null ? seriesEntity.getSeriesImages(context) : null;
	}

	public int getImageCount() {
		return (images != null) ? images.size() : 0;
	}
	
	public ImageModel getThumbnail() {
		return thumbnail;
	}
	
	public void setThumbnail(ImageModel thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Returns the index position in this series of the given image.
	 * 
	 * @param entityUID  the UID of the PtsMedicalImage entity
	 * @return -1 if image is not in the series
	 */
	public int indexOf(long entityUID) {
		if (isDisposed()) {
			return -1;
		}
		synchronized (entityUIDMap) {
			Integer ref = entityUIDMap.get(entityUID);
			// The maps hold 0-based list positions. Adding 1 gives the 1-based index used by the
			// public methods.
			return (ref != null) ? ref.intValue() + 1 : -1;
		}
	}

	/**
	 * Returns the index position in this series of the given image.
	 * 
	 * @param instanceUID  the instance UID of the image
	 * @return -1 if image is not in the series
	 */
	public int indexOf(String instanceUID) {
		if (isDisposed()) {
			return -1;
		}
		// The entityUIDMap monitor guards both maps, as in updateImageMaps, so the two are read
		// and rebuilt under one lock.
		synchronized(entityUIDMap) {
			Integer ref = instanceUIDMap.get(instanceUID);
			return (ref != null) ? ref.intValue() + 1 : -1;
		}
	}
	
	public int indexOf(ImageModel image) {
		if (image == null)
			return -1;
		// The entity UID is tried first and the instance UID only when that fails.
		int index = indexOf(image.getImageEntityUID());
		if (index==-1)
			index = indexOf(image.getInstanceUID());
		return index;
	}
	
	/**
	 * Returns the slice geometry of the image at the given position.
	 * 
	 * @param index  the image index (starting at 1)
	 * @param useTagForm  if TRUE searches first in the DICOM object definition, 
	 * 		                  if FALSE searches in the image itself
	 */
	public GeometryOfSlice getGeometryAt(int index, boolean useTagForm) throws NoahException {
		if (useTagForm) {
			return new GeometryOfSlice(getImageDefinitionAt(index));
		}
		ImageModel image = getImageAt(index, false, RENDER_FAST);
		return (image instanceof DicomImageModel) ? ((DicomImageModel)image).getGeometry(useTagForm) : null;
	}
	
	public GeometryOfSlice getGeometryAt(int index) throws NoahException {
		GeometryOfSlice info = null;
		try {
			info = new GeometryOfSlice(getImageDefinitionAt(index));
			// Without an image position the slice has no usable geometry, so null is returned.
			// Exceptions also give null.
			if (info.getImagePositionPatientArray() == null) {
				info = null;
			}
		}
		catch (Exception ex) { /* no geometry */ }
		return info;
	}
	
	public DicomObject getImageDefinitionAt(int index) throws NoahException {
		ImageModel image = getImageAt(index, false, RENDER_NORMAL);
		return (image instanceof DicomImageModel) ? ((DicomImageModel)image).getImageDefinition() : null;
	}

	/**
	 * Optionally returns a cloned image.
	 */
	public ImageModel getImageAt(int index, boolean cloned, int renderingMode) {
		// Index is 1-based. Out of range, or a series after dispose, gives null.
		if ((images != null) && (index >= 1) && (index <= images.size())) {
			ImageModel image = images.get(index - 1);
			// The back-pointer is reset on every access, including non-cloned reads.
			if (image != null)
				image.setSeries(this);
			if ((image != null) && cloned) {
				try {
					// The copy keeps the image's instance UID and number. Its buffer is loaded
					// eagerly, and any failure during cloning returns null instead of throwing.
					image = image.clone(image.getInstanceUID(),	image.getNumber(), false, false);
					image.setSeries(this);
					image.setStaticInstance(true);
					ImageModelSource source = image.getSource();
					if (source != null) {
						source.getBuffer();
					}
				} catch (Exception ex) {
					image = null;
				}
			}
			return image;
		}
		return null;
	}
	
	public boolean canMoveImageAt(int index, int direction) {
		if ((index < 1) || (index > images.size()))
			return false;
		if (direction == 1)
			return (index < images.size());
		if (direction == -1)
			return (index > 1);
		return false;
	}
	
	public int moveImageAt(int index, int direction) {
		if (canMoveImageAt(index, direction)) {
		    ImageModel image = getImageAt(index, false, RENDER_NORMAL);
		    // Remove then insert at the shifted position. Moving index 3 by +1 places the image at
		    // 4. Listeners see a remove event followed by an insert event.
		    removeImageAt(index);
			insertImageAt(index + direction, image);
			this.modified = true;
			return index + direction;
		}
		return -1;
	}
	
	protected void ensureValidIndex(int index) {
		int i = images.size(); 
		// Pads with null entries until size >= index. For example, size 2 and index 5 gives
		// positions 3 to 5 as null.
		while (i < index) {
			images.add(null);
			i++;
		}
	}
	
	public void insertImageAt(int index, ImageModel image) {
		ensureValidIndex(index - 1);
		// After padding, this inserts rather than replaces. With size 2 and index 5 the list ends
		// at size 5 with the image at position 5.
		images.add(index - 1, image);
		if (image != null)
			image.setSeries(this);
		updateImageMaps();
		updateNewImageCounter(image);
		this.modified = true;
		fireSeriesEvent(1, image);
	}
	
	public void setImageAt(int index, ImageModel image) {
		ensureValidIndex(index);
		// Unlike insertImageAt, this replaces the padded null, so size 2 and index 5 gives size 5.
		images.set(index - 1, image);
		// image must be non-null here.
		image.setSeries(this);
		updateImageMaps();
		updateNewImageCounter(image);
		this.modified = true;
		fireSeriesEvent(1, image);
	}
	
	public void addImage(ImageModel image) {
		if (images == null) {
			return;
		}
		this.images.add(image);
		// image must be non-null. Only this one map entry is added (0-based, size - 1) instead of
		// rebuilding both maps.
		image.setSeries(this);
		if (image != null) {
			updateImageMapEntry(image, new Integer(this.images.size() - 1));
		}
		updateNewImageCounter(image);
		this.modified = true;
		fireSeriesEvent(1, image);
	}
	
	public void addMultiFrame(ArrayList<ImageModel> newImages) {
		// Only flags the images and notifies listeners. The images are not added to this series.
		for (ImageModel im : newImages) {
			im.setMultiFrame(true);
		}
		fireSeriesEvent(6, newImages);
	}
	
	public void addImages(ArrayList<ImageModel> newImages) {
		for (ImageModel im : newImages) {
			addImage(im);
		}
	}
	
	protected void updateNewImageCounter(ImageModel image) {
		int curCount = getImageCount(); 
		// Never decreases. It is at least the image count plus one, e.g. 7 after six images.
		this.newImageCounter = Math.max(this.newImageCounter, curCount + 1);
	}
	
	protected void updateImageMaps() {
		if (isDisposed()) {
			return;
		}
		synchronized(entityUIDMap) {
			this.instanceUIDMap.clear();
			this.entityUIDMap.clear();
			int size = images.size();
			for (int i = 0; i < size; i++) {
				ImageModel image = images.get(i);
				if (image != null) {
					updateImageMapEntry(image, i);
				}
			}
		}
	}
	
	protected void updateImageMapEntry(ImageModel image, Integer imageIndex) {
		if (isDisposed()) {
			return;
		}
		synchronized(entityUIDMap) {
			String instanceUID = image.getInstanceUID();
			if (instanceUID != null) {
				this.instanceUIDMap.put(instanceUID, imageIndex);
			}
			long entityUID = image.getImageEntityUID();
			// Entity UIDs 0 and Long.MAX_VALUE are never registered, so such images can only be
			// found by instance UID.
			if ((entityUID != 0) && (entityUID != Long.MAX_VALUE)) {
				this.entityUIDMap.put(entityUID, imageIndex);
			}
		}
	}

	public void removeImageRange(int firstIndex, int lastIndex) {
		// Both bounds are 1-based and inclusive. If firstIndex is greater than lastIndex, nothing
		// is removed.
		if ((images == null) || (firstIndex < 1) || (firstIndex > images.size()) || (lastIndex < 1) || (lastIndex > images.size())) {
			return;
		}
		firstIndex--;
		lastIndex--;
		Iterator<ImageModel> I = images.iterator();
		int i = 0;
		while (I.hasNext()) {
			ImageModel image = I.next();
			if ((i >= firstIndex) && (i <= lastIndex)) {
				I.remove();
				// Maps are rebuilt and an event is fired for each removed image, not once per
				// range.
				updateImageMaps();
				fireSeriesEvent(2, image);
			}
			i++;
		}
		this.modified = true;
	}
	
	public void removeImageAt(int index) {
		if ((images == null) || (index < 1) || (index > images.size())) {
			return;
		}
		ImageModel image = images.remove(index - 1);
		if (image != null)
			image.setSeries(null);
		updateImageMaps();
		this.modified = true;
		fireSeriesEvent(2, image);
	}
	
	public void removeAllImages() {
		removeAllImages(false);
	}
	
	public void removeAllImages(boolean dispose) {
		Iterator<ImageModel> I = images.iterator();
		while (I.hasNext()) {
			ImageModel image = I.next();
			// Null entries are skipped; each image gets its series back-pointer cleared.
			if (image == null)
				continue;
			image.setSeries(null);
			if (dispose) {
				image.dispose();
			}
		}
		images.clear();
		updateImageMaps();
		modified = true;
		fireSeriesEvent(3, null);
	}
	
	public void validateImages(ImageValidator validator) {
		Iterator<ImageModel> iterator = images.iterator();
		while (iterator.hasNext()) {
			ImageModel image = iterator.next();
			if (!validator.isValid(image)) {
				iterator.remove();
			}
		}
		updateImageMaps();
		modified = true;
		fireSeriesEvent(4, null);
	}
	
	/**
	 * Sorts the series using a special image comparator.
	 */
	public void sortImages(ImageComparator comparator) {
		Collections.sort(images, comparator);
		updateImageMaps();
		modified = true;
		fireSeriesEvent(5, null);
	}
	
	public List<ImageModel> getAllImagesSorted(final String tagName) {
		return getAllImagesSorted(
			new Comparator<ImageModel>() {
				public int compare(ImageModel m1, ImageModel m2) {
					return ObjectTools.safeCompare(m1.getCustomAttribute(tagName), m2.getCustomAttribute(tagName));
				}
			}
		);
	}
	
	public List<ImageModel> getAllImagesSorted(Comparator<ImageModel> comparator) {
		// Sorts a copy; the series order and index maps stay unchanged.
		ArrayList<ImageModel> list = new ArrayList<ImageModel>(images.size());
		list.addAll(images);
		Collections.sort(list, comparator);
		return list;
	}
	
	/**
	 * Returns a list of the original series' images.
	 */
	public List<ImageModel> getAllImages() {
		int size = images.size();
		List<ImageModel> all = new ArrayList<ImageModel>(size); 
		Iterator<ImageModel> I = images.iterator();
		while (I.hasNext()) {
			all.add(I.next());				
		}
		return all;
	}

	public int getCurrentImageIndex() {
		return currentImageIndex;
	}
	
	/**
	 * Sets the current image index, limited to the valid range.
	 */
	public void setCurrentImageIndex(int index) {
		// Clamped to [1, count]. With 10 images, 15 becomes 10 and 0 becomes 1. With no images the
		// result is 1.
		currentImageIndex = Math.max(1, Math.min(index, getImageCount()));
	}
	
	/**
	 * Returns the current image and allows for series specific preparation steps.
	 */
	public ImageModel getCurrentImage(int renderingMode) {
		return getImageAt(currentImageIndex, false, renderingMode);
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public boolean isCopy() {
		return copy;
	}

	public ImageSeries clone(
		NoahContext ioContext, boolean cloneImages, boolean copyImageData
	) throws NoahException {
		try {
			// super.clone shares every field, so the image list, both maps, annotations, LUT and
			// listener list are replaced or reset below. Otherwise the clone would change the
			// original's state.
			ImageSeries clone = (ImageSeries) super.clone();
			clone.listenerList = null;
			String instanceUIDExt;
			synchronized (this) {
				// Gives the clone a distinct series UID. For example, UID "1.2.3" on the first
				// clone becomes "1.2.3.1.<millis>".
				instanceUIDExt = "." + ++cloneCounter + "." + System.currentTimeMillis();
			}
			clone.instanceUID = instanceUID + instanceUIDExt;
			clone.copy = true;
			clone.images = new ArrayList<ImageModel>(10);
			clone.instanceUIDMap = new HashMap<String, Integer>(10);
			clone.entityUIDMap = new HashMap<Long, Integer>(10);
			clone.annotationList = (annotationList != null) ? annotationList.clone() : null;
			clone.lut = (lut != null) ? lut.clone() : null;
			Iterator<ImageModel> I = images.iterator();
			while (I.hasNext()) {
				ImageModel image = I.next();
				if (image != null) {
					// Cloned images get "<image UID>.<clone series UID>". Without cloneImages the
					// clone holds the same image objects as the original.
					clone.addImage(cloneImages ? image.clone(image.getInstanceUID() + "." + clone.instanceUID, image.getNumber(), copyImageData, false) : image);
				}
			}
			return clone;
		}
		catch (Exception ex) {
			throw new InternalError("ImageSeries.clone(): " + ex.getMessage());
		}
	}
	
	public static interface ImageValidator {
		public boolean isValid(ImageModel image);
	}
	
	public ImageSeriesAttachment getAttachment(String ID) {
		return (attachments != null) ? attachments.get(ID) : null;
	}
	
	public void setAttachment(ImageSeriesAttachment attachment) {
		if (attachments == null) {
			attachments = new HashMap<String, ImageSeriesAttachment>();
		}
		attachments.put(attachment.getID(), attachment);
	}
	
	public ImageAnnotationList getAnnotationList() {
		return annotationList;
	}
	
	public ImageModelLUT getImageLUT() {
		return lut;
	}

	public void setImageLUT(ImageModelLUT lut) {
		this.lut = lut;
		for (ImageModel image : images) {
			if (image != null) {
				// The LUT is pushed to every non-null image, not only stored on the series.
				image.getAttributes().setImageLUT(lut);
			}
		}
	}
	
	public ImageSeriesAttributes getAttributes() {
		if (attributes == null) {
			// Created on demand, including after deserialization, since the field is transient.
			attributes = new ImageSeriesAttributes();
		}
		return attributes;
	}
	
	public void setAttributes(ImageSeriesAttributes attributes) {
		this.attributes = attributes;
	}
	
	public boolean canBeSaved() {
		return canBeSaved;
	}
	
	public void setCanBeSaved(boolean canBeSaved) {
		this.canBeSaved = canBeSaved;
	}
	
	public void onBeforeSave(NoahContext context) throws NoahException {
		
	}
	
	public void onAfterSave(NoahContext context) throws NoahException {
		
	}
	
	public ImageInfoAnnotation getOverlayTextAnnotation() {
		return overlayTextAnnotation;
	}
	
	public boolean isMultiFrame() {
		return multiFrame;
	}
	
	public void setMultiFrame(boolean multiFrame) {
		this.multiFrame = multiFrame;
	}

	/**
	 * Disposes all internal references to this frozen image series.
	 * Performs immediate disposing only if no internal reference counter is > 0.
	 */
	public void dispose() {
		// Each increaseReferences call absorbs one dispose call. After two increases, only the
		// third dispose tears the series down.
		if (referenceCounter > 0) {
			referenceCounter--;
			return;
		}
		this.instanceUID = null;
		this.thumbnail = null;
		if (images != null) {
			for (ImageModel im : images) {
				if (im != null) {
					// Image buffers are released in every case, even for shared series and copies.
					im.disposeBuffer(false);
				}
			}
		}
		if (!shared) {
			if (images != null) {
				// A copy never disposes its images, only clears its list, since it may hold the
				// original's image objects.
				if (!copy) {
					Iterator<ImageModel> I = images.iterator();
					while (I.hasNext()) {
						ImageModel image = I.next();
						if (image != null) {
							image.dispose();
						}
					}
				}
				images.clear();
				images = null;
			}
			if (instanceUIDMap != null) {
				instanceUIDMap.clear();
				instanceUIDMap = null;
			}
			if (entityUIDMap != null) {
				entityUIDMap.clear();
				entityUIDMap = null;
			}
		}
		else {
			// When shared, the collections are only dropped, not cleared, so other holders of the
			// same list or maps keep their contents.
			images = null;
			instanceUIDMap = null;
			entityUIDMap = null;
		}
		if (attachments != null) {
			attachments.clear();
			attachments = null;
		}
		if (annotationList != null) {
			annotationList.dispose();
			annotationList = null;
		}
		if (listenerList != null) {
			EventListener[] cache = listenerList.getListeners(ImageModelListener.class);
			for (int i = cache.length - 1; i >= 0; i--) {
				listenerList.remove(ImageModelListener.class, (ImageModelListener)cache[i]);
			}
			listenerList = null;
		}
		attributes = null;
	}
	
	public boolean isDisposed() {
		// After dispose, indexOf returns -1, map updates do nothing and getImageCount returns 0.
		return (images == null);
	}
	
	public static abstract class ImageComparator implements Comparator<ImageModel> {
		String name;
		protected boolean ascending;
		
		public ImageComparator(String name, boolean ascending) {
			this.name = name;
			this.ascending = ascending;
		}
		
		public abstract int compare(ImageModel model1, ImageModel model2);
		
		public String getName() {
			return name;
		}
		
		public String getLabel() {
			// The dictionary key is "Label." plus the name, e.g. "Label.Number".
			return StringDictionary.getInstance().getString("Label." + getName());
		}
	}
	
	/**
	 * Inner class that defines the grouping key.
	 */
	public class ImageSeriesGroupKey {
		/**
		 * Equality and hashing use both the group code and the value, so the same string under two
		 * grouping modes gives two different keys.
		 */
		int code;
		String value;
		
		public ImageSeriesGroupKey(int code, String value) {
			this.code = code;
			// A missing tag value becomes the code as text, e.g. code 1 with no echo time gives
			// "1". All images lacking that tag then fall into one shared group instead of failing
			// on a null value.
			this.value = (value == null) ? ("" + code) : value;
		}
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = (value == null) ? ("" + code) : value;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ImageSeriesGroupKey) {
				ImageSeriesGroupKey gpKey = (ImageSeriesGroupKey)obj;
				return (this.code == gpKey.code) && (this.value.equals(gpKey.value));
			}
			return false;
		}
		@Override
		public int hashCode() {
			// Consistent with equals. The value is never null after construction or setValue, so
			// this cannot throw.
			return value.hashCode() ^ code;
		}
		public String toString() {
			return code + " -> " + value;
		}
	}
}
