/*
 * Wraps a parsed DICOM object as an image model and builds its pixel source either at construction
 * or lazily in getSource. Lazy loading reads the object from the patient image file store or from
 * a gzip `.dcm.gz` cache file, reusing a shared multi-frame holder when one exists.
 * constructSourceImage chooses grayscale or RGB initialization from the photometric
 * interpretation, then sets window presets and rescale values. Custom attributes are read from
 * DICOM tags into a lazily built map. Slice geometry and orientation are cached from
 * ImageOrientationPatient and cleared whenever the image transformation rewrites those tags.
 * Cloning copies the DICOM object and, for a virtual clone, writes it to temporary files that the
 * clone later loads from.
 */
package com.elvovia.medical.imaging.model;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageFiles;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.dicom.DicomImageComparators;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.dicom.ImageModelSourceElement;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.OrientationOfSlice;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.common.tools.StringTools;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

/**
 * The model's state sits in imageDefinition, and most methods read tags from it directly. Any
 * method that reads a tag from imageDefinition needs it to be non-null, which holds until dispose
 * sets it to null.
 */
public class DicomImageModel extends ImageModel {
    private static final long serialVersionUID = 8533828330757195862L;

    /** Maximum angle of difference between 2 planes to allow a geometric synchronization */
    public static final double MAX_SYNCHRONIZATION_ANGLE = (Math.PI / 4);

    /** Private tag holding the decoded image sources */
    private static final int TAG_IMAGE_MODEL_SOURCE = 0x77770007;

    /**
     * The parsed DICOM object. It is replaced by lazy loading and by clearPrivateTags. Geometry
     * tags are rewritten by applyImageTransformation, resample and compressLossy store their new
     * sources in it, and dispose clears it and sets it to null.
     */
    DicomObject imageDefinition;
    /**
     * The syntax write uses for output. The cached-files constructor leaves it null.
     */
    TransferSyntax transferSyntax;

    /**
     * Index of this image's frame, both in the shared multi-frame holder and in the source array
     * decoded from PixelData.
     */
    int frameNumber;

    /**
     * Built on first access. After getCustomAttributes it holds the base model's attributes merged
     * with the DICOM-derived ones, whose keys start with "dicom.attribute.".
     */
    transient Map<String, CustomAttribute> customAttributes;

    /**
     * Built from ImageOrientationPatient on demand and cleared by resetGeometry and by
     * applyImageTransformation.
     */
    transient GeometryOfSlice geometry;
    /**
     * When set, getSource reads the DICOM object from this store. The stream is gunzipped unless
     * the files are external.
     */
    PtsMedicalImageFiles imageFiles;

    /**
     * Element 0 is the image file, and only a name ending in ".dcm.gz" triggers a reload in
     * getSource. onClone fills it with the image file and the attribute file.
     */
    File[] cachedFiles;

    /**
     * Set to true only after a load attempt that throws nothing. onClone and disposeBuffer clear
     * it so the next getSource loads again.
     */
    boolean bufferLoaded;

    transient OrientationOfSlice orientation;

    /**
     * Plane before any transformation. applyImageTransformation captures it once, so repeated
     * transforms start from this plane and do not compound.
     */
    transient GeometryOfSlice originalGeometry;

    /** Gets the ImageNumber attribute of the DicomImageModel class */
    public static int getImageNumber(DicomObject dicom) throws NoahException {
        // Tries InstanceNumber, then ImageID, then ImageIndex, and returns the first non-negative
        // value, with -1 marking an absent tag. For example, if InstanceNumber is missing and
        // ImageID is 7, the result is 7. If none of the three is usable the result is 0.
        int nbr = dicom.getInt(Tag.InstanceNumber, -1);
        if (nbr >= 0) {
            return nbr;
        }
        nbr = dicom.getInt(Tag.ImageID, -1);
        if (nbr >= 0) {
            return nbr;
        }
        nbr = dicom.getInt(Tag.ImageIndex, -1);
        if (nbr >= 0) {
            return nbr;
        }
        return 0;
    }

    /** Constructor for the DicomImageModel object */
    public DicomImageModel(DicomObject dicom, TransferSyntax ts) throws NoahException {
        // Frame 0, black background and no image files, so the full constructor builds the pixel
        // source immediately.
        this(dicom, ts, 0, Color.black, null);
    }

    /** Constructor for the DicomImageModel object */
    public DicomImageModel(DicomObject dicom, TransferSyntax ts, int frameNumber) throws NoahException {
        this(dicom, ts, frameNumber, Color.black, null);
    }

    /** Constructor for the DicomImageModel object */
    public DicomImageModel(DicomObject dicom, TransferSyntax ts, int frameNumber, Color backGroundColor, PtsMedicalImageFiles imageFiles)
            throws NoahException {
        this.imageDefinition = dicom;
        this.transferSyntax = ts;
        this.frameNumber = frameNumber;
        this.backgroundColor = backGroundColor;

        // Without image files the pixels are decoded now, and pixel size is set only when
        // construction succeeded (a photometric interpretation is present). With image files only
        // the width and height are recorded, and decoding waits for getSource.
        if (dicom != null && imageFiles == null) {
            if (constructSourceImage()) {
                setPixelSize();
            }
        } else {
            if (dicom != null) {
                int imgW = dicom.getInt(Tag.Columns);
                int imgH = dicom.getInt(Tag.Rows);
                setAttributes(new ImageAttributes(imgW, imgH));
            }
        }

        if (dicom != null) {
            try {
                // Failures in deriving the number or UID are swallowed so the model is still
                // created, just without an ID.
                setID(getImageNumber(dicom), dicom.getString(Tag.SOPInstanceUID));
            } catch (Exception e) {
            }
        }
        this.imageFiles = imageFiles;
    }

    /** Constructor for the DicomImageModel object */
    public DicomImageModel(DicomObject dicom, int frameNumber, Color backGroundColor, File[] files) {
        // Used for cached images. dicom must be non-null because its Columns and Rows are read
        // without a check. No pixels are decoded here; getSource reads them from files[0] later.
        this.imageDefinition = dicom;
        this.transferSyntax = null;
        this.frameNumber = frameNumber;
        this.backgroundColor = backGroundColor;
        try {
            setID(getImageNumber(dicom), dicom.getString(Tag.SOPInstanceUID));
        } catch (Exception e) {
        }
        int imgW = dicom.getInt(Tag.Columns);
        int imgH = dicom.getInt(Tag.Rows);
        setAttributes(new ImageAttributes(imgW, imgH));
        this.cachedFiles = files;
    }

    /** Gets the ContextSummary attribute of the DicomImageModel object */
    public String getContextSummary() {
        String summary = null;
        // PatientName is parsed into components. The summary is the family name, then a space and
        // the given name when present. For "FAMILY^GIVEN" with a study date this gives "FAMILY
        // GIVEN, dd/MM/yyyy".
        PersonName pnPatient = new PersonName(imageDefinition.getString(Tag.PatientName));
        if (pnPatient != null) {
            String patientName = StringTools.emptyForNull(pnPatient.get(PersonName.FAMILY));
            if (pnPatient.get(PersonName.GIVEN) != null) {
                patientName = patientName + " " + pnPatient.get(PersonName.GIVEN);
            }
            // Day/month/year format. When StudyDate is absent the date part and its comma are
            // omitted.
            DateFormat s = new SimpleDateFormat("dd/MM/yyyy");
            Date studyDate = imageDefinition.getDate(Tag.StudyDate);
            summary = patientName + ((studyDate != null) ? ", " + s.format(studyDate) : "");
        }
        if (summary == null) {
            summary = "";
        }
        return summary;
    }

    /** Gets the TransferSyntax attribute of the DicomImageModel object */
    public TransferSyntax getTransferSyntax() {
        return transferSyntax;
    }

    /** Removes the private tags from the image definition */
    public void clearPrivateTags() {
        // excludePrivate yields a DicomObject without private tags, and this reference is replaced
        // with it.
        imageDefinition = imageDefinition.excludePrivate();
    }

    /** Sets the PixelSize attribute of the DicomImageModel object */
    protected void setPixelSize() {
        if (imageDefinition == null) {
            return;
        }
        // A default of {0, 0} when PixelSpacing is missing, which gives a zero pixel size.
        double[] pixelSizes = imageDefinition.getDoubles(Tag.PixelSpacing, new double[]{0, 0});
        // DICOM gives the row spacing (pixel height) first, then the column spacing (width).
        double psx = pixelSizes[1];
        double psy = pixelSizes[0];

        // A slice thickness of 0 when the tag is absent.
        double sliceThickness = imageDefinition.getDouble(Tag.SliceThickness, 0);

        getAttributes().setPixelSize(psx, psy, sliceThickness);
    }

    /** Gets the Source attribute of the DicomImageModel object, loading the image file first if needed */
    public ImageModelSource getSource() {
        // The file is read at most once until bufferLoaded is cleared again.
        if (!bufferLoaded) {
            FileChannel fc = null;
            try {
                // false: an existing holder is looked up but not created here.
                MultiFrameSources mfs = getMultiFrameSources(false);
                if (imageFiles != null) {
                    if (mfs != null) {
                        // Reuses the definition another frame of the same object already decoded,
                        // so the file need not be read again.
                        imageDefinition = mfs.getImageDefinition();
                    }
                    // The file is read only when there is no holder, or when the holder has no
                    // definition or no frame sources yet.
                    if (mfs == null || (imageDefinition == null || mfs.frameSources == null)) {
                        fc = imageFiles.getImageFileInputStream().getChannel();
                        InputStream inputStream = Channels.newInputStream(fc);
                        DicomInputStream tmp = null;
                        // Files in the internal store are gzip-compressed; external files hold
                        // plain DICOM.
                        if (!imageFiles.isExternal()) {
                            tmp = new DicomInputStream(new BufferedInputStream(new GZIPInputStream(inputStream), 65536));
                        } else {
                            tmp = new DicomInputStream(new BufferedInputStream(inputStream, 65536));
                        }
                        imageDefinition = tmp.readDicomObject();
                        if (mfs != null) {
                            // Fills the holder so the other frames of this object can skip reading
                            // the file.
                            mfs.initialize(imageDefinition);
                        }
                    }
                    if (constructSourceImage()) {
                        setPixelSize();
                    }
                } else if (cachedFiles != null && cachedFiles[0].getName().endsWith(".dcm.gz")) {
                    if (mfs != null) {
                        imageDefinition = mfs.getImageDefinition();
                    }
                    if (mfs == null || (imageDefinition == null || mfs.frameSources == null)) {
                        // Only a DICOM cache (.dcm.gz) is read, as gzip; a lossy cache (.img)
                        // holds the serialized models, whose coded sources stay in memory.
                        fc = (new FileInputStream(cachedFiles[0])).getChannel();
                        InputStream inputStream = Channels.newInputStream(fc);
                        DicomInputStream tmp = new DicomInputStream(new BufferedInputStream(new GZIPInputStream(inputStream), 65536));
                        imageDefinition = tmp.readDicomObject();
                        if (mfs != null) {
                            mfs.initialize(imageDefinition);
                        }
                    }
                    if (constructSourceImage()) {
                        setPixelSize();
                    }
                }
                // Not reached when an exception is thrown. An interrupted or closed channel is
                // therefore ignored silently and leaves the flag false, so a later call tries
                // again.
                bufferLoaded = true;
            } catch (ClosedByInterruptException cbi) {
            } catch (ClosedChannelException ce) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fc != null) {
                        // The channel is closed whether or not the read succeeded; errors from
                        // closing are ignored.
                        fc.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Series-level attributes are applied on every call, even when the buffer was already
        // loaded.
        if (series != null) {
            series.getAttributes().applyTo(this);
        }
        return super.getSource();
    }

    /** Reads the DICOM object from the stream and builds the source image */
    public void read(InputStream inputStream, ProgressReporter reporter) throws NoahException {
        DicomInputStream tmp;
        try {
            // The 64 KiB buffer is the same size the lazy loader uses. The stream is closed once
            // the object has been read.
            tmp = new DicomInputStream(new BufferedInputStream(inputStream, 65536));
            DicomObject dcmObj = tmp.readDicomObject();
            tmp.close();
            this.imageDefinition = dcmObj;
        } catch (Exception e) {
            // Read failures propagate. Failures in building the source are only printed, so read
            // returns with a definition but possibly without a source.
            throw NoahException.toNoahException(e);
        }
        try {
            constructSourceImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imageDefinition != null) {
            setPixelSize();
        }
    }

    /** Writes the image definition with its pixels as a DICOM file */
    public void write(OutputStream outputStream, ProgressReporter reporter) throws NoahException {
        DicomOutputStream tmp;
        try {
            // Copies the current pixels into PixelData first, so the written file reflects
            // resampled or compressed pixels rather than the originals.
            loadImagePixels();
            tmp = new DicomOutputStream(outputStream);
            tmp.setTransferSyntax(transferSyntax);
            tmp.writeDicomFile(imageDefinition);
            tmp.close();
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        }
    }

    /** Gets the BigEndian attribute of the DicomImageModel object */
    public boolean isBigEndian() {
        boolean bigEndian = false;
        // The byte order comes from the private source element when present, otherwise from
        // PixelData, and is little-endian when both are absent.
        ImageModelSourceElement ise = (com.elvovia.medical.imaging.dicom.ImageModelSourceElement) imageDefinition.get(TAG_IMAGE_MODEL_SOURCE);
        if (ise != null) {
            bigEndian = ise.bigEndian();
        } else {
            DicomElement pixelData = imageDefinition.get(Tag.PixelData);
            if (pixelData != null)
                bigEndian = pixelData.bigEndian();
        }
        return bigEndian;
    }

    /** Puts the current image pixels into the pixel data of the image definition */
    public void loadImagePixels() {
        byte[] pixels = getImagePixels();
        if (pixels != null) {
            // Stored as OW in the byte order isBigEndian reports. When the buffer is not short[]
            // no pixels are produced and PixelData is left untouched.
            imageDefinition.putBytes(Tag.PixelData, VR.OW, pixels, isBigEndian());
        }
    }

    /** Gets the ImagePixels attribute of the DicomImageModel object */
    public byte[] getImagePixels() {
        byte[] imageBuffer = null;
        ImageModelSourceElement ise = (com.elvovia.medical.imaging.dicom.ImageModelSourceElement) imageDefinition.get(TAG_IMAGE_MODEL_SOURCE);
        // Takes the first source of the private element. Otherwise it calls getSource, which may
        // trigger a full lazy load.
        ImageModelSource ims = (ise != null) ? ise.getSources()[0] : getSource();
        Object buffer = ims.getBuffer();
        // Only 16-bit buffers are converted. For any other buffer type the method returns null.
        if (short[].class.isAssignableFrom(buffer.getClass())) {
            short imgBufferShorts[] = (short[]) buffer;
            short pixel;
            int length = imgBufferShorts.length;
            // Two bytes per sample: a 512x512 buffer of 262144 shorts gives 524288 bytes.
            imageBuffer = new byte[(length * 2)];
            int i = 0;
            // For the pixel 0x1234, big-endian writes 0x12 then 0x34, and little-endian writes
            // 0x34 then 0x12.
            if (isBigEndian()) {
                for (int c = 0; c < length; c++) {
                    pixel = imgBufferShorts[c];
                    imageBuffer[i] = (byte) ((pixel >> 8) & 0xFF);
                    i++;
                    imageBuffer[i] = (byte) (pixel & 0xFF);
                    i++;
                }
            } else {
                for (int c = 0; c < length; c++) {
                    pixel = imgBufferShorts[c];
                    imageBuffer[i] = (byte) (pixel & 0xFF);
                    i++;
                    imageBuffer[i] = (byte) ((pixel >> 8) & 0xFF);
                    i++;
                }
            }
        }
        return imageBuffer;
    }

    /** Gets the ImageDefinition attribute of the DicomImageModel object */
    public DicomObject getImageDefinition() throws NoahException {
        return imageDefinition;
    }

    /** Gets the sortingComparators attribute of the DicomImageModel object */
    public ImageSeries.ImageComparator[] getSortingComparators(boolean ascending) {
        // Modality must be present. "MR" selects the MR comparators; every other modality uses the
        // default set.
        String modality = imageDefinition.getString(Tag.Modality);
        if (modality.equals("MR")) {
            return ascending ? DicomImageComparators.CMP_MR_ASC : DicomImageComparators.CMP_MR_DESC;
        }
        return ascending ? DicomImageComparators.CMP_DEFAULT_ASC : DicomImageComparators.CMP_DEFAULT_DESC;
    }

    /** Returns the value of the integer, or the default value if it is null */
    protected int getIntValue(Integer i, int defaultVal) {
        return (i != null) ? i : defaultVal;
    }

    /** Gets the MultiFrameSources attribute of the DicomImageModel object */
    public MultiFrameSources getMultiFrameSources(boolean create) throws NoahException {
        if (imageDefinition == null) {
            return null;
        }
        // A holder exists only for multi-frame objects; create decides whether a missing one is
        // made.
        return isMultiFrame() ? MultiFrameSources.get(this, create) : null;
    }

    /** Gets the Source attribute of the DicomImageModel object */
    protected ImageModelSource extractSource() throws NoahException {
        ImageModelSource src = null;
        MultiFrameSources mfs = getMultiFrameSources(false);
        if (mfs != null) {
            // The shared holder is tried first so frames of one object share a decode.
            src = mfs.getFrameSource(frameNumber);
        }
        if (src == null) {
            // Otherwise, when PixelData exists, all frame sources are decoded and the one at
            // frameNumber is taken.
            ImageModelSource[] sources = imageDefinition.get(Tag.PixelData) != null ? DicomTools.getImageModelSources(imageDefinition) : null;
            src = (sources != null) ? sources[frameNumber] : null;
        }
        if (src != null) {
            // Tags the source with this model's current instance UID, which differs from
            // originalInstanceUID after cloning.
            src.setInstanceUID(instanceUID);
        }
        return src;
    }

    /** Initializes a grayscale image, inverted if requested */
    protected void initializeGray(boolean invert) throws NoahException {
        // BitsAllocated only decides the empty-image type used when no source can be extracted.
        int nBitsPerSample = imageDefinition.getInt(Tag.BitsAllocated);
        int imgW = imageDefinition.getInt(Tag.Columns);
        int imgH = imageDefinition.getInt(Tag.Rows);
        // Uses the original instance UID, not the current one.
        String instanceUID = this.originalInstanceUID;
        int number = getImageNumber(imageDefinition);
        ImageModelSource ims = extractSource();
        if (ims != null) {
            // invert is true for MONOCHROME1, where low values display bright.
            initialize(instanceUID, number, ims, backgroundColor, invert);
        } else {
            // 11: 16-bit gray, 10: 8-bit gray
            initializeEmpty(instanceUID, number, imgW, imgH, (nBitsPerSample > 8) ? 11 : 10,
                    backgroundColor, true);
        }
    }

    /** Initializes a color image */
    protected void initializeColor() throws NoahException {
        int imgW = imageDefinition.getInt(Tag.Columns);
        int imgH = imageDefinition.getInt(Tag.Rows);
        String instanceUID = this.originalInstanceUID;
        int number = getImageNumber(imageDefinition);
        ImageModelSource ims = extractSource();
        if (ims != null) {
            initialize(instanceUID, number, ims, backgroundColor, false);
        } else {
            // Falls back to an empty color image of the definition's size when no source could be
            // extracted.
            initializeEmpty(instanceUID, number, imgW, imgH, 1, backgroundColor, true);
        }
    }

    /** Resamples the image and stores the new source in the image definition */
    public void resample(final int width, final int height, final boolean highQuality) throws NoahException {
        // The base class resamples. The new source is then stored in the definition's private
        // source element and the old pixels are cleared, so the definition stays consistent with
        // the resized image.
        super.resample(width, height, highQuality);
        DicomTools.setImageModelSources(imageDefinition, new ImageModelSource[]{getSource()});
        DicomTools.clearPixels(imageDefinition);
    }

    /** Compresses the image and stores the new source in the image definition */
    public void compressLossy(final float quality, final boolean synchronous) throws NoahException {
        // Same bookkeeping as resample, here after lossy compression.
        super.compressLossy(quality, synchronous);
        DicomTools.setImageModelSources(imageDefinition, new ImageModelSource[]{getSource()});
        DicomTools.clearPixels(imageDefinition);
    }

    /** Gets the CustomAttribute attribute of the DicomImageModel object */
    public CustomAttribute getCustomAttribute(String name) {
        // Lazy load. Any load failure is swallowed, leaving whatever was added before the
        // exception. Unlike getCustomAttributes, this path does not merge in the base attributes.
        if (customAttributes == null) {
            customAttributes = new LinkedHashMap<>();
            try {
                loadCustomAttributes();
            } catch (Exception e) {
            }
        }
        // Keys carry the "dicom.attribute." prefix. Names without it fall through to the base
        // class.
        if (customAttributes.containsKey(name)) {
            return customAttributes.get(name);
        }

        return super.getCustomAttribute(name);
    }

    /** Gets the CustomAttributes attribute of the DicomImageModel object */
    public Map<String, CustomAttribute> getCustomAttributes() {
        if (customAttributes == null) {
            // The map must exist before loading, because each addCustomAttribute call comes back
            // here and must find it non-null rather than recurse.
            customAttributes = new LinkedHashMap<>();
            try {
                loadCustomAttributes();
            } catch (Exception e) {
            }
            // The base attributes come first and the DICOM ones overwrite any equal keys. The
            // merged map then becomes the cache.
            Map<String, CustomAttribute> modelAttributes = super.getCustomAttributes();
            modelAttributes.putAll(customAttributes);
            customAttributes = modelAttributes;
        }
        return customAttributes;
    }

    /** Adds a feature to the CustomAttribute attribute of the DicomImageModel object */
    public void addCustomAttribute(String name, Object value, String text) {
        addCustomAttribute(name, value, text, null);
    }

    /** Adds a feature to the CustomAttribute attribute of the DicomImageModel object */
    public void addCustomAttribute(String name, Object value, String text, String unit) {
        StringDictionary dictionary = StringDictionary.getInstance();
        // Text is derived only when none is given. Booleans use the dictionary's true/false
        // labels; everything else uses toString.
        if (value != null && text == null) {
            if (value instanceof Boolean) {
                text = dictionary.getString(((Boolean) value).booleanValue() ? "Label.boolean.true" : "Label.boolean.false");
            } else {
                text = value.toString();
            }
        }
        // Attributes whose text is null or empty are dropped, which skips absent tags.
        if (text == null || text.equals("")) {
            return;
        }
        if (unit != null) {
            // For example, 5.0 with unit "mm" becomes "5.0 mm".
            text = text + " " + unit;
        }

        getCustomAttributes();
        // The stored CustomAttribute keeps the bare name; only the map key is prefixed.
        customAttributes.put("dicom.attribute." + name, new CustomAttribute(name, value, text));
    }

    /** Loads the custom attributes from the DICOM tags */
    protected void loadCustomAttributes() throws NoahException {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String modality = imageDefinition.getString(Tag.Modality);
            // Requires six values. A missing tag fails at the next line, before any attribute is
            // added, and the failure is rethrown.
            double[] orientations = imageDefinition.getDoubles(Tag.ImageOrientationPatient);
            // Two decimals per component: a row direction of 1, 0, 0 gives "[1.00, 0.00, 0.00]".
            String orientX = String.format("[%3.2f, %3.2f, %3.2f]", orientations[0], orientations[1], orientations[2]);
            String orientY = String.format("[%3.2f, %3.2f, %3.2f]", orientations[3], orientations[4], orientations[5]);
            addCustomAttribute("ImageOrientationPatientX", orientX, null);
            addCustomAttribute("ImageOrientationPatientY", orientY, null);
            addCustomAttribute("PatientPosition", imageDefinition.getString(Tag.PatientPosition), null);
            addCustomAttribute("InstitutionName", imageDefinition.getString(Tag.InstitutionName), null);
            addCustomAttribute("Modality", modality, null);
            addCustomAttribute("Manufacturer", imageDefinition.getString(Tag.Manufacturer), null);
            addCustomAttribute("ManufacturerModelName", imageDefinition.getString(Tag.ManufacturerModelName), null);
            addCustomAttribute("Laterality", imageDefinition.getString(Tag.Laterality), null);
            addCustomAttribute("BodyPartExamined", imageDefinition.getString(Tag.BodyPartExamined), null);
            // The sequence's strings become the value and its first string the text.
            addCustomAttribute("AnatomicRegion", imageDefinition.getStrings(Tag.AnatomicRegionSequence),
                    imageDefinition.getString(Tag.AnatomicRegionSequence));
            addCustomAttribute("ViewPosition", imageDefinition.getString(Tag.ViewPosition), null);
            addCustomAttribute("ImageType", imageDefinition.getStrings(Tag.ImageType), imageDefinition.getString(Tag.ImageType));

            Date date = DicomTools.getAcquisitionDate(imageDefinition);
            // Shown as dd/MM/yyyy HH:mm.
            addCustomAttribute("AcquisitionDate", date, fmt.format(date));
            addCustomAttribute("ImageNumber", getImageNumber(imageDefinition), null);

            // Only MR has modality-specific attributes filled in here.
            if (modality.equals("MR")) {
                addMRIDicomAttributes();
            } else if (modality.equals("CT")) {
                addCTDicomAttributes();
            }
            // For example, 512 columns, 512 rows and 12 bits stored give "512x512 12bit".
            addCustomAttribute("ImageResolution", (imageDefinition.getInt(Tag.Columns) + "x" + imageDefinition.getInt(Tag.Rows) + " "
                    + imageDefinition.getInt(Tag.BitsStored) + "bit"), null);

            String[] directions = imageDefinition.getStrings(Tag.PatientOrientation);
            // PatientOrientation lists the row direction first and the column direction second;
            // both are needed.
            if (directions != null && directions.length > 1) {
                addCustomAttribute("PatientColumnDirection", directions[1], null);
                addCustomAttribute("PatientRowDirection", directions[0], null);
            }
            // A Double value becomes text through toString and gains the "mm" unit.
            addCustomAttribute("SliceThickness", imageDefinition.getDouble(Tag.SliceThickness), null, "mm");
            addCustomAttribute("SliceLocation", imageDefinition.getDouble(Tag.SliceLocation), null);
            addCustomAttribute("ContrastBolusAgent", imageDefinition.getString(Tag.ContrastBolusAgent), null);
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        }
    }

    /** Adds the MR specific custom attributes */
    protected void addMRIDicomAttributes() {
        addCustomAttribute("ScanningSequence", imageDefinition.getString(Tag.ScanningSequence), null);
        addCustomAttribute("MRAcquisitionType", imageDefinition.getString(Tag.MRAcquisitionType), null);
        addCustomAttribute("RepetitionTime", imageDefinition.getDouble(Tag.RepetitionTime), null, "msec");
        addCustomAttribute("EchoTime", imageDefinition.getDouble(Tag.EchoTime), null, "msec");
        addCustomAttribute("EchoTrainLength", imageDefinition.getInt(Tag.EchoTrainLength), null);
        addCustomAttribute("InversionTime", imageDefinition.getDouble(Tag.InversionTime), null, "msec");
        addCustomAttribute("TriggerTime", imageDefinition.getDouble(Tag.TriggerTime), null, "msec");
        addCustomAttribute("PercentPhaseFieldOfView", imageDefinition.getDouble(Tag.PercentPhaseFieldOfView), null);
        addCustomAttribute("ImagedNucleus", imageDefinition.getString(Tag.ImagedNucleus), null);
        addCustomAttribute("SequenceName", imageDefinition.getString(Tag.SequenceName), null);
        String angio = imageDefinition.getString(Tag.AngioFlag);
        // A Boolean value is rendered with the dictionary's localized labels.
        addCustomAttribute("Angio", (angio != null && angio.equals("Y")), null);
        addCustomAttribute("EchoNumber", imageDefinition.getInt(Tag.EchoNumbers), null);
        addCustomAttribute("MagneticFieldStrength", imageDefinition.getDouble(Tag.MagneticFieldStrength), null, "T");
        addCustomAttribute("SpacingBetweenSlices", imageDefinition.getDouble(Tag.SpacingBetweenSlices), null, "mm");
        addCustomAttribute("PixelBandwidth", imageDefinition.getDouble(Tag.PixelBandwidth), null, "Hz/pixel");
        addCustomAttribute("HeartRate", imageDefinition.getInt(Tag.HeartRate), null, "beats/min");
        addCustomAttribute("ReconstructionDiameter", imageDefinition.getDouble(Tag.ReconstructionDiameter), null, "mm");
        addCustomAttribute("ReceiveCoilName", imageDefinition.getString(Tag.ReceiveCoilName), null);
        addCustomAttribute("TransmitCoilName", imageDefinition.getString(Tag.TransmitCoilName), null);
        addCustomAttribute("AcquisitionMatrix", imageDefinition.getString(Tag.AcquisitionMatrix), null);
        addCustomAttribute("FlipAngle", imageDefinition.getDouble(Tag.FlipAngle), null);
        addCustomAttribute("SAR", imageDefinition.getDouble(Tag.SAR), null, "Watt/Kg");
        String var = imageDefinition.getString(Tag.VariableFlipAngleFlag);
        addCustomAttribute("VariableFlipAngle", (var != null && var.equals("Y")), null);
        addCustomAttribute("TemporalPosID", imageDefinition.getInt(Tag.TemporalPositionIdentifier), null);
    }

    /** Adds the CT specific custom attributes */
    protected void addCTDicomAttributes() {
    }

    /** Builds the source image from the image definition; returns false if there is no photometric interpretation */
    protected boolean constructSourceImage() throws NoahException {
        try {
            // Dispatch examples: MONOCHROME1 with one sample is inverted gray; PALETTE COLOR with
            // one sample goes through the gray path uninverted; RGB with 3 samples and 8 bits
            // allocated is color. Anything else, such as 16-bit RGB, throws.
            final int bitsAllocated = imageDefinition.getInt(Tag.BitsAllocated);
            final int nSamples = imageDefinition.getInt(Tag.SamplesPerPixel);
            final String color = imageDefinition.getString(Tag.PhotometricInterpretation);
            // Without a photometric interpretation nothing is built and false is returned. Callers
            // then skip setPixelSize.
            if (color == null) {
                return false;
            }
            final boolean monochrome = color.equals("MONOCHROME1") || color.equals("MONOCHROME2");
            final boolean invert = color.equals("MONOCHROME1");
            final boolean palette = color.equals("PALETTE COLOR");
            // grayscale
            if ((monochrome || palette) && nSamples == 1) {
                initializeGray(invert);
            } else if (!monochrome && (nSamples == 3) && (bitsAllocated <= 8)) {
                // RGB
                initializeColor();
            } else {
                // This is wrapped into a NoahException by the catch below, like any other failure
                // here.
                throw new DicomCodingException("Unsupported image photometric interpretation or bit depth");
            }
            // Must run after initialization, because the default preset reads the value range of
            // the newly set modelSource.
            getWindowPresets(monochrome);
            return true;
        } catch (Exception e) {
            throw NoahException.toNoahException(e);
        }
    }

    /** Sets up the window presets, the current window and the rescale values */
    protected void getWindowPresets(boolean monochrome) throws NoahException {
        ImageAttributes imgAtts = getAttributes();

        ArrayList<ImageWindowPreset> windowPresets = DicomTools.getWindowPresets(imageDefinition);

        // Used only when the DICOM object has no window presets of its own.
        if (windowPresets.isEmpty()) {
            // create default
            int[] range = modelSource.getValueRange();
            int b = (range[1] - range[0]);
            // Width is the full value range and center is its midpoint. For example, a range of
            // [0, 4095] gives width 4095 and center 0 + 4095/2 = 2047 (integer division).
            windowPresets.add(new ImageWindowPreset("default", range[0] + (b / 2), b));
        }
        imgAtts.setWindowPresets(windowPresets);
        // When a lookup table exists the window is fixed at center 128 and width 256. Otherwise
        // the first preset decides it.
        if (getImageLUT(true) != null) {
            imgAtts.setWindow(128, 256);
        } else {
            ImageWindowPreset preset = imgAtts.getFirstWindowPreset();
            int w = preset.getWindowWidth();
            imgAtts.setWindow(preset.getWindowCenter(), w);
        }
        // The slope defaults to 1.0 when RescaleSlope is absent.
        modelSource.setValuesSlope(imageDefinition.getDouble(Tag.RescaleSlope, 1.0));
        modelSource.setValuesIntercept(imageDefinition.getDouble(Tag.RescaleIntercept));
    }

    /** Copies the image definition to the clone; a virtual clone is written to temporary cache files */
    protected void onClone(ImageModel clone, boolean scale, boolean virtualClone) throws NoahException {
        // The base copy runs first. The clone's instanceUID and number are written into its own
        // DICOM copy below.
        super.onClone(clone, scale, virtualClone);
        // Both the original and the clone are marked unloaded, so each reloads on its next
        // getSource.
        bufferLoaded = false;
        ((DicomImageModel) clone).bufferLoaded = false;
        ((DicomImageModel) clone).imageDefinition = DicomTools.clone(imageDefinition);
        ((DicomImageModel) clone).imageDefinition.putString(Tag.SOPInstanceUID, VR.UI, clone.instanceUID);

        ((DicomImageModel) clone).imageDefinition.putInt(Tag.InstanceNumber, VR.IS, clone.number);

        // A virtual clone is saved as <uid>.dcm.gz plus <uid>.att in the temp "clone" folder. The
        // clone then has those as cached files and no image files, so getSource takes the .dcm.gz
        // path.
        if (virtualClone) {
            FileOutputStream fos1 = null;
            FileOutputStream fos2 = null;
            try {
                File cloneDir = new File(EntitiesSetup.getTempFolder(), "clone");
                FileTools.ensureFolderExists(cloneDir);
                File imageFile = new File(cloneDir, clone.instanceUID + ".dcm.gz");
                try {
                    fos1 = new FileOutputStream(imageFile);
                    // Gzip here matches the gzip read of ".dcm.gz" caches in getSource.
                    OutputStream outputStream = new BufferedOutputStream(new GZIPOutputStream(fos1), 65535);
                    ((DicomImageModel) clone).write(outputStream, null);
                    // Closing the wrapper finishes the gzip stream before the file stream is
                    // closed in finally.
                    outputStream.close();
                } catch (Exception e) {
                    throw NoahException.toNoahException(e);
                } finally {
                    if (fos1 != null)
                        try {
                            fos1.close();
                        } catch (Exception e) {
                            throw NoahException.toNoahException(e);
                        }
                }
                File attFile = new File(cloneDir, clone.instanceUID + ".att");

                try {
                    fos2 = new FileOutputStream(attFile);
                    ArrayList<Serializable> toStream = new ArrayList<Serializable>();
                    // The clone's attributes are serialized into the companion ".att" file.
                    toStream.add(clone.getAttributes());
                    ObjectToolsZip.objectToStream(toStream, fos2, false);
                } catch (Exception e) {
                    throw NoahException.toNoahException(e);
                } finally {
                    if (fos2 != null)
                        try {
                            fos2.close();
                        } catch (Exception e) {
                            throw NoahException.toNoahException(e);
                        }
                }
                ((DicomImageModel) clone).cachedFiles = new File[]{imageFile, attFile};
                ((DicomImageModel) clone).imageFiles = null;
            } catch (Exception e) {
                throw NoahException.toNoahException(e);
            }
        }
    }

    /** Gets the FrameNumber attribute of the DicomImageModel object */
    public int getFrameNumber() {
        return frameNumber;
    }

    /** Gets the Geometry attribute of the DicomImageModel object */
    public GeometryOfSlice getGeometry(boolean current) {
        // current=false gives the untransformed plane, triggering applyImageTransformation once if
        // it has not been captured.
        if (current) {
            return getGeometry();
        } else {
            if (originalGeometry == null) {
                applyImageTransformation();
            }
            return originalGeometry;
        }
    }

    /** Gets the Geometry attribute of the DicomImageModel object */
    public GeometryOfSlice getGeometry() {
        // Null when ImageOrientationPatient is absent. Otherwise it is built once and kept until
        // reset.
        if (geometry == null && imageDefinition.containsValue(Tag.ImageOrientationPatient)) {
            geometry = new GeometryOfSlice(imageDefinition);
        }
        return geometry;
    }

    /** Gets the Orientation attribute of the DicomImageModel object */
    public OrientationOfSlice getOrientation() {
        if (orientation == null && imageDefinition.containsValue(Tag.ImageOrientationPatient)) {
            orientation = new OrientationOfSlice(imageDefinition);
        }
        return orientation;
    }

    /** Sets the Geometry attribute of the DicomImageModel object */
    public void setGeometry(GeometryOfSlice g) {
        geometry = g;
        // Cleared so the next getOrientation rebuilds it from the definition.
        orientation = null;
    }

    /** Clears the cached geometry and orientation */
    public void resetGeometry() {
        geometry = null;
        orientation = null;
    }

    /** Sets the Orientation attribute of the DicomImageModel object */
    public void setOrientation(OrientationOfSlice orientation) {
        this.orientation = orientation;
    }

    /** Gets the CachedFiles attribute of the DicomImageModel object */
    public File[] getCachedFiles() {
        return cachedFiles;
    }

    /** Sets the CachedFiles attribute of the DicomImageModel object */
    public void setCachedFiles(File[] cachedFiles) {
        this.cachedFiles = cachedFiles;
    }

    /** Disposes the buffer and the multi-frame sources */
    public void disposeBuffer(boolean managerRequest) {
        // The base buffer goes first, then the shared multi-frame holder. The cleared flag makes
        // the next getSource reload.
        super.disposeBuffer(managerRequest);
        disposeMultiFrame();
        bufferLoaded = false;
    }

    /** Applies the image transformation to the original geometry and stores the result in the image definition */
    public synchronized void applyImageTransformation() {
        ImageTransformation transform = getAttributes().getTransformation();
        if (originalGeometry == null) {
            // Captured only on the first call, before any transformed tags are written, so later
            // calls still transform the original plane.
            originalGeometry = getGeometry();
        }
        if (originalGeometry == null) {
            // Without orientation tags there is no plane to transform, so nothing changes.
            return;
        }
        Rectangle3d plane = transform.transform(originalGeometry.getSlicePlane());
        // The transformed plane is written into the definition's position and orientation tags.
        imageDefinition.putDoubles(Tag.ImagePositionPatient, VR.DS, plane.getImagePositionPatient());
        imageDefinition.putDoubles(Tag.ImageOrientationPatient, VR.DS, plane.getImageOrientationPatient());
        // Drops the cached geometry so getGeometry rebuilds it from the rewritten tags.
        resetGeometry();
    }

    /** Gets the OriginalGeometry attribute of DicomImageModel class */
    public GeometryOfSlice getOriginalGeometry() {
        return originalGeometry;
    }

    /** Sets the OriginalGeometry attribute of DicomImageModel class */
    public void setOriginalGeometry(GeometryOfSlice geo) {
        this.originalGeometry = geo;
    }

    /** Gets the BufferLoaded attribute of DicomImageModel class */
    public boolean isBufferLoaded() {
        return bufferLoaded;
    }

    /** Disposes the multi-frame sources, if any */
    protected void disposeMultiFrame() {
        try {
            // Exceptions are ignored so disposal continues.
            MultiFrameSources mfs = getMultiFrameSources(true);
            if (mfs != null) {
                mfs.dispose(this);
            }
        } catch (Exception e) {
        }
    }

    /** Releases the image definition, the custom attributes and the multi-frame sources */
    public void dispose() {
        // Must come before the definition is cleared, because getMultiFrameSources returns null
        // once imageDefinition is null.
        disposeMultiFrame();
        if (imageDefinition != null) {
            // The private source element is cleared before the object itself is cleared and
            // dropped.
            DicomTools.clearImageModelSources(imageDefinition);
            imageDefinition.clear();
            imageDefinition = null;
        }
        if (customAttributes != null) {
            customAttributes.clear();
            customAttributes = null;
        }
        super.dispose();
    }

    /** Tells whether the slice planes are close enough, and optionally share the frame of reference */
    public boolean canSynchronizeGeometrically(DicomImageModel source, boolean steletopySynchro) {
        try {
            GeometryOfSlice myGeo = getGeometry();
            GeometryOfSlice geo = source.getGeometry();
            if (myGeo == null || geo == null) {
                return false;
            }
            // Angle between slice normals against PI/4. For example, axial against coronal gives
            // 90 degrees, which is not close enough, while two axial slices give 0.
            double angle = myGeo.getNormal().angle(geo.getNormal());
            boolean angleSpaceSynchro = angle < MAX_SYNCHRONIZATION_ANGLE;
            boolean frameSynchro = getImageDefinition().getString(Tag.FrameOfReferenceUID).equals(
                    source.getImageDefinition().getString(Tag.FrameOfReferenceUID));
            // With steletopySynchro both images must also share FrameOfReferenceUID; otherwise the
            // angle alone decides.
            return steletopySynchro ? (angleSpaceSynchro && frameSynchro) : angleSpaceSynchro;
        } catch (NoahException e) {
            return false;
        }
    }

}
