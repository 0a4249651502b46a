/*
 * Presents a stack of multiplanar reformatted slices as a synthetic image series whose pixels are
 * computed on demand from a SliceVolume through an MprGenerator, not stored. setMprPlane defines
 * the stack (plane, slice thickness, gap, count and one instance UID per slice) and clears cached
 * geometry; setCurrentMprPlane later moves the plane while keeping the current slice where the
 * incoming plane lies. getImageAt renders either a fresh static copy or the shared current image,
 * and builds the needed slice plane and geometry lazily through getOriginalGeometryAt. The add,
 * remove and sort overrides do nothing, and an onBeforeSave/onAfterSave pair makes setMprPlane
 * only mark the image invalid. When the view has an OpenGL canvas, the plane is also passed to it
 * in the test volume's texture coordinates.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.apps.pacs.client.preferences.MprPreferencesData;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.dicom.DicomTools;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageTransformation;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.OrientationOfSlice;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.volume.SliceVolume;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.OpenGLCanvas;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngineTest;
import com.elvovia.medical.imaging.processors.vrt.JTransferFunctionPanel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

public class MprImageSeries extends ImageSeries {

  /**
   * Shared by every instance; filled once by loadTestVolume together with testLUT.
   */
  static GL_Texture testVolume = null;

  static GL_Texture testLUT = null;

  /**
   * Generates the volume and LUT only while testVolume is still null, so later calls reuse the
   * same textures.
   */
  static void loadTestVolume() {
    if (testVolume == null) {
      testVolume = RenderingEngineTest.generate_volume(testVolume);
      testLUT = RenderingEngineTest.generate_LUT(testLUT);
    }
  }

  private static final long serialVersionUID = 34897794909105491L;

  JImageView targetView;

  JTransferFunctionPanel transferFunctionPanel;

  transient MprGenerator mprGenerator;

  float sliceThickness;

  float sliceGap;

  /**
   * Distance between neighbouring slice centres along the plane normal: the volume's slice
   * thickness when the count is derived, otherwise thickness plus gap.
   */
  float sliceStep;

  /**
   * Slice count, also returned as the image count; it stays 0 until setMprPlane runs.
   */
  int slices;

  Rectangle3d mprPlane;

  /**
   * Kept in global coordinates; getOriginalGeometryAt converts it into volume coordinates and,
   * when it is set, builds the stack around it instead of around mprPlane.
   */
  Rectangle3d outputBasePlane;

  /**
   * Value 4 yields 8-bit RGB images in createImage, and value 1 limits multi-level rendering.
   */
  int algorithm;

  String mprPlaneOrientation;

  /**
   * Both start at -1 in the constructor, so the first non-static getImageAt call always counts as
   * a change and renders.
   */
  int lastImageIndex;

  int lastRenderLevel;

  DicomImageModel currentImage;

  boolean invalidateImage;

  /**
   * Holds one UID per slice; image index i uses entry i - 1.
   */
  ArrayList<String> instanceUIDs;

  /**
   * Parallel lists indexed by 0-based slice, filled lazily and padded with null; imagePlanes holds
   * the plane in volume coordinates used for rendering, geometries the matching global geometry.
   */
  ArrayList<Rectangle3d> imagePlanes;

  ArrayList<GeometryOfSlice> geometries;

  boolean saving;

  /**
   * Does nothing when the view has no OpenGL canvas; otherwise hands the canvas the shared test
   * volume and LUT.
   */
  protected void initOpenGL() {

    OpenGLCanvas canvas = this.targetView.getOpenGLCanvas();
    if (canvas == null) {
      return;
    }
    loadTestVolume();
    canvas.set_Volume(testVolume);
    canvas.setLUT(testLUT);
  }

  public MprImageSeries(NoahContext context, PtsMedicalImageSeries seriesEntity, JImageView targetView,
      JTransferFunctionPanel transferFunctionPanel, SliceVolume volume) throws NoahException {
    super(context, seriesEntity);

    this.targetView = targetView;
    this.transferFunctionPanel = transferFunctionPanel;

    this.mprGenerator = new MprGenerator(targetView.getViewer(), volume);

    // The volume's LUT is cloned, so window and LUT edits on this series go to the copy.
    ImageModelLUT seriesLUT = volume.getOriginalSeriesLUT();
    if (seriesLUT != null) {
      ImageModelLUT lut = seriesLUT.clone();
      this.setImageLUT(lut);
    }

    this.invalidateImage = true;
    this.lastImageIndex = -1;
    this.lastRenderLevel = -1;

    // instanceUIDs is only created by setMprPlane, so getImageAt, indexOf(String) and
    // getImageDefinitionAt need that call first.
    this.initOpenGL();

  }

  /**
   * Images are generated from the volume, so adding, adding multi-frames and moving are all
   * ignored or refused.
   */
  @Override
  public synchronized void addImage(ImageModel image) {
  }

  @Override
  public void addMultiFrame(ArrayList<ImageModel> images) {
  }

  @Override
  public boolean canMoveImageAt(int index, int to) {
    return false;
  }

  public SliceVolume getVolume() {
    return mprGenerator.getVolume();
  }

  @Override
  public boolean isSynthetic() {
    return true;
  }

  @Override
  public int getImageCount() {
    return slices;
  }

  public void setCurrentMprPlane(int algorithm, Rectangle3d mprPlane, Rectangle3d outputBasePlane) {
    this.invalidateImage = true;
    SliceVolume volume = mprGenerator.getVolume();

    // A different algorithm can need another pixel format (RGB for 4), so the shared image is
    // disposed and createImage rebuilds it.
    if (this.algorithm != algorithm) {
      if (this.currentImage != null) {
        this.currentImage.dispose();
        this.currentImage = null;
      }
    }

    this.algorithm = algorithm;

    // The incoming plane is taken as the current slice's position and moved back to where the
    // stack centre must be. Example: slices 10, currentImageIndex 8, step 2 gives (8 - 1 - 5) * 2
    // = 4, and the plane moves 4 units against its normal; calculateStackPlane for index 7 then
    // adds -10 + 14 = 4 back, landing on the plane as passed in.
    float sliceOffset = (this.currentImageIndex - 1 - this.slices / 2.0f) * this.sliceStep;
    if (sliceOffset != 0) {
      Vector3d displacement = new Vector3d(mprPlane.normal);
      displacement.scale(-sliceOffset);
      // This translates the caller's own Rectangle3d in place.
      mprPlane.translate(displacement);
    }
    Vector3d pivotDisplacement = volume.getCenterPlaneDisplacement(mprPlane);
    // With no pivot displacement the caller's objects are stored as they are; otherwise copies are
    // translated, leaving the arguments unchanged by this step.
    if (pivotDisplacement == null) {
      this.mprPlane = mprPlane;
      this.outputBasePlane = outputBasePlane;
    } else {
      this.mprPlane = new Rectangle3d(mprPlane);
      this.mprPlane.translate(pivotDisplacement);
      if (outputBasePlane != null) {
        this.outputBasePlane = new Rectangle3d(outputBasePlane);
        this.outputBasePlane.translate(pivotDisplacement);
      } else {
        this.outputBasePlane = null;
      }
    }
    // Clearing the caches makes every slice's plane and geometry be recomputed from the new planes
    // on next use.
    this.imagePlanes = null;
    this.geometries = null;
    if (this.currentImage != null) {
      this.currentImage.resetGeometry();
    }
  }

  public void setMprPlane(int mprAlgorithm, float thickness, float gap, int slices, Rectangle3d mprPlane)
      throws NoahException {
    this.invalidateImage = true;
    // While saving, the only effect is the invalidation set above.
    if (this.saving) {
      return;
    }

    SliceVolume volume = mprGenerator.getVolume();
    // find a common slice step for all generated slice stacks ?
    this.sliceStep = volume.getSliceThickness();

    NoahContext context = this.targetView.getViewer().getClientContext();

    // remember the previous slice stack properties
    int currentSlices = this.slices;
    float currentSliceThickness = this.sliceThickness;
    // Offset of the current slice from the old stack centre, using integer halving. Example: 10
    // slices, index 8, thickness 2 gives (8 - 5) * 2 = 6.
    float currentStartOffset = (this.currentImageIndex - currentSlices / 2) * currentSliceThickness;

    this.sliceThickness = thickness;
    this.sliceGap = gap;

    // A count of 0 asks for enough slices to cover the largest of the in-plane extents and the
    // volume thickness. Example: 512 pixels of 0.5 mm gives 256, volume thickness 200 and step 1
    // give 256 slices after rounding.
    if (slices == 0) {
      double maxSize = Math.max(volume.getImageHeight() * volume.getPixelHeight(),
          volume.getImageWidth() * volume.getPixelWidth());
      double thicknessSteps = Math.max(maxSize, volume.getVolumeThickness()) / this.sliceStep;
      slices = (int) (thicknessSteps + 0.5);
    } else {
      this.sliceStep = thickness + gap;
    }
    this.slices = slices;

    this.updateID(context);
    // UIDs are reused when the count is unchanged, so the same slice index keeps the same UID
    // across plane changes.
    if (this.instanceUIDs == null || slices != this.instanceUIDs.size()) {
      this.instanceUIDs = new ArrayList<String>(slices);
      for (int i = 0; i < slices; i++) {
        this.instanceUIDs.add(DicomServerService.generateInstanceUID(context));
      }
    }
    this.mprPlane = volume.centerPlane(mprPlane);
    // Orientation is taken from the argument's axes; centring only moves the plane, so the axes
    // match the stored plane.
    this.mprPlaneOrientation = new OrientationOfSlice(volume.getPatientPosition(), mprPlane.getXYvectors())
        .getOrientationDescription();
    this.currentImage = null;
    this.imagePlanes = null;
    this.geometries = null;
    if (slices != currentSlices) {
      // Keeps the same physical offset from the centre in the new stack. Example: offset 6, new
      // slices 20, step 1 gives (int)(10 + 6 + 0.5) + 1 = 17.
      this.currentImageIndex = (int) (slices / 2 + currentStartOffset / this.sliceStep + 0.5) + 1;
    }
    // Clamps the index to 1..slices, whether or not the count changed.
    this.currentImageIndex = Math.min(Math.max(this.currentImageIndex, 1), slices);
    this.algorithm = mprAlgorithm;

    OpenGLCanvas canvas = this.targetView.getOpenGLCanvas();
    if (canvas != null) {
      // Thickness in whole voxels along the depth axis, truncated; thickness 3 with pixel depth
      // 1.25 gives 2.
      int opaque_thickess = (int) (thickness / volume.getPixelDepth());
      // scale the plane into the texture coordinates of the test volume
      Rectangle3d tex_plane = new Rectangle3d(this.mprPlane);
      float texWidth = 256.0f;
      float texHeight = 256.0f;
      float texDepth = 70.0f;
      // Each corner coordinate is divided per axis by the fixed test-volume size.
      tex_plane.p1.x /= texWidth;
      tex_plane.p1.y /= texHeight;
      tex_plane.p1.z /= texDepth;
      tex_plane.p2.x /= texWidth;
      tex_plane.p2.y /= texHeight;
      tex_plane.p2.z /= texDepth;

      tex_plane.p3.x /= texWidth;
      tex_plane.p3.y /= texHeight;
      tex_plane.p3.z /= texDepth;
      tex_plane.p4.x /= texWidth;
      tex_plane.p4.y /= texHeight;
      tex_plane.p4.z /= texDepth;

      canvas.setMprPlane(mprAlgorithm, opaque_thickess, tex_plane);
    }

    // The event carries null, since currentImage was just cleared and is rebuilt by the next
    // getImageAt call.
    this.fireSeriesEvent(1, this.currentImage);
  }

  /**
   * Places 0-based slice nextSlice of a stack centred on mprPlane: first back by slices / 2 *
   * step, then forward by nextSlice * step. The float halving keeps odd stacks symmetric: 5 slices
   * of step 2 sit at -5, -3, -1, 1 and 3.
   */
  public Rectangle3d calculateStackPlane(Rectangle3d mprPlane, int slices, float step, int nextSlice) {
    Rectangle3d stackPlane = new Rectangle3d(mprPlane);
    Vector3d planeNormal = new Vector3d(mprPlane.normal);
    Vector3d displacement = (Vector3d) planeNormal.clone();
    displacement.scale((float) slices / 2 * step);
    displacement.negate();
    stackPlane.translate(displacement);
    displacement = (Vector3d) planeNormal.clone();
    displacement.scale(nextSlice * step);
    stackPlane.translate(displacement);
    return stackPlane;
  }

  @Override
  public GeometryOfSlice getGeometryAt(int index, boolean original) throws NoahException {
    // A true flag takes the path that applies the series transformation; false returns the
    // untransformed cached geometry.
    if (original) {
      return this.getGeometryAt(index);
    }
    return this.getOriginalGeometryAt(index);
  }

  @Override
  public synchronized GeometryOfSlice getGeometryAt(int index) throws NoahException {
    GeometryOfSlice geometry = this.getOriginalGeometryAt(index);

    ImageTransformation transformation = this.getAttributes().getTransformation();
    // A transformed geometry is rebuilt on every call and never cached; the view size still comes
    // from mprPlane.
    if (transformation.isModified()) {
      SliceVolume volume = this.mprGenerator.getVolume();
      Dimension imageSize = volume.calculateViewSize(this.mprPlane);
      Rectangle3d slicePlane = transformation.transform(geometry.getSlicePlane());
      geometry = this.getSliceGeometry(slicePlane, imageSize);
    }
    return geometry;
  }

  protected synchronized GeometryOfSlice getOriginalGeometryAt(int index) throws NoahException {

    SliceVolume volume = this.mprGenerator.getVolume();
    // Reuses a cached entry only when the list is long enough and the entry is non-null; index is
    // 1-based.
    GeometryOfSlice geometry = this.geometries != null && this.geometries.size() >= index ? this.geometries
        .get(index - 1) : null;
    if (geometry != null) {
      return geometry;
    }
    Dimension imageSize = volume.calculateViewSize(this.mprPlane);

    if (this.geometries == null) {
      // Both lists are created together, so imagePlanes is non-null whenever geometries is.
      this.imagePlanes = new ArrayList<Rectangle3d>(this.slices);
      this.geometries = new ArrayList<GeometryOfSlice>(this.slices);
    }
    int imageIndex = index - 1;
    Rectangle3d basePlane = this.mprPlane;
    if (this.outputBasePlane != null) {
      basePlane = volume.getCoordSystem().globalToThis(this.outputBasePlane);
    }
    Rectangle3d stackPlane = this.calculateStackPlane(basePlane, this.slices, this.sliceStep, imageIndex);
    int cList = this.imagePlanes.size();
    // Pads both lists with null until entry imageIndex exists. Example: empty lists and imageIndex
    // 3 run i from -1 to 3, adding five entries; with five entries and imageIndex 2 the loop adds
    // none.
    for (int i = cList - 1; i < imageIndex + 1; i++) {
      this.imagePlanes.add(null);
      this.geometries.add(null);
    }
    this.imagePlanes.set(imageIndex, stackPlane);
    geometry = this.getSliceGeometry(stackPlane, imageSize);
    this.geometries.set(imageIndex, geometry);
    return geometry;
  }

  protected DicomImageModel createImage(DicomImageModel oldImage, ImageAttributes attributes) {

    DicomImageModel dicomImage = null;

    NoahContext context = this.targetView.getViewer().getClientContext();
    try {
      SliceVolume volume = this.mprGenerator.getVolume();
      int sliceWidth, sliceHeight;

      Dimension imageSize = volume.calculateViewSize(this.mprPlane);
      sliceWidth = imageSize.width;
      sliceHeight = imageSize.height;

      // A new image is built only when there is no old image or its size differs; otherwise
      // dicomImage stays null. The callers in this series always pass null.
      if (oldImage == null || oldImage.getWidth() != sliceWidth || oldImage.getHeight() != sliceHeight) {

        volume = this.mprGenerator.getVolume();

        Date now = new Date();

        TransferSyntax dataSetSyntax = volume.getImageTransferSyntax();
        // Explicit VR little endian is used when the volume reports no transfer syntax.
        if (dataSetSyntax == null) {
          dataSetSyntax = TransferSyntax.ExplicitVRLittleEndian;
        }
        DicomObject dataSet = DicomTools.createDicomObject(context, volume.getImageDicom(), dataSetSyntax,
            this.getSeriesEntity(context), DateTools.stripTime(now), DateTools.stripDate(now), 0, sliceWidth,
            sliceHeight, this.sliceThickness);

        // Algorithm 4 produces 8-bit RGB pixels, three samples each, so the data set is rewritten
        // for that format.
        if (this.algorithm == 4) {
          dataSet.putInt(Tag.BitsAllocated, VR.US, 8);
          dataSet.putInt(Tag.SamplesPerPixel, VR.US, 3);
          dataSet.putInt(Tag.BitsStored, VR.US, 8);
          dataSet.putString(Tag.PhotometricInterpretation, VR.CS, "RGB");
        }
        TransferSyntax ts = volume.getImageTransferSyntax();
        dicomImage = new DicomImageModel(dataSet, ts);
        dicomImage.setID(dataSet.getInt(Tag.InstanceNumber), dataSet.getString(Tag.SOPInstanceUID));

        // Annotations come from a clone of the given attributes, so the passed object is not
        // shared with the new image.
        if (attributes != null) {
          ImageAttributes attributesClone = attributes.clone();
          dicomImage.getAttributes().applyAnnotations(attributesClone);
        }

        ImageAttributes volumeAttributes = volume.getImageAttributes();
        int windowCenter, windowWidth;

        if (this.algorithm == 4) {
          // A window of centre 128 and width 256 spans the full 0 to 255 range of the 8-bit RGB
          // samples.
          windowCenter = 128;
          windowWidth = 256;
        } else {
          windowCenter = volumeAttributes.getWindowCenter();
          windowWidth = volumeAttributes.getWindowWidth();
        }

        this.getAttributes().setBitsPerPixelComponent(dicomImage.getSource().getBitsPerPixelComponent());
        dicomImage.setWindow(windowCenter, windowWidth);

        dicomImage.getSource().setSigned(volume.isImageSigned());
        dicomImage.getSource().setSignOffset(volume.getImageSignOffset());
        // setSeries is not accessible from this package
        Method method = ImageModel.class.getDeclaredMethod("setSeries", new Class[] { ImageSeries.class });
        method.setAccessible(true);
        // Links the new image to this series; any failure here or above is only logged by the
        // catch below.
        method.invoke(dicomImage, this);
      }
    } catch (Exception e) {
      context.logException(e);
    }
    // Series attributes are applied to whatever createImage produced, after any new image has been
    // built.
    this.getAttributes().applyTo(dicomImage);
    return dicomImage;
  }

  protected GeometryOfSlice getSliceGeometry(Rectangle3d slicePlane, Dimension imageSize) {
    ImageAttributes volumeAttributes = this.mprGenerator.getVolume().getImageAttributes();
    // The slice plane arrives in volume coordinates and is converted to global coordinates before
    // the geometry is built.
    slicePlane = this.mprGenerator.getVolume().getCoordSystem().thisToGlobal(slicePlane);
    // Row direction is p1 to p2, column direction is p1 to p4, and the origin is p1. Spacing and
    // size are passed along the row first (width), then down the column (height).
    Vector3d vx = VectorTools.direction(slicePlane.p1, slicePlane.p2);
    vx.normalize();
    Vector3d vy = VectorTools.direction(slicePlane.p1, slicePlane.p4);
    vy.normalize();
    // In-plane spacing is taken from the volume's pixel width and height whatever the plane's
    // orientation, with a depth of one slice.
    return new GeometryOfSlice(vx, vy, slicePlane.p1, new Point3d(volumeAttributes
        .getPixelWidth(), volumeAttributes.getPixelHeight(), 0), this.sliceThickness, new Point3d(imageSize.width,
        imageSize.height, 1));
  }

  @Override
  public synchronized DicomObject getImageDefinitionAt(int imageIndex) throws NoahException {
    // Clones the shared image's data set, so currentImage must already exist; the original is left
    // untouched.
    String uid = this.instanceUIDs.get(imageIndex - 1);
    DicomObject refFile = this.currentImage.getImageDefinition();
    DicomObject tags = DicomTools.clone(refFile);
    DicomTools.updateImage(this.targetView.getViewer().getClientContext(), tags, imageIndex, uid);

    // Uses the transformation-aware geometry, unlike getImageAt, which writes the untransformed
    // one.
    GeometryOfSlice geometry = this.getGeometryAt(imageIndex);
    tags.putDoubles(Tag.ImagePositionPatient, VR.DS, geometry.getImagePositionPatientArray());
    tags.putDoubles(Tag.ImageOrientationPatient, VR.DS, geometry.getImageOrientationPatient());
    // Slice location grows linearly with the 1-based index: index 3, thickness 2 and gap 0.5 give
    // 7.5.
    tags.putFloat(Tag.SliceLocation, VR.DS, (imageIndex * (this.sliceThickness + this.sliceGap)));

    return tags;
  }

  @Override
  public int indexOf(long id) {
    // Images have no numeric ids here, so lookup by id always fails.
    return -1;
  }

  @Override
  public int indexOf(String uid) {
    // Converts the 0-based list position to a 1-based index; an unknown UID gives -1 + 1 = 0.
    int index = this.instanceUIDs.indexOf(uid);
    return index + 1;
  }

  @Override
  public synchronized ImageModel getImageAt(int index, boolean staticInstance, int renderLevel) {

    // The shared current image is regenerated only when the index or render level changes, or
    // after an explicit invalidation. A static instance leaves this state to the shared image.
    if (!staticInstance && (this.lastImageIndex != index || this.lastRenderLevel != renderLevel)) {
      this.invalidateImage = true;
      this.lastImageIndex = index;
      this.lastRenderLevel = renderLevel;
    }
    String uid = this.instanceUIDs.get(index - 1);
    ImageAttributes attributes = null;
    // The shared image's attributes are passed on, so a static copy carries its annotations.
    if (this.currentImage != null) {
      attributes = this.currentImage.getAttributes();
    }
    DicomImageModel dicomImage = null;
    if (staticInstance) {
      // Each static request builds and renders a new image, leaving the shared image as it was.
      dicomImage = this.createImage(null, attributes);
      dicomImage.setStaticInstance(true);
    } else {
      dicomImage = this.currentImage;
      if (dicomImage == null) {
        this.invalidateImage = true;
        // A missing shared image forces a render even when index and level are unchanged.
        dicomImage = this.currentImage = this.createImage(this.currentImage, attributes);
      }
    }
    if (this.invalidateImage || staticInstance) {
      NoahContext context = this.targetView.getViewer().getClientContext();

      try {
        GeometryOfSlice geometry = this.getOriginalGeometryAt(index);
        // getOriginalGeometryAt has just filled this entry, so the plane and geometry always
        // belong to the same slice.
        Rectangle3d volumePlane = this.imagePlanes.get(index - 1);

        DicomObject dataSet = dicomImage.getImageDefinition();
        DicomTools.updateImage(context, dataSet, index, uid);
        dicomImage.setID(index, uid);

        dicomImage.setGeometry(geometry);
        dataSet.putDoubles(Tag.ImagePositionPatient, VR.DS, geometry.getImagePositionPatientArray());
        dataSet.putDoubles(Tag.ImageOrientationPatient, VR.DS, geometry.getImageOrientationPatient());
        dataSet.putDouble(Tag.SliceLocation, VR.DS, (index * (this.sliceThickness + this.sliceGap)));

        // Slices of thickness 1 or less are always rendered at level 2, overriding the requested
        // level.
        if (this.sliceThickness <= 1) {
          renderLevel = 2;
        }
        int[] transferLUT = null;
        if (this.transferFunctionPanel != null) {
          transferLUT = this.transferFunctionPanel.getTransferFunctionLUT();
        }
        this.mprGenerator.generate(index, dicomImage, transferLUT, volumePlane, this.algorithm, this.sliceThickness,
            renderLevel);
        dicomImage.setOriginalGeometry(geometry);
        if (staticInstance) {
          // Only static copies get their pixel buffer encoded after rendering.
          dicomImage.getSource().encodeBuffer();
        }
      } catch (Exception e) {
        // On failure null is returned, and for the shared image the flag below is still cleared.
        // The same index and level are only regenerated after another invalidation.
        dicomImage = null;
        context.logException(e);
      }
      if (dicomImage != null) {
        dicomImage.setRequiresRepaint(true);
      }
      // A static request leaves the flag as it was, so a pending invalidation of the shared image
      // survives; a shared request clears it.
      this.invalidateImage = this.invalidateImage && staticInstance;
    }
    return dicomImage;
  }

  @Override
  public boolean supportsMultiLevelRendering() {
    // A resolution reduction of 1 turns multi-level rendering off completely.
    if (MprPreferencesData.get().getResolutionReduction() == 1) {
      return false;
    }
    SliceVolume volume = this.mprGenerator.getVolume();
    // Otherwise only algorithm 1 with slices no thicker than one voxel is excluded; thickness 0.5
    // against depth 1.0 gives false.
    boolean supported = this.algorithm != 1
        || this.sliceThickness > volume.getPixelDepth();
    return supported;
  }

  /**
   * Content comes from the generator, so removing and sorting have nothing to act on, and there is
   * no thumbnail.
   */
  @Override
  public void removeAllImages() {
  }

  @Override
  public synchronized void removeImageAt(int index) {
  }

  @Override
  public ImageModel getThumbnail() {
    return null;
  }

  @Override
  public synchronized void sortImages(ImageComparator imageComparator) {
  }

  public MprGenerator getMprGenerator() {
    return mprGenerator;
  }

  public float getSliceThickness() {
    return sliceThickness;
  }

  public float getSliceGap() {
    return sliceGap;
  }

  public Rectangle3d getMprPlane() {
    return mprPlane;
  }

  public boolean isOutputVisible() {
    // These output queries assume the view's layout is an ImageViewMPRLayout; any other layout
    // makes the cast throw.
    return ((ImageViewMPRLayout) this.targetView.getViewPanel().getViewLayout()).isOutputVisible(this.targetView);
  }

  public float getOutputSliceThickness() {
    return ((ImageViewMPRLayout) this.targetView.getViewPanel().getViewLayout())
        .getOutputSliceThickness(this.targetView);
  }

  public float getOutputSliceGap() {
    return ((ImageViewMPRLayout) this.targetView.getViewPanel().getViewLayout()).getOutputSliceGap(this.targetView);
  }

  public int getOutputSliceNumber() {
    return ((ImageViewMPRLayout) this.targetView.getViewPanel().getViewLayout())
        .getOutputSliceNumber(this.targetView);
  }

  public Rectangle3d getOutputBasePlane() {
    return outputBasePlane;
  }

  public void setOutputBasePlane(Rectangle3d outputBasePlane) {
    // The caches are not cleared here, so geometries already built keep the old base until
    // setCurrentMprPlane or setMprPlane runs.
    this.outputBasePlane = outputBasePlane;
  }

  @Override
  public void onBeforeSave(NoahContext context) throws NoahException {
    // While this flag is set, setMprPlane only marks the image invalid.
    this.saving = true;
  }

  @Override
  public void onAfterSave(NoahContext context) throws NoahException {
    this.saving = false;
  }

  @Override
  public void dispose() {
    super.dispose();

    this.targetView = null;

    this.mprPlane = null;

    // The shared image and generator are disposed and released; after this the series has no
    // volume for rendering or geometry.
    if (this.currentImage != null) {
      this.currentImage.dispose();
      this.currentImage = null;
    }

    if (this.mprGenerator != null) {
      this.mprGenerator.dispose();
      this.mprGenerator = null;
    }

    this.instanceUIDs = null;
    this.imagePlanes = null;
    this.geometries = null;
  }

  /**
   * @param invalidateImage the invalidateImage to set
   */
  public void setInvalidateImage(boolean invalidateImage) {
    // Setting true makes the next shared getImageAt call re-render even for the same index and
    // level; static requests render regardless.
    this.invalidateImage = invalidateImage;
  }
}
