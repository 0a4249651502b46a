package com.elvovia.medical.imaging.model.volume;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesAttachment;
import com.elvovia.medical.imaging.model.geometry.CoordinateSystem3d;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.Line3d;
import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.OrientationOfSlice;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.SystemTools;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;

/**
 * In-memory 3D representation of the 2D scan data of a series.
 * <p>
 * By way of terminology, the individual scan slices that comprise a given series are
 * referred to as "original slices". Each original slice has its own Z coordinate,
 * meaning that they are not necessarily equidistant along the Z axis.
 * </p><p>
 * In contrast, the various sub-slices that make up an interpolated volume all have the
 * same X and Y dimensions and are equidistant along the Z axis, spaced by the pixel depth.
 * Slices and sub-slices mutually share the same X and Y axes.
 * </p>
 */
public class SliceVolume implements ImageSeriesAttachment {

   /**
    * The various edges expressed as index pairs into the array of bounding points calculated
    * for the box.
    */
   static final int[][] edges = {
      { 0, 1 }, { 1, 2 }, { 2, 3}, { 3, 0},
      { 0, 4 }, { 1, 5 }, { 2, 6}, { 3, 7},
      { 4, 5 }, { 5, 6 }, { 6, 7}, { 7, 4}
   };
   /**
    * The various faces expressed as index groups into the edges array.
    */
   static final int[][] faces = {
      { 0, 1, 2, 3}, { 1, 6, 9, 5},
      { 6, 2, 7, 10}, { 7, 3, 4, 11},
      { 0, 5, 8, 4}, { 9, 8, 10, 11}
   };

   /**
    * Volume ID.
    */
   String id;

   /**
    * Lowest pixel value (at most zero) found in the current image.
    */
   short zeroValue;

   //
   // Properties that come (directly) from the attributes of the current image:
   //

   /**
    * Size of a pixel on the X axis, in millimeters.
    */
   float pixelWidth;
   /**
    * Size of a pixel on the Y axis, in millimeters.
    */
   float pixelHeight;
   /**
    * The maximum of pixelWidth and pixelHeight. Used for interpolating slices that
    * fall "between"/among the original slices.
    */
   float pixelDepth;
   /**
    * Position of the patient relative to the scanner.
    *
    * taken from [0018,5100].
    */
   String patientPosition;
   /**
    * Slice thickness, in millimeters.
    * <p>
    * This value is simply the thickness of an individual slice - as distinct
    * from the thickness of the volume.
    * </p>
    *
    * taken from [0018,0050].
    */
   float sliceThickness;

   //
   // Properties that are associated with the DICOM image object:
   //

   /**
    * Total volume thickness, in millimeters. (The running total of slice
    * separations for a set of original slices: the distance from the first slice's
    * centre to the last slice's.)
    */
   float volumeThickness;
   /**
    * Individual slice width, in pixels (X axis).
    */
   int imageWidth;
   /**
    * Individual slice height, in pixels (Y axis).
    */
   int imageHeight;
   /**
    * Sign of individual pixel values.
    */
   boolean imageSigned;
   /**
    * Sign offset of the pixel values.
    */
   short imageSignOffset;
   /**
    * Attributes values of the current image in the source series.
    */
   ImageAttributes imageAttributes;
   /**
    * Copy of the DICOM definition of the current image.
    */
   DicomObject imageDicom;
   /**
    * The transfer syntax of the current image.
    */
   TransferSyntax imageTransferSyntax;
   /**
    * Image orientation information.
    */
   OrientationOfSlice imageOrientation;

   /**
    * Histogram of the source image, kept under the "volume" key.
    */
   ImageHistogram imageHistogram;

   /**
    * Geometry and orientation at Z=0.
    */
   GeometryOfSlice firstImageGeometry;
   /**
    * Geometry and orientation at Z=(volume thickness).
    */
   GeometryOfSlice lastImageGeometry;

   /**
    * Array of the volume's 16-bit sub-slices.
    */
   short[][] volumeSubSlices;

   /**
    * The coordinate system of the volume.
    */
   CoordinateSystem3d coordSystem;
   /**
    * Points defining the volume's bounding rectangular prism, in coordSystem
    * coordinates.
    */
   Point3d[] boundingPoints;
   /**
    * Rectangular faces of the bounding prism.
    */
   Rectangle3d[] boundingFaces;
   /**
    * The volume's central axis, expressed in coordSystem coordinates.
    */
   LineSegment3d volumeAxis;

   /**
    * The center of the volume's bounding box.
    */
   Point3d volumeCenter;

   /**
    * Simple reference count.
    */
   int referenceCounter = 1;

   /**
    * Set once dispose() has been called.
    */
   boolean disposed;

   /**
    * Whether the slices run along a negative Z direction.
    */
   boolean negativeZaxis;

   /**
    * Link back to the series that this volume is based on.
    */
   PtsMedicalImageSeries originalSeriesEntity;

   /**
    * Reference to LUT applier for the original series JImageView.
    */
   ImageModelLUT originalSeriesLUT;

   /**
    * Utility method - retrieve the 3D volume for the current image + series combination.
    * <p>
    * The volume is looked up among the series attachments using a generated ID (derived
    * from image attributes). If one exists and isn't disposed, its reference count is
    * increased and it is returned. Otherwise a new volume is created and attached to
    * the series.
    * </p>
    * @param js The viewer seeking a volume.
    * @param reporter Progress updates are written to this object during generation operations.
    * @return The existing or just-created SliceVolume, or null if one is needed but could
    * not be generated.
    */
   public static SliceVolume getVolume(JImageView js, ProgressReporter reporter) throws NoahException {
      // Retrieve the current slice - this will determine the ID of the volume we're
      // interested in:

      DicomImageModel currentImage = (DicomImageModel)js.getCurrentImage();
      // Prefixing the class name keeps this key apart from other attachment types on the same
      // series. Images that agree on every generateVolumeID value share one volume.
      String volumeID = SliceVolume.class.getSimpleName() +
         "." + generateVolumeID(currentImage);

      SliceVolume vol = (SliceVolume)js.getSeries().getAttachment(volumeID);
      // A disposed volume is never handed out again; a new one replaces it under the same ID.
      if (vol == null || vol.isDisposed()) {
         vol = new SliceVolume(volumeID);
         if (!vol.initialize(js, reporter)) {
            return null;
         }
         // The volume is attached only after initialize succeeds, so later lookups never find a
         // failed build.
         js.getSeries().setAttachment(vol);
      } else {
         // Each reuse adds a reference, which the caller gives back through dispose().
         vol.increaseReferences();
      }
      return vol;
   }

   /**
    * Generate an ID string for the volume that's to be interpolated.
    * <p>
    * The ID combines:
    * </p>
    * <ul>
    * <li> Trigger Time [0018,1060]
    * <li> Temporal Position Identifier [0020,0100]
    * <li> Echo Time [0018,0081]
    * <li> Diffusion b-value [0018,9087]
    * <li> Flip Angle [0018,1314]
    * <li> Normal Vector
    * <li> FOV (field of view) - CALCULATED
    * </ul>
    */
   public static String generateVolumeID(DicomImageModel image) throws NoahException {
      DicomObject dicom = image.getImageDefinition();
      GeometryOfSlice geom = image.getGeometry();

      StringBuilder sb = new StringBuilder();
      // Where getString yields null, StringBuilder appends "null". Images lacking these tags still
      // get a stable, comparable ID.
      sb.append(dicom.getString(Tag.TriggerTime)).append(",");
      sb.append(dicom.getString(Tag.TemporalPositionIdentifier)).append(",");
      sb.append(dicom.getString(Tag.EchoTime)).append(",");
      sb.append(dicom.getString(Tag.DiffusionBValue)).append(",");
      sb.append(dicom.getString(Tag.FlipAngle)).append(",");
      sb.append(geom.getNormal()).append(",");

      // This is the field of view per axis: spacing 0.5 with dimension 512 gives 256.0.
      // generateOriginalSlices compares the same products with ==, so both places must compute
      // them identically.
      double spacingX = geom.getVoxelSpacing().x * geom.getDimensions().x;
      double spacingY = geom.getVoxelSpacing().y * geom.getDimensions().y;
      sb.append(spacingX).append(",").append(spacingY);
      return sb.toString();
   }

   /**
    * Constructor for interpolating a new volume.
    */
   public SliceVolume(String id) {
      this.id = id;
   }

   /**
    * Load and interpolate the volume from the series shown in the given view.
    *
    * @param js The view whose series is turned into a volume.
    * @param reporter Progress updates are written to this object.
    * @return true if the volume was interpolated successfully, false if it wasn't.
    */
   public boolean initialize(JImageView js, ProgressReporter reporter) {
      boolean bVolumeLoaded = false;

      // Free memory before loading a volume:
      System.gc();

      NoahContext context = js.getViewer().getClientContext();
      try {

         // Clone the original series:

         ImageSeries series = js.getSeries().clone(context, false, false);
         // From here on only the cloned series is read and sorted, never js.getSeries() itself.
         originalSeriesEntity = series.getSeriesEntity(context);

         // If there is an LUT on the original series, clone it as well:
         
         originalSeriesLUT = series.getImageLUT();
         if (originalSeriesLUT != null) {
            originalSeriesLUT = originalSeriesLUT.clone();
         }

         // Grab the current image from the input series:

         DicomImageModel img = (DicomImageModel)js.getCurrentImage();

         DicomObject dicom = img.getImageDefinition();
         // Pixel Spacing needs at least two values. Otherwise the indexing throws, the exception
         // is logged below and initialize returns false.
         double[] rawPixelSpacing = dicom.getDoubles(Tag.PixelSpacing);
         // DICOM gives the row spacing (pixel height) first, then the column spacing (width).
         pixelWidth = (float)rawPixelSpacing[1];
         pixelHeight = (float)rawPixelSpacing[0];
         // Sub-slices are spaced by the coarser in-plane spacing: 0.7 × 0.8 mm pixels give 0.8 mm
         // between sub-slices.
         pixelDepth = Math.max(pixelWidth, pixelHeight);
         patientPosition = dicom.getString(Tag.PatientPosition);
         sliceThickness = (float)dicom.getDouble(Tag.SliceThickness);

         // Store several bits of key data:
         // XY dimensions:
         // Sign of values
         // Sign offset, used for signed images

         ImageModelSource src = img.getSource();
         imageWidth = img.getWidth();
         imageHeight = img.getHeight();
         imageSigned = src.isSigned();
         imageSignOffset = src.getSignOffset();
         imageAttributes = img.getAttributes().clone();
         imageDicom = DicomTools.clone(img.getImageDefinition()); // Hold on to the image definition so we can use it as a metadata source
         imageTransferSyntax = img.getTransferSyntax();
         imageOrientation = new OrientationOfSlice(imageDicom); // Build this once and only this once
         imageHistogram = src.getHistogram("volume");
         negativeZaxis = false;

         // Record the geometry of the current image first:

         firstImageGeometry = img.getGeometry();

         // Sort the slices by position:

         sortSlices(series, imageDicom);

         // Calculate zeroValue as the lowest pixel value of the current image, but no more than zero:

         short[] originalData = (short[])img.getSource().getBuffer();
         // Starting from 0 caps the result at zero: a minimum of -1024 gives -1024, and an
         // all-positive image gives 0. Only the current image is scanned, and its buffer must be a
         // short[] or the cast throws.
         zeroValue = (short)0;
         for (int i = 0, count = originalData.length; i < count; i++) {
            if (originalData[i] < zeroValue) {
               zeroValue = originalData[i];
            }
         }

         reporter.reportPercentComplete(0.0f);
         // interpolate relies on every field set above (sizes, pixelDepth, zeroValue, the sorted
         // series), so this call must stay last.
         bVolumeLoaded = interpolate(js.getViewer(), series, reporter);
      } catch (Exception e) {
         // Every failure ends here, including a NoahException from interpolate. Callers only ever
         // see false.
         context.logException(e);
      }
      return bVolumeLoaded;
   }

   /**
    * @return Type ID for this volume.
    */
   @Override
   public String getID() { return id; }

   /**
    * Called whenever another user of the volume gets access to it.
    */
   public void increaseReferences() {
      referenceCounter++;
   }

   /**
    * Create volume sub-slices that are equidistant in the Z axis.
    * <p>
    * The original slices are loaded into the sub-slice array, then the sub-slices are
    * interpolated with one worker per available processor, each working on a band of
    * rows. Finally, sub-slices beyond the volume thickness are trimmed.
    * </p>
    *
    * @return false if there are fewer than 5 original slices, true otherwise.
    */
   protected boolean interpolate(
      JImagingViewer js,
      ImageSeries originalSeries,
      ProgressReporter reporter)
   throws NoahException {

      reporter.reportStatusMessage(
         StringDictionary.getInstance().getString("Messages.Notify.VolumeImageLoading"));

      ArrayList<OriginalSlice> sourceSlices = determineOriginalSlices(originalSeries, reporter);
      int sourceSliceCount = sourceSlices.size();
      // The count is taken after generateOriginalSlices has dropped the non-matching images.
      if (sourceSliceCount < 5) {
         js.alert("Messages.Error.TooFewImagesForMPR", null);
         return false;
      }

      // Now pass the generated slice frame through to the various interpolators:

      int numThreads = SystemTools.availableProcessors();
      // Each worker gets its own fitter, so no two workers share fitter state. All fitters receive
      // identical X values: slice z in mm from the first retained slice.
      InterSliceFitter[] interpolators = new InterSliceFitter[numThreads];

      for (int threadNum = 0; threadNum < numThreads; threadNum++) {
         interpolators[threadNum] = new InterSliceCardinalFitter(
            imageWidth, imageHeight, sourceSliceCount);
      }

      for (int slice = 0; slice < sourceSliceCount; slice++) {
         OriginalSlice sliceInfo = sourceSlices.get(slice);
         for (int threadNum = numThreads; --threadNum >= 0;) {
            interpolators[threadNum].getX()[slice] = sliceInfo.z;
         }
      }

      // Now that the X values have been set, determine the number of sub-slices. The fitters
      // are set up for at least as many sub-slices as there are original slices:

      int numberOfSubSlices = (int)(volumeThickness / pixelDepth + 0.5) + 1;
      // The steps are rounded to nearest: 100.4 mm at 0.8 mm is 125.5, which becomes 126 steps
      // and 127 sub-slices, from the last slice (sub-slice 0, at z = volumeThickness) to the
      // first (z = 0). The fitters are prepared for at least one sub-slice per original slice,
      // the same floor determineOriginalSlices used when allocating volumeSubSlices.
      int subSlicesToCheck = Math.max(numberOfSubSlices, sourceSliceCount);
      for (int threadNum = 0; threadNum < numThreads; threadNum++) {
         interpolators[threadNum].calculateInvariants(
                  volumeThickness, pixelDepth, subSlicesToCheck, zeroValue);
      }

      // Create a series of workers - one for each of the available processor cores.
      // Each one operates over a single band of the y axis:

      boolean useSingleWorker = false;
      try {
         reporter.reportStatusMessage(
            StringDictionary.getInstance().getString("Messages.Notify.VolumeReconstruction"));
         reporter.reportPercentComplete(0.0f);
         System.gc();
         if (useSingleWorker) {
            SliceInterpolator interpolator = new SliceInterpolator(
               1, this, interpolators[0], 0, imageHeight - 1, reporter);
            interpolator.execute();
            try {
               interpolator.get();
            } catch (Exception e) {
               // ignore
            };
         } else {
            SliceInterpolator[] interpolatorThreads = new SliceInterpolator[numThreads];
            // Rows are split into equal bands with the remainder on the last: 512 rows on 6
            // workers gives 85 rows each, and the last worker takes rows 425-511. With fewer rows
            // than workers, rowsPerThread is 0, the earlier bands have y2 = y1 - 1, and the last
            // worker takes every row.
            int rowsPerThread = imageHeight / numThreads;
            for (int threadNum = 0; threadNum < numThreads; threadNum++) {
               int y1 = threadNum * rowsPerThread;
               int y2 = (threadNum < numThreads - 1) ? ((threadNum + 1) * rowsPerThread) - 1 : imageHeight - 1;
               interpolatorThreads[threadNum] =
                     new SliceInterpolator(threadNum + 1, this, interpolators[threadNum], y1, y2, reporter);
               interpolatorThreads[threadNum].execute();
            }
            for (int threadNum = 0; threadNum < numThreads;) {
               interpolatorThreads[threadNum++].get();
            }
         }
      } catch (Exception e) {
         throw NoahException.toNoahException(e);
      }

      // Release the original slices now that they have been interpolated:
      for (int slice = 0; slice < sourceSliceCount; slice++) {
         OriginalSlice sliceInfo = sourceSlices.get(slice);
         sliceInfo.dispose();
      }
      sourceSlices.clear();

      // Trim the sub-slices beyond the volume thickness from the tail of the sub-slices array:

      if (numberOfSubSlices < volumeSubSlices.length) {
         short[][] trimmedVolumeSubSlices = new short[numberOfSubSlices][];
         for (int i = 0; i < numberOfSubSlices; i++) {
            trimmedVolumeSubSlices[i] = volumeSubSlices[i];
         }
         volumeSubSlices = trimmedVolumeSubSlices;
      }
      System.gc();
      return true;
   }

   /**
    * Returns the coordinate of the image position along the axis of the given orientation.
    */
   protected double getSliceLocation(String orientation, GeometryOfSlice geometry) {
      Point3d ip = geometry.getImagePositionPatient();
      if (orientation.equals("Axial")) {
         return ip.z;
      }
      if (orientation.equals("Sagittal")) {
         return ip.x;
      }
      return ip.y;
   }

   /**
    * Sort the images of the series by their position along the axis of the slice
    * orientation, then by instance number.
    */
   protected void sortSlices(ImageSeries originalSeries, DicomObject imgdicom) {
      // The orientation of image 1 (indices are 1-based) decides the sort axis for the whole
      // series.
      OrientationOfSlice imgOrientation = ((DicomImageModel)originalSeries.getImageAt(1, false, 0)).getOrientation();
      final int lyingProne = imgOrientation.isPatientProne() ? -1 : 1;
      final String orientationName = imgOrientation.getOrientationDescription();
      originalSeries.sortImages(new ImageSeries.ImageComparator("SL+IN", true) {
         @Override
         public int compare(ImageModel image1, ImageModel image2) {
            int a = 0;
            try {
               // Sort by Z, X, or Y:
    	       Point3d p1 = ((DicomImageModel)image1).getGeometry().getImagePositionPatient();
    	       Point3d p2 = ((DicomImageModel)image2).getGeometry().getImagePositionPatient();
               // The comparator returns a positive result when the first image has the lower z
               // (reversed for a prone patient), the higher x for sagittal, or the lower y for
               // coronal. Only the axial case honours prone.
               if (orientationName.equals("Axial")) {
                  if (p1.z < p2.z) {
                     a = 1 * lyingProne;
                  } else if (p1.z > p2.z) {
                     a = -1 * lyingProne;
                  }
               } else if (orientationName.equals("Sagittal")){
                  if (p1.x < p2.x) {
                     a = -1;
                  } else if (p1.x > p2.x) {
                     a = 1;
                  }
               } else if (orientationName.equals("Coronal")) {
                  if (p1.y < p2.y) {
                     a = 1;
                  } else if (p1.y > p2.y) {
                     a = -1;
                  }
               }

               // If still no significance, check instance number:

               if (a == 0) {
                  int i1 = ((DicomImageModel)image1).getImageDefinition().getInt(Tag.InstanceNumber);
                  int i2 = ((DicomImageModel)image2).getImageDefinition().getInt(Tag.InstanceNumber);
                  if (i1 < i2) {
                     a = 1;
                  } else if (i1 > i2) {
                     a = -1;
                  }
               }
            } catch (Exception t) {
               // An image that cannot be read stops the sort, and initialize then reports failure.
               throw new IllegalStateException(t);
            }
            return a;
         }
      });
   }


   /**
    * Attach each image of the series to its OriginalSlice and drop the slices that don't fit
    * the volume.
    * <p>
    * A slice is retained if it has the same trigger time, temporal position, echo time,
    * diffusion b-value and flip angle as the current image, a non-zero separation (unless it
    * is the first retained slice), and the same normal and field of view. The separations of
    * the retained slices are added to volumeThickness. Finally the tilt of every retained
    * slice is calculated relative to the first one.
    * </p>
    */
   protected void generateOriginalSlices(ImageSeries originalSeries, ArrayList<OriginalSlice> sliceFrame)
   throws NoahException {

      // firstDicom and geometry come from the image the volume was requested for, not from the
      // first image of the series. At this point firstImageGeometry still holds that image's
      // geometry; determineOriginalSlices replaces it with the first retained slice only
      // afterwards.
      DicomObject firstDicom = getImageDicom();
      DicomObject currentDicom;
      GeometryOfSlice geometry = getImageGeometry();
      Vector3d firstNormal = geometry.getNormal();
      double spacingX = geometry.getVoxelSpacing().x * geometry.getDimensions().x;
      double spacingY = geometry.getVoxelSpacing().y * geometry.getDimensions().y;
      DicomImageModel prevImage = null;
      DicomImageModel currentImage;
      int i = 0;
      // Index of the first retained slice, which may have a zero separation:

      int realIndex = 0;
      Iterator<OriginalSlice> iterator = sliceFrame.iterator();
      while (iterator.hasNext()) {
         // i counts every image, retained or removed, so image i + 1 (1-based) always matches the
         // frame element that determineOriginalSlices created for it. iterator.remove() does not
         // shift it.
         currentImage = (DicomImageModel)originalSeries.getImageAt(i + 1, false, 0);
         currentDicom = currentImage.getImageDefinition();
         OriginalSlice sliceInfo = iterator.next();
         // setImage receives the last retained image (null until one is retained), not simply the
         // image before this one in the series.
         sliceInfo.setImage(currentImage, prevImage);

         // All of these must be the SAME:

         boolean bRetainSlice = (ObjectTools.safeEquals(
            currentDicom.getString(Tag.TriggerTime), firstDicom.getString(Tag.TriggerTime)) &&
            ObjectTools.safeEquals(
               currentDicom.getString(Tag.TemporalPositionIdentifier),
               firstDicom.getString(Tag.TemporalPositionIdentifier)) &&
            ObjectTools.safeEquals(
               currentDicom.getString(Tag.EchoTime), firstDicom.getString(Tag.EchoTime)) &&
            ObjectTools.safeEquals(
               currentDicom.getString(Tag.DiffusionBValue), firstDicom.getString(Tag.DiffusionBValue)) &&
            ObjectTools.safeEquals(
               currentDicom.getString(Tag.FlipAngle), firstDicom.getString(Tag.FlipAngle)));

         if (bRetainSlice) {

            // If this isn't the first retained slice in the series, then a non-zero separation should
            // be found.

            bRetainSlice = (i == realIndex || sliceInfo.separation != 0.0f);

            // The following variables must also be the same:

            if (bRetainSlice) {
               // Each normal component may differ by up to 1e-6. The FOV is compared exactly
               // against the products computed above, which use the same expression as
               // generateVolumeID.
               bRetainSlice = (sliceInfo.normal.epsilonEquals(firstNormal, 0.000001) &&
                  spacingX == sliceInfo.fovX && spacingY == sliceInfo.fovY);
            }
         }

         if (bRetainSlice) {
            volumeThickness += sliceInfo.separation;
            prevImage = currentImage;
         } else {
            iterator.remove();
         }
         i++;
         if (prevImage == null) {
            realIndex = i;
         }
      }

      // Now that we have the original frame of slices, we can calculate the tilt
      // of all of the images relative to the first one:

      OriginalSlice baseSlice = sliceFrame.get(0);
      for (OriginalSlice sliceInfo: sliceFrame) {
         sliceInfo.calculateTilt(baseSlice);
      }
   }

   /**
    * Examine the input series and calculate the relative position, in mm, of each original
    * slice, as well as other data required for building the volume.
    *
    * @param originalSeries The input series from which we build our volume.
    * @param reporter Progress updates are written to this object.
    *
    * @return The array of all original slices that contribute to the volume.
    *
    * @throws NoahException on error.
    */
   protected ArrayList<OriginalSlice> determineOriginalSlices(ImageSeries originalSeries, ProgressReporter reporter)
   throws NoahException {

      reporter.reportPercentComplete(0.0f);
      int totalImages = originalSeries.getImageCount();
      ArrayList<OriginalSlice> sliceFrame = new ArrayList<OriginalSlice>(totalImages);
      for (int i = 0; i < totalImages; i++) {
         DicomImageModel img = (DicomImageModel)originalSeries.getImageAt(i + 1, false, 0);
         sliceFrame.add(new OriginalSlice(img));
      }

      // volumeThickness must be reset before generateOriginalSlices, which adds each retained
      // separation to it.
      volumeThickness = 0;
      generateOriginalSlices(originalSeries, sliceFrame);

      // Configure the sub-slice data, then spawn loader threads to read the
      // scan data into sub-slice space.

      int originalSliceCount = sliceFrame.size();
      int slicePixelCount = imageWidth * imageHeight; // Number of pixels per XY slice
      // One sub-slice every pixelDepth from the first slice to the last, both included, as in
      // interpolate. Memory grows quickly: 512 × 512 pixels × 300 sub-slices × 2 bytes is
      // 157,286,400 bytes.
      int numberOfSubSlices = Math.max(originalSliceCount, (int)(volumeThickness / pixelDepth + 0.5) + 1);

      volumeSubSlices = new short[numberOfSubSlices][];
      for (int i = 0; i < numberOfSubSlices; i++) {
         volumeSubSlices[i] = new short[slicePixelCount];
      }

      // Spawn 2 * processors loaders, each one working on a consecutive range of original slices.

      int numThreads = SystemTools.availableProcessors() * 2;
      SliceLoader[] loaderThreads = new SliceLoader[numThreads];
      // There are twice as many loaders as processors, each over a consecutive slice range. 40
      // slices on 16 loaders gives 2 each, with the last loader taking slices 30-39. With fewer
      // slices than loaders, slicesPerThread is 0 and the last loader reads all of them.
      int slicesPerThread = originalSliceCount / numThreads;
      for (int threadNum = 0; threadNum < numThreads; threadNum++) {
        int loc1 = threadNum * slicesPerThread;
        int loc2 = (threadNum < numThreads - 1) ? ((threadNum + 1) * slicesPerThread) - 1 : originalSliceCount - 1;
        loaderThreads[threadNum] = new SliceLoader(this, originalSeries, sliceFrame, loc1, loc2, reporter);
        loaderThreads[threadNum].execute();
      }
      try {
         for (int threadNum = 0; threadNum < numThreads; ) {
            loaderThreads[threadNum++].get();
         }
      } catch (Exception e) {
         throw NoahException.toNoahException(e);
      };

      // Calculate the Z axis range corresponding to the slices we have valid data
      // for.

      int frameSize = sliceFrame.size();
      // Below 3 slices, geometry, bounding box and z values are left unset. interpolate
      // rejects anything under 5 anyway.
      if (frameSize < 3) {
         return sliceFrame;
      }

      // This replaces the current image's geometry, recorded in initialize, with that of the first
      // and last retained slices. The three calls below depend on it and must run in this order:
      // the box needs coordSystem, and the axis needs boundingFaces.
      firstImageGeometry = sliceFrame.get(0).geometry;
      lastImageGeometry = sliceFrame.get(frameSize - 1).geometry;

      // Calculate the bounding box etc based on the lastImageGeometry:

      calculateCoordinateSystem();
      calculateBoundingBox();
      calculateAxis();

      //
      // Z ranges from 0 through to the location of the last image, in millimeters.
      //

      float currentZ = 0.0f;
      // z is the running sum of separations from the first retained slice: separations 0, 2.5, 2.5
      // give z = 0, 2.5, 5.0.
      for (int i = 0; i < frameSize; i++) {
         OriginalSlice sliceInfo = sliceFrame.get(i);
         if (i > 0) {
            currentZ += sliceInfo.separation;
         }
         sliceInfo.z = currentZ;
      }

      return sliceFrame;
   }

   /**
    * Generate a rectangular plane equal in height to the volume,
    * from p1 to p2 along the X/Y axes.
    *
    * @param p1 First 2D point.
    * @param p2 Second 2D point.
    *
    * @return Rectangular plane.
    */
   public Rectangle3d orthoPlane(Point3d p1, Point3d p2) {
	  // The points are cloned so the caller's points keep their z. The first pair is lifted to
	  // Z=(volume thickness), and the second pair is placed at Z=0.
	  Point3d p1a = (Point3d)p1.clone();
	  p1a.z = volumeThickness;
      Point3d p2a = (Point3d)p2.clone();
      p2a.z = volumeThickness;
      Point3d p3 = (Point3d)p2a.clone();
      p3.z = 0.0f;
      Point3d p4 = (Point3d)p1a.clone();
      p4.z = 0.0f;
      return new Rectangle3d(p1a, p2a, p3, p4);
   }

   /**
    * Set the coordinate system of the volume according to the orientation of the
    * slices - i.e.: Axial, Sagittal or Coronal.
    */
   protected void calculateCoordinateSystem()
   throws NoahException {

      // Axial and coronal volumes take the last slice's coordinate system; sagittal takes the
      // first. Any other description leaves coordSystem unchanged (null on a new volume), and
      // calculateBoundingBox then throws.
      if (imageOrientation.getOrientationDescription().equals("Axial")) {
         coordSystem = lastImageGeometry.getCoordinateSystem();
      } else if (imageOrientation.getOrientationDescription().equals("Sagittal")) { // Sagittal
         coordSystem = firstImageGeometry.getCoordinateSystem();
      } else if (imageOrientation.getOrientationDescription().equals("Coronal")) { // Coronal
         coordSystem = lastImageGeometry.getCoordinateSystem();
      }
   }

   /**
    * Calculate the volume axis from the bounding box: it runs from the center of
    * the Z=0 face to the center of the Z=(volume thickness) face.
    */
   protected void calculateAxis() {
      // Face 4 has all its corners at Z=0 and face 2 at Z=(volume thickness). These indices follow
      // the construction order in calculateBoundingBox.
      Point3d v1 = boundingFaces[4].getCenterPoint();
      Point3d v2 = boundingFaces[2].getCenterPoint();
      volumeAxis = new LineSegment3d(v1, v2);
   }

   /**
    * Configure the bounding box for the volume. The coordinates of all
    * points are specified in the volume's own coordinate space. Points 0-3 lie at the
    * minimum X, points 4-7 at the maximum X; points 0, 1, 4, 5 at the minimum Y and
    * points 2, 3, 6, 7 at the maximum Y; points 0, 3, 4, 7 at Z=0 and points 1, 2, 5, 6
    * at Z=(volume thickness).
    */
 protected void calculateBoundingBox() {

	 float minX, maxX, minY, maxY, maxZ;

	 boundingPoints = new Point3d[8];
	 for (int i = 8; --i >= 0; ) {
		 boundingPoints[i] = new Point3d();
	 }

	 int imageWidth = this.imageWidth,
	     imageHeight = this.imageHeight;

	 // Extend the image extent, in mm, by the position of the last slice in the
	 // volume's coordinate system:

	 Rectangle3d slicePos = coordSystem.globalToThis(lastImageGeometry.getSlicePlane());
	 // The box spans both the image rectangle from the origin (for example, 512 × 0.7 mm = 358.4
	 // mm wide) and the last slice placed in volume coordinates, whichever reaches further.
	 minX = (float)Math.min(0.0, slicePos.p1.x);
	 minY = (float)Math.min(0.0, slicePos.p1.y);
	 maxX = (float)Math.max(imageWidth * pixelWidth, slicePos.p2.x);
	 maxY = (float)Math.max(imageHeight * pixelHeight, slicePos.p2.y);

	 // Z pos is capped at volumeThickness.

	 maxZ = volumeThickness;

	 boundingPoints[0].x = boundingPoints[1].x =
	 boundingPoints[2].x = boundingPoints[3].x = minX;
	 boundingPoints[4].x = boundingPoints[5].x =
	 boundingPoints[6].x = boundingPoints[7].x = maxX;

	 boundingPoints[0].y = boundingPoints[1].y =
	 boundingPoints[4].y = boundingPoints[5].y = minY;
	 boundingPoints[2].y = boundingPoints[3].y =
	 boundingPoints[6].y = boundingPoints[7].y = maxY;

	 boundingPoints[0].z = boundingPoints[3].z =
	 boundingPoints[4].z = boundingPoints[7].z = 0.0f;
	 boundingPoints[1].z = boundingPoints[2].z =
	 boundingPoints[5].z = boundingPoints[6].z = maxZ;

	 // Faces 0 and 5 lie at minimum and maximum X, faces 1 and 3 at minimum and maximum Y, face 4
	 // at Z=0 and face 2 at Z=(volume thickness).
	 boundingFaces = new Rectangle3d[6];
	 boundingFaces[0] = new Rectangle3d(
	 boundingPoints[1], boundingPoints[2], boundingPoints[3], boundingPoints[0]);
	 boundingFaces[1] = new Rectangle3d(
	 boundingPoints[5], boundingPoints[1], boundingPoints[0], boundingPoints[4]);
	 boundingFaces[2] = new Rectangle3d(
	 boundingPoints[6], boundingPoints[2], boundingPoints[1], boundingPoints[5]);
	 boundingFaces[3] = new Rectangle3d(
	 boundingPoints[2], boundingPoints[6], boundingPoints[7], boundingPoints[3]);
	 boundingFaces[4] = new Rectangle3d(
	 boundingPoints[3], boundingPoints[7], boundingPoints[4], boundingPoints[0]);
	 boundingFaces[5] = new Rectangle3d(
	 boundingPoints[5], boundingPoints[6], boundingPoints[7], boundingPoints[4]);

	 volumeCenter = new Point3d((maxX + minX ) / 2.0f, (maxY + minY) / 2.0f, volumeThickness / 2.0f);
 }

   /**
    * Get the axis line segment of the volume, in the volume's coordinate system.
    */
   public LineSegment3d getVolumeAxis() { return volumeAxis; }

   /**
    * Centering code. Given any input plane, shift it so that it passes through the
    * volume axis, if it crosses the axis near its middle.
    */
   public Rectangle3d centerPlane(Rectangle3d queueFrame) {
      Vector3d displacement = getCenterPlaneDisplacement(queueFrame);
      if (displacement != null) {
         // The input rectangle itself is not translated; a new one built from it is.
         Rectangle3d newFrame = new Rectangle3d(queueFrame);
         newFrame.translate(displacement);
         queueFrame = newFrame;
      }
      return queueFrame;
   }

   /**
    * Get the displacement of a provided rectangle so that it is centered on the volume axis.
    * This method will return null if the plane doesn't cross the middle part of the axis.
    */
   public Vector3d getCenterPlaneDisplacement(Rectangle3d plane) {
      Vector3d vTranslation = null;
      Point3d test0 = plane.getCenterPoint();
      Point3d test1 = plane.intersection(volumeAxis);
      if (test1 != null) {
         double parallelism = volumeAxis.parameter(test1);
         // The plane must meet the axis at a parameter strictly between 0.4 and 0.6. Otherwise, or
         // when there is no intersection, null is returned and centerPlane leaves the plane where
         // it is.
         if (parallelism > 0.4 && parallelism < 0.6) {  // Throwing out distances too far away
            // This is the translation from the plane's center to the point where it meets the
            // axis.
            vTranslation = VectorTools.direction(test0, test1);
         }
      }
      return vTranslation;
   }

   public Rectangle3d[] getBoundingFaces() { return boundingFaces; }

   public Point3d[] getBoundingPoints() { return boundingPoints; }

   private final void exchangePts(Point3d[] point) {
      Point3d swap = point[0];
      point[0] = point[1];
      point[1] = swap;
   }

   /**
    * Exchange two points between their respective edges.
    */
   private final void exchangeEdges(Point3d[] edge1, Point3d[] edge2) {
      Point3d swap = edge1[0];
      Point3d swap2 = edge1[1];
      edge1[0] = edge2[0];
      edge1[1] = edge2[1];
      edge2[0] = swap;
      edge2[1] = swap2;
   }

   /**
    * Clip an input line, expressed in terms of slice coordinates, to
    * the volume. Return value will be the portion of the line within
    * the volume, if not null.
    *
    * @param line Input line, in metric coordinates.
    * @return Clipped line or null if it is outside of the volume.
    */
   public LineSegment3d clipLine(Line3d line) {
      Point3d p1 = null, p2 = null;

      // Look for two distinct intersection points of the line with the faces
      // of the bounding box:

      for (int i = 0; i < boundingFaces.length && (p1 == null || p2 == null); i++) {
         Point3d test = boundingFaces[i].intersection(line);
         if (test != null) {
            if (p1 == null) {
               p1 = test;
            } else if (! p1.epsilonEquals(test, 0.01)) {
               p2 = test;
            }
         }
      }

      // Return the line segment if it meets the criteria for being within the volume:

      if (p1 != null && p2 != null) {
         return new LineSegment3d(p1, p2);
      }
      return null;
   }

   /**
    * Clip an input rectangular plane, expressed in metric coordinates, to the
    * volume.
    * <p>
    * The intersection points of the plane with the edges of the bounding box are
    * calculated, grouped by face and chained, and the result is the rectangle in the
    * input plane's coordinate system that encloses all of those points.
    * </p>
    *
    * @return The clipped plane, or null if the plane crosses fewer than three faces.
    */
   public Rectangle3d clip(Rectangle3d inputPlane) {

      int i, j, localEdgeCount = 0;
      boolean isEdgeUsed;

      // Stash which edges are crossed, as well as the crossing points:

      boolean[] isEdgeCrossed = new boolean[12];
      Point3d[] edgeIntersect = new Point3d[12];

      // Intersection segments, one per crossed face:

      Point3d[][] localEdges = new Point3d[6][2];
      Point3d[] bounds = boundingPoints;

      // Calculate the edge intersections, for all edges crossing the plane,
      // one by one. The distance from the plane is stored because we'll need
      // it to calculate the intersection point:

	  float[] relEdgeDists = new float[8];
      for (i = 0; i < 8; i++) {
    	 relEdgeDists[i] = (float)inputPlane.distanceFrom(bounds[i]);
      }
      for (i = 0; i < 12; i++) {
    	 float zdist1 = relEdgeDists[edges[i][0]],
    	 zdist2 = relEdgeDists[edges[i][1]];
         // An edge counts as crossed when exactly one endpoint lies on the positive side. A
         // distance of exactly 0 counts as the non-positive side.
         if (zdist1 > 0 ^ zdist2 > 0) {
            isEdgeCrossed[i] = true; // edge crossed
            // The fraction t = d2 / (d2 - d1) weights endpoint 0. For example, d1 = -1 and d2 = 3
            // give t = 0.75, a point a quarter of the way from endpoint 0 to endpoint 1, where the
            // interpolated distance is 0. The denominator is never zero because the two signs
            // differ.
            float deltaZ2 = zdist2 / (zdist2 - zdist1);
            // Interpolate linearly between the two end points of the edge:

            edgeIntersect[i] = new Point3d();
            edgeIntersect[i].x = deltaZ2 * bounds[edges[i][0]].x +
               (1 - deltaZ2) * bounds[edges[i][1]].x;
            edgeIntersect[i].y = deltaZ2 * bounds[edges[i][0]].y +
               (1 - deltaZ2) * bounds[edges[i][1]].y;
            edgeIntersect[i].z = deltaZ2 * bounds[edges[i][0]].z +
               (1 - deltaZ2) * bounds[edges[i][1]].z;

         } else {
            isEdgeCrossed[i] = false;
         }
      }

      // Evaluate the faces one by one. If any of their edges is crossed, the face is
      // counted and its crossing points are added to the running list.

      for (i = 0; i < 6; i++) {
         // This uses faces/edges, whose face order differs from boundingFaces: faces[0] is minimum
         // X, [1] is Z=(volume thickness), [2] is maximum Y, [3] is Z=0, [4] is minimum Y and [5]
         // is maximum X.
         isEdgeUsed = isEdgeCrossed[faces[i][0]];
         isEdgeUsed |= isEdgeCrossed[faces[i][1]];
         isEdgeUsed |= isEdgeCrossed[faces[i][2]];
         isEdgeUsed |= isEdgeCrossed[faces[i][3]];
         if (isEdgeUsed) {
            int edgeLoc = 0;
            if (isEdgeCrossed[faces[i][0]]) {
               localEdges[localEdgeCount][edgeLoc++] = edgeIntersect[faces[i][0]];
            }
            if (isEdgeCrossed[faces[i][1]]) {
               localEdges[localEdgeCount][edgeLoc++] = edgeIntersect[faces[i][1]];
            }
            if (isEdgeCrossed[faces[i][2]]) {
               localEdges[localEdgeCount][edgeLoc++] = edgeIntersect[faces[i][2]];
            }
            if (isEdgeCrossed[faces[i][3]]) {
               localEdges[localEdgeCount][edgeLoc++] = edgeIntersect[faces[i][3]];
            }
            localEdgeCount++;
         }
      }


      // Rotate edges one by one, matching up the non-empty ones and swapping
      // where applicable. faces*2 is small so a fancy data structure isn't necessary.

      for (i = 0; i < localEdgeCount; i++) {
    	 Point3d matchPt = localEdges[i][1];
         for (j = i + 1; j < localEdgeCount; j++) {
            // Matching is by object identity: two faces that share a crossed edge hold the same
            // edgeIntersect instance, so == finds the neighbouring segment without a tolerance.
            // The matched segment is flipped to start at matchPt and moved to slot i + 1, which
            // chains the segments end to start.
            if (localEdges[j][0] == matchPt || localEdges[j][1] == matchPt) {
               if (localEdges[j][1] == matchPt) {
                  exchangePts(localEdges[j]);
               }
               if (j != i+1) {
                  exchangeEdges(localEdges[i + 1], localEdges[j]);
               }
            }
         }
      }

      // Traverse the array to figure out the left, right, top, and bottom in the
      // input plane's coordinate system:

      if (localEdgeCount < 3) {
         return null;
      }

      // All four corners reuse the local z of the first crossing point, so the result is one
      // rectangle lying in the input plane's own coordinates.
      CoordinateSystem3d cs = inputPlane.getCoordinateSystem();
      Point3d localTest = cs.globalToThis(localEdges[0][0]);
      Point3d localTL = new Point3d(localTest);
      Point3d localBR = new Point3d(localTest);

      // Only the start point of each segment is read. After chaining, every crossing point is the
      // start of some segment, so the min/max box still covers all of them.
      for (i = 1; i < localEdgeCount; i++) {
         localTest = cs.globalToThis(localEdges[i][0]);
         if (localTest.x < localTL.x) {
            localTL.x = localTest.x;
         }
         if (localTest.x > localBR.x) {
            localBR.x = localTest.x;
         }
         if (localTest.y < localTL.y) {
            localTL.y = localTest.y;
         }
         if (localTest.y > localBR.y) {
            localBR.y = localTest.y;
         }
      }

      // Reverse-transform the four corners to global coords:

      Point3d globalTL = cs.thisToGlobal(
         new Point3d(localTL.x, localTL.y, localTL.z));
      Point3d globalTR = cs.thisToGlobal(
         new Point3d(localBR.x, localTL.y, localTL.z));
      Point3d globalBR = cs.thisToGlobal(
         new Point3d(localBR.x, localBR.y, localTL.z));
      Point3d globalBL = cs.thisToGlobal(
         new Point3d(localTL.x, localBR.y, localTL.z));

      // Return an equivalent plane:

      return new Rectangle3d(globalTL, globalTR, globalBR, globalBL);
    }

    /**
     * Calculate the size, in pixels, of a view of the given region at the native pixel size.
     *
     * @param regionOfInterest The region to be viewed, in metric coordinates.
     * @return The size of the view image.
     */
    public Dimension calculateViewSize(Rectangle3d regionOfInterest) {
       Dimension viewSize = new Dimension();

       float extentX = (float)VectorTools.direction(regionOfInterest.p1, regionOfInterest.p2).length();
       float extentY = (float)VectorTools.direction(regionOfInterest.p1, regionOfInterest.p4).length();

       // Scale based on the native pixel size:

       float pixels_wide = extentX / pixelWidth;
       float pixels_high = extentY / pixelHeight;
       // Values are rounded half up: 256 mm at 0.5 mm per pixel gives 512 pixels, and 100.3 mm at
       // 0.7 mm gives 143.
       viewSize.width = (int)(pixels_wide + 0.5);
       viewSize.height = (int)(pixels_high + 0.5);

       return viewSize;
    }

    /**
     * Get the coordinate system that all areas, planes, and axes of the
     * volume are measured in.
     *
     * @return The volume coordinate system.
     */
    public CoordinateSystem3d getCoordSystem() { return coordSystem; }
    public DicomObject getImageDicom() { return imageDicom; }

    public ImageAttributes getImageAttributes() { return imageAttributes; }
    public short getImageSignOffset() { return imageSignOffset; }
    public boolean isImageSigned() { return imageSigned; }
    public int getImageHeight() { return imageHeight; }
    public int getImageWidth() { return imageWidth; }
    public float getPixelWidth() { return pixelWidth; }
    public float getPixelHeight() { return pixelHeight; }
    public float getPixelDepth() { return pixelDepth; }
    public float getVolumeThickness() { return volumeThickness; }

    /**
     * Calculate the width of the volume - being its extent along the X axis.
     *
     * @return Volume width, in millimeters.
     */
    public float getVolumeWidth() {
       return (getImageWidth() * getPixelWidth());
    }

    /**
     * Calculate the height of the volume - being its extent along the Y axis.
     *
     * @return Volume height, in millimeters.
     */
    public float getVolumeHeight() {
       return (getImageHeight() * getPixelHeight());
    }

    public short getZeroValue() { return zeroValue; }
    public short[][] getVolumeSubSlices() { return volumeSubSlices; }
    public boolean isDisposed() { return disposed; }
    public float getSliceThickness() { return sliceThickness; }
    public TransferSyntax getImageTransferSyntax() { return imageTransferSyntax; }
    public GeometryOfSlice getImageGeometry() { return firstImageGeometry; }
    public Point3d getVolumeCenter() { return volumeCenter; }
    public String getPatientPosition() { return patientPosition; }
    public String getOrientation() { return imageOrientation.getOrientationDescription(); }
    public PtsMedicalImageSeries getOriginalSeriesEntity() { return originalSeriesEntity; }
    public ImageModelLUT getOriginalSeriesLUT() { return originalSeriesLUT; }
    public ImageHistogram getImageHistogram() { return imageHistogram; }

    @Override
	public void dispose() {
       disposed = true;
       // The data is released only when referenceCounter is 1 or less. Otherwise one reference is
       // dropped and the data stays.
       if (referenceCounter > 1) {
          referenceCounter--;
          return;
       }
       volumeSubSlices = (short[][])null;
       coordSystem = null;
       boundingPoints = null;
       volumeCenter = null;
       patientPosition = null;
       imageOrientation = null;
       originalSeriesEntity = null;
       originalSeriesLUT = null;
    }
}
