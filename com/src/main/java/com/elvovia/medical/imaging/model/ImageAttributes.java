package com.elvovia.medical.imaging.model;

import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ComboBoxModel;

/**
 * A container for the associated information of an image (not including the data itself).
 * This class is not able to modify the image data.
 * It can be used by visualization components to defined the visualization of a specific image,
 * by recording the annotations over the image and the grey-scale visualization
 * settings (brightness/contrast or window center/width).
 */
public class ImageAttributes implements Serializable, Cloneable {

  private static final long serialVersionUID = 7723969816529321585L;
  
  int width;
  int height;

  double brightness;
  double contrast;

  boolean usesWindow;
  int windowCenter;
  int windowWidth;
  ArrayList<ImageWindowPreset> windowPresets;
  /**
   * Transient, so after deserialization it is rebuilt on the next getWindowPresetsModel call.
   */
  transient ImageWindowPresetsModel windowPresetsModel; // Created from externals when needed

  double zoomFactor;
  double panX;
  double panY;

  double pixelWidth;
  double pixelHeight;
  double pixelDepth;

  ImageAnnotationList annotations;

  double valuesScaleFactor;
  double valuesScaleOffset;
  
  ImageModelLUT imageLUT;

  // Auxiliary objects to avoid creation of redundant ones. Careful with serialization.
  transient ImageTransformation transformation;

  // Auxiliary visualization variables
  transient boolean textVisible;
  transient HashSet<String> hiddenAnnotationLayers;
  // Auxiliary rendering variables
  transient double img2scrScaleX;
  transient double img2scrOffsetX;
  transient double img2scrScaleY;
  transient double img2scrOffsetY;

  // Auxiliary, temp modified flag
  transient boolean modified;

  /**
   * Pan is clamped against width and height, so those are set before the zoom and pan setters run.
   */
  public ImageAttributes(int width, int height) {
    this.width = width;
    this.height = height;
    setZoomFactor(1.0);
    setPan(0.0, 0.0);
    valuesScaleFactor = 1.0;
    valuesScaleOffset = 0.0;
    this.textVisible = true;
    // Defaults for transient fields. readObject repeats them because deserialization skips this
    // constructor.
    this.hiddenAnnotationLayers = null;
  }

  /**
   * Return the width of the (original) image.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Return the height of the (original) image.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Get the pixel width.
   */
  public double getPixelWidth() {
    return pixelWidth;
  }

  /**
   * Get the pixel height.
   */
  public double getPixelHeight() {
    return pixelHeight;
  }

  /**
   * Get the pixel depth.
   */
  public double getPixelDepth() {
    return pixelDepth;
  }

  /**
   * Set the pixel width, height and depth.
   */
  public void setPixelSize(double pixelWidth, double pixelHeight, double pixelDepth) {
    this.pixelWidth = pixelWidth;
    this.pixelHeight = pixelHeight;
    this.pixelDepth = pixelDepth;
    modified = true;
  }

  /**
   * Get the brightness of the image representation (-100 to +100).
   */
  public double getBrightness() {
    return brightness;
  }

  /**
   * Get the contrast of the image representation (-100 to +100).
   */
  public double getContrast() {
    return contrast;
  }

  /**
   * Set the brightness and contrast of the image representation.
   * @param bright Brightness (-100=darker to +100=brighter).
   * @param contrast Contrast (-100=less to +100=more).
   */
  public void setBrightnessContrast(double bright, double contrast) {
    this.brightness = bright;
    this.contrast = contrast;
    usesWindow = false;
    modified = true;
  }

  /**
   * Return the windowing of the image representation.
   * Grey-scale visualization can be performed using brightness and contrast
   * adjustments or specifying a window center and width.
   */
  public boolean usesWindow() {
    return usesWindow;
  }

  /**
   * Return the windowing center of the image representation.
   */
  public int getWindowCenter() {
    return windowCenter;
  }

  /**
   * Return the windowing width of the image representation.
   */
  public int getWindowWidth() {
    return windowWidth;
  }

  /**
   * Set the windowing center and width of the image representation.
   * It is protected in order to force users to use the method that
   * establishes the proper range of values.
   * @param center (Center value, includes the offset of the windowing).
   * @param width (Width value, includes the scale factor).
   */
  protected void setWindow(int center, int width) {
    windowCenter = center;
    // A width below 1 becomes 1, so callers never get a zero or negative window width.
    windowWidth = Math.max(width, 1);
    usesWindow = true;
    if (windowPresetsModel != null) {
      // Any preset selection is cleared because a manually set window may not match a preset.
      windowPresetsModel.setSelectedItem(null); // Selection from models internal list
    }
    modified = true;
  }

  /**
   * Include the current windowing center and width in the list of
   * presets in order to be remembered. If the current windowing
   * is already included then it is not added.
   * Use case: when visualizing images of a certain modality it is
   * useful to remember the best visualization presets.
   */
  public void setWindowAsPreset() {
    // Presets are matched on exact center and width, so duplicates are never added.
    if (windowPresets == null) {
      windowPresets = new ArrayList<ImageWindowPreset>();
    }
    boolean alreadyExists = false;
    for (ImageWindowPreset preset : windowPresets) {
      if ((preset.getWindowCenter() == windowCenter) &&
          (preset.getWindowWidth() == windowWidth)) {
        alreadyExists = true;
        break;
      }
    }
    if (!alreadyExists) {
      // Because preset is always added using current windowing there
      // are no problems with considering it a user defined preset
      // after added to the list
      String name = "C:" + windowCenter + ",W:" + windowWidth;
      ImageWindowPreset newPreset = new ImageWindowPreset(name, windowCenter, windowWidth);
      windowPresets.add(0, newPreset);
    }
  }

  /**
   * Return the default windowPreset of the image, or null
   * if none is set.
   */
  public ImageWindowPreset getFirstWindowPreset() {
    if (windowPresets == null || windowPresets.isEmpty()) {
      return null;
    }
    return windowPresets.get(0);
  }

  /**
   * Return the default darker windowPreset of the image, or null
   * if none is set.
   */
  public ImageWindowPreset getDarkWindowPreset() {
    ImageWindowPreset darkestPreset = null;
    if (windowPresets == null) {
      return null;
    }
    // The lowest center wins. Ties keep the earlier preset, and an empty list gives null.
    int minCenter = Integer.MAX_VALUE;
    for (int pi = 0, pn = windowPresets.size(); pi < pn; pi++) {
      if (windowPresets.get(pi).getWindowCenter() < minCenter) {
        darkestPreset = windowPresets.get(pi);
        minCenter = darkestPreset.getWindowCenter();
      }
    }
    return darkestPreset;
  }

  /**
   * Return the default lighter windowPreset of the image, or null
   * if none is set.
   */
  public ImageWindowPreset getBrightWindowPreset() {
    ImageWindowPreset brightestPreset = null;
    if (windowPresets == null) {
      return null;
    }
    // Starting at 0 means only presets with a center above 0 can be chosen. If none qualifies, the
    // result is null.
    int maxCenter = 0;
    for (int pi = 0, pn = windowPresets.size(); pi < pn; pi++) {
      if (windowPresets.get(pi).getWindowCenter() > maxCenter) {
        brightestPreset = windowPresets.get(pi);
        maxCenter = brightestPreset.getWindowCenter();
      }
    }
    return brightestPreset;
  }

  /**
   * Returns the list of stored window presets,
   * or null if no presets where stored.
   */
  public ArrayList<ImageWindowPreset> getWindowPresets() {
    return windowPresets;
  }

  /**
   * Returns the model with the windowPresets and
   * additional external presets (can be null).
   */
  public ComboBoxModel getWindowPresetsModel(ArrayList<ImageWindowPreset> externals) {
    // The model is built once from the list present at that moment, so setWindowPresets later does
    // not rebuild it. Externals are added on every call that passes them.
    if (windowPresetsModel == null) {
      windowPresetsModel = new ImageWindowPresetsModel(windowPresets);
    }
    if (externals != null) {
      windowPresetsModel.addExternalElements(externals);
    }
    return windowPresetsModel;
  }

  /**
   * Set the list of stored window presets.
   */
  public void setWindowPresets(ArrayList<ImageWindowPreset> list) {
    windowPresets = list;
  }

  /**
   * Return the x-pan of the image viewing (in image scale).
   */
  public double getPanX() {
    return panX;
  }

  /**
   * Return the y-pan of the image viewing (in image scale).
   */
  public double getPanY() {
    return panY;
  }

  /**
   * Set the value for the x-pan and the y-pan.
   */
  protected void setPan(double panX, double panY) {
    // The bounds use integer division, so a width of 5 limits panX to the range -2..2.
    this.panX = Math.min(Math.max(panX, -width / 2), width / 2);
    this.panY = Math.min(Math.max(panY, -height / 2), height / 2);
    modified = true;
  }

  /**
   * Return the viewing zoom factor according to the viewing bounds.
   * Because the zoom factor itself is ratio-aware (it's calculated including the
   * current image ratio), the image zoom factor returned can differ from the
   * stored zoom factor in the visualization.
   * @see getZoomFactor
   */
  public double getImageZoomFactor(Rectangle viewingBounds) {
    // Works on a copy so the caller's rectangle stays untouched. The result is the displayed width
    // over the image width, for example 400/200 = 2.0.
    Rectangle vb = (Rectangle)viewingBounds.clone();
    calcViewingBounds(vb, true, null);
    return vb.getWidth() / (double)width;
  }

  /**
   * Return the zoom factor of the image viewing.
   * 1.0 means no zoom.
   * Be careful: The zoom factor itself can differ from the image 
   * zoom factor used in viewing if an image ratio is being preserved.
   */
  public double getZoomFactor() {
    return zoomFactor;
  }

  /**
   * Return the width of the image visualization when using the current zoom factor.
   * Use this method when calculating crop windows, for example.</br></br>
   * Be careful: This value can differ from the image zoom factor used in viewing
   * if an image ratio is being preserved.
   * @see getZoomFactor
   */
  public int getZoomWidth() {
    return (int)(width / zoomFactor);
  }

  /**
   * Analogous to getZoomWidth.
   * @see getZoomWidth
   */
  public int getZoomHeight() {
    return (int)(height / zoomFactor);
  }

  /**
   * Set the zoom factor of the image representation.
   */
  protected void setZoomFactor(double zoom) {
    // Zoom is floored at 0.01. The branch tests the unclamped argument: exactly 1.0 clears the
    // pan, below 1.2 halves it, and 1.2 or more keeps it.
    zoomFactor = Math.max(zoom, 0.01); // At least 1%
    if (zoom == 1.0) {
      // Out of zoom: remove pan
      setPan(0.0, 0.0);
    }
    else if (zoom < 1.2) {
      // Small zoom: divide pan by 2
      setPan(panX / 2, panY / 2);
    }
  }

  /**
    * Get the annotation list recorded in the image.
    * Annotations are retrieved in image coordinates, so they should
    * be converted into screen coordinates if needed.
    */
  public ImageAnnotationList getAnnotationList() {
    // Created on first access, so this getter never returns null.
    if (annotations == null) {
      annotations = new ImageAnnotationList();
    }
    return annotations;
  }

  /**
   * Set the annotations of the image.
   */
  public void setAnnotations(ImageAnnotationList newList) {
    annotations = newList;
    modified = true;
  }

  /**
   * Set the factors to transform image X coordinates to screen X coordinates.
   */
  public void setImageToScreenX(double scaleX, double offsetX) {
    img2scrScaleX = scaleX;
    img2scrOffsetX = offsetX;
  }

  /**
   * Set the factors to transform image Y coordinates to screen Y coordinates.
   */
  public void setImageToScreenY(double scaleY, double offsetY) {
    img2scrScaleY = scaleY;
    img2scrOffsetY = offsetY;
  }

  /**
   * Calculates the image bounds when visualizing the image.
   * The image bounds depend on the zooming of the image. Also,
   * if the image ratio is considered, some space between the viewport borders
   * and the image borders can appear.
   * @param viewingBounds [in] The alloted bounds to the image within the device.
   * @param allowExpand [in] Set to <code>true</code> if the viewing bounds can be expanded to respect
   * the image ratio.
   * @param bounds [out] The resulting image bounds, in image coordinates, over the viewingBounds used.
   */
  public void calcViewingBounds(Rectangle viewingBounds, boolean allowExpand, Rectangle bounds) {
    if (allowExpand) {
      // Example: image 200x100 (ratio 2) in a 400x400 panel at zoom 1. The height becomes 400/2 =
      // 200, so the bounds come out as x=0, y=100, 400x200.
      double imageRatio = (double)width / (double)height;
      double panelRatio = (double)viewingBounds.width / (double)viewingBounds.height;
      int zoomedWidth = (int)((double)viewingBounds.width * zoomFactor + 0.5);
      int zoomedHeight = (int)((double)viewingBounds.height * zoomFactor + 0.5);
      if (imageRatio < panelRatio) {
        // Given panel height slots better the image ratio
        zoomedWidth = (int)((double)zoomedHeight * imageRatio + 0.5);
      }
      else if (imageRatio > panelRatio) {
        // Given panel width slots better the image ratio
        zoomedHeight = (int)((double)zoomedWidth / imageRatio + 0.5);
      }
      double relPanX = panX * zoomedWidth / (double)width;
      double relPanY = panY * zoomedHeight / (double)height;
      // The centering offset is computed in integers before the pan is added, so an odd leftover
      // width loses half a pixel.
      viewingBounds.x = (int)(relPanX + (viewingBounds.width - zoomedWidth) / 2 + 0.5);
      viewingBounds.y = (int)(relPanY + (viewingBounds.height - zoomedHeight) / 2 + 0.5);
      viewingBounds.width = zoomedWidth;
      viewingBounds.height = zoomedHeight;      
    }
    // The output is always the full image in image coordinates, whatever the zoom.
    if (bounds != null) {
      bounds.x = 0;
      bounds.y = 0;
      bounds.width = width;
      bounds.height = height;
    }
  }

  /**
   * Transforms coordinates from image to screen using the image orientation.
   * This method is directly dependent of the component dimensions.
   */
  public void imageToScreen(double imageX, double imageY, Point2D.Double screenP) {
    screenP.setLocation(imageX, imageY);
    // Rotation is applied before flip. screenToImage undoes them in the reverse order, and both
    // must be changed together.
    if (getTransformation().isModified()) {
      // Rotation
      double angle = getTransformation().getRotationAngle();
      if (angle != 0) { // TODO: not in delta, round
        // The angle is compared exactly, so only ±PI/2 and 0 are special cases; any other angle is
        // treated as 180 degrees. The centering terms use integer division. For width 100 and
        // height 60, image (0,0) maps to (80,-20) before scaling.
        if (angle == Math.PI / 2) {
          screenP.setLocation((width + height) / 2 - imageY, (height - width) / 2 + imageX);
        }
        else if (angle == -Math.PI / 2) {
          screenP.setLocation((width - height) / 2 + imageY, (height + width) / 2 - imageX);
        }
        else { // 180 degrees -> PI
          screenP.setLocation(width - screenP.x, height - screenP.y);
        }
      }
      // Axial flip
      int axis = getTransformation().getFlipDirection();
      if (axis != 0) {
        if (axis == 1) { // 1 = Horizontal flip
          screenP.setLocation(width - screenP.x, screenP.y);
        }
        else { // Otherwise vertical flip
          screenP.setLocation(screenP.x, height - screenP.y);
        }
      }
    }
    // The image-to-screen scale and offset are transient and 0 until the setImageToScreen methods
    // are called.
    screenP.setLocation(screenP.x * img2scrScaleX + img2scrOffsetX, screenP.y * img2scrScaleY + img2scrOffsetY);
  }

  /**
   * Transforms coordinates from screen to image considering the image orientation.
   * The coordinates may not be inside the image because they also consider the image data
   * representation area. This method doesn't clip values, so x and y coordinates can be
   * negative or larger than the size of the image.
   * This method is also dependent of the component dimensions.
   */
  public void screenToImage(double compX, double compY, Point2D.Double imagP) {
    // This divides by the scale factors, so they must be set and non-zero before use.
    imagP.setLocation((compX - img2scrOffsetX) / img2scrScaleX, (compY - img2scrOffsetY) / img2scrScaleY);
    if (getTransformation().isModified()) {
      // Undo Axial flip
      int axis = getTransformation().getFlipDirection();
      if (axis != 0) {
        if (axis == 1) { // 1 = Horizontal flip
          imagP.setLocation(width - imagP.x, imagP.y);
        }
        else { // Otherwise vertical flip
          imagP.setLocation(imagP.x, height - imagP.y);
        }
      }
      // Undo Rotation
      double angle = getTransformation().getRotationAngle();
      if (angle != 0) { // TODO: not in delta, round
        if (angle == Math.PI / 2) {
          imagP.setLocation(imagP.y - (height - width) / 2, (width + height) / 2 - imagP.x);
        }
        else if (angle == -Math.PI / 2) {
          imagP.setLocation((height + width) / 2 - imagP.y, imagP.x - (width - height) / 2);
        }
        else { // 180 degrees -> PI
          imagP.setLocation(width - imagP.x, height - imagP.y);
        }
      }
    }
  }

  /**
   * Calls screenToImage and filters the resulting values according
   * to the image size, thus clipping the resulting coordinates (if needed).
   * x and y coordinates between 0 and width or height.
   */
  public void screenToImageInRange(double compX, double compY, Point2D.Double imagP) {
    screenToImage(compX, compY, imagP);
    // Clamps to the closed range 0..width and 0..height, so width itself is a valid result.
    if (imagP.x < 0) {
      imagP.x = 0;
    }
    else if (imagP.x > width) {
      imagP.x = width;
    }
    if (imagP.y < 0) {
      imagP.y = 0;
    }
    else if (imagP.y > height) {
      imagP.y = height;
    }
  }

  /**
   * Converts a screen distance into an image distance, combining both axis scales.
   */
  public double screenToImageD(double screenDist) {
    // Both axes are combined as a hypotenuse. With both scales at 2, 10 screen units give
    // sqrt(25+25), about 7.07, not 5.
    double dx = screenDist / img2scrScaleX;
    double dy = screenDist / img2scrScaleY;
    return Math.sqrt(dx * dx + dy * dy);
  }
  
  /**
   * Converts an image distance into a screen distance, combining both axis scales.
   */
  public double imageToScreenD(double imageDist) {
    double dx = imageDist * img2scrScaleX;
    double dy = imageDist * img2scrScaleY;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Utility for multiple image coordinates to screen coordinates.
   */
  public void imageToScreen(double[] imX, double[] imY, int last, int[] xs, int[] ys) {
    // Converts only the first `last` entries. Adding 0.5 before the int cast rounds half up for
    // non-negative values.
    Point2D.Double point = new Point2D.Double();
    for (int i = 0; i < last; i++) {
      imageToScreen(imX[i], imY[i], point);
      xs[i] = (int)(point.x + 0.5);
      ys[i] = (int)(point.y + 0.5);
    }
  }

  /**
   * Converts a screen Y distance into an image Y distance scaled by the pixel height.
   */
  public double screenToImageDY(double screenDist) {
    // Multiplies by the pixel size, so the result is in pixel-size units rather than pixels.
    return screenDist * pixelHeight / img2scrScaleY;
  }

  /**
   * Converts a screen X distance into an image X distance scaled by the pixel width.
   */
  public double screenToImageDX(double screenDist) {
    return screenDist * pixelWidth / img2scrScaleX;
  }

  /**
   * Converts an image Y distance into a screen Y distance.
   */
  public double imageToScreenDY(double imageDist) {
    return imageDist * img2scrScaleY;
  }

  /**
   * Converts an image X distance into a screen X distance.
   */
  public double imageToScreenDX(double imageDist) {
    return imageDist * img2scrScaleX;
  }


  /**
   * This method is needed by the visualization.
   * When zooming with the mouse, the resulting zoom factor and the
   * pans must be calculated as well as cohersed values. We don't want
   * the visualization to be able to modify the zoom values directly.
   */
  protected void setZoomPan(double zoomFactor, double panX, double panY) {
    this.zoomFactor = zoomFactor;
    this.panX = panX;
    this.panY = panY;
    modified = true;
  }

  /**
   * Apply the annotations to this image. However the annotations itself are not
   * copied, they are cloned.
   */
  public void applyAnnotations(ImageAttributes other) {
    // getAnnotationList creates an empty list on the other attributes if they had none.
    annotations = null;
    ImageAnnotationList otherAnnotations = other.getAnnotationList();
    annotations = (otherAnnotations == null) ?
            null : otherAnnotations.clone();
    modified = true;
  }

  /**
   * Reset the modified flag.
   * This method is rarely used: a visualization applies it to reset the flag that indicates
   * that a redraw is needed after something changed.
   */
  public void setModified(boolean flag) {
    modified = flag;
    // Clearing also resets the annotations' own flag, because isModified checks both.
    if ((!flag) && (annotations != null)) {
      annotations.setModified(false);
    }
  }

  /**
   * Returns true if this window values (zoom, width-height, pans, annotations) were
   * modified (ie. in viewing mode).
   */
  public boolean isModified() {
    return modified ||
            ((annotations != null) && annotations.isModified());
  }

  /**
   * Return a clone of these ImageAttributes.
   * It keeps the same member objects references, except for the annotations
   * and the window presets list.
   */
  @Override
  public ImageAttributes clone() {
    try {
      // Other members, including transformation, LUT and the hidden-layer set, stay shared with
      // the clone. The preset list copy is shallow.
      ImageAttributes clone = (ImageAttributes)super.clone();
      clone.annotations = (clone.annotations != null) ?
              clone.annotations.clone() : null;
      clone.windowPresets = (ArrayList<ImageWindowPreset>)((windowPresets != null) ? windowPresets.clone() : null);
      // A fresh clone does not count as modified.
      clone.modified = false;
      return clone;
    }
    catch (Exception ex) {
    }
    throw new InternalError("NoahImageAttributes.clone()");
  }

  /**
   * Free the resources of the ImageAttributes.
   */
  public void dispose() {
    if (annotations != null) {
      annotations.dispose();
      annotations = null;
    }
  }


  /**
   * Returns the factor to apply to the values to obtain de data. (Real Value) = (Image Value) * (RescaleSlope) + (RescaleIntercept).
   * @return The scale factor (1.0 by default).
   */
  public double getValuesScaleFactor() {
    // Zero is never returned. A zero slope would map every value to the offset, so it is read as
    // 1. With slope 2 and offset -1024, image value 1000 gives 976.
    if (valuesScaleFactor == 0.0) {
      valuesScaleFactor = 1.0;
    }
    return valuesScaleFactor;
  }

  /**
   * Sets the factor to apply to the values to obtain the real ones. (Real Value) = (Image Value) * (RescaleSlope) + (RescaleIntercept).
   * @param factor The scale factor.
   */
  public void setValuesScaleFactor(double factor) {
    if (factor == 0.0) {
      factor = 1.0;
    }
    valuesScaleFactor = factor;
  }

  /**
   * Returns the factor to add to the values after applying the scale factor. (Real Value) = (Image Value) * (RescaleSlope) + (RescaleIntercept).
   * @return The scale offset (0.0 by default).
   */
  public double getValuesScaleOffset() {
    return valuesScaleOffset;
  }

  /**
   * Sets the factor to add to the values after applying the scale factor. (Real Value) = (Image Value) * (RescaleSlope) + (RescaleIntercept).
   * @param offset The scale offset.
   */
  public void setValuesScaleOffset(double offset) {
    valuesScaleOffset = offset;
  }

  /**
   * Get the transformation parameters to be applied to the image visualization.
   * Created on first use.
   */
  public ImageTransformation getTransformation() {
    if (transformation == null) {
      transformation = new ImageTransformation();
    }
    return transformation;
  }

  /**
   * Set the transformation parameters to be applied to the image visualization.
   */
  public void setTransformation(ImageTransformation transformation) {
    this.transformation = transformation;
  }

  /**
   * Return if the image text shall be shown.
   * This text appears in the upper and lower corners of the window
   * (patient, scale, uid, bar, date, etc...).
   */
  public boolean isTextVisible() {
    return textVisible;
  }
  /**
   * Set if the image text shall be shown.
   * This text appears in the upper and lower corners of the window
   * (patient, scale, uid, bar, date, etc...).
   */
  public void setTextVisible(boolean flag) {
    textVisible = flag;
  }

  /**
   * Toggle if the specified annotation layer must be shown.
   */
  public void toggleAnnotationLayerHidden(String layerName) {
    // If the set does not exist yet, a show request returns without creating it. Only a hide
    // request creates the set.
    setAnnotationLayerHidden(layerName, !isAnnotationLayerHidden(layerName));
  }

  /**
   * Return if the specified annotation layer is hidden.
   */
  public boolean isAnnotationLayerHidden(String layerName) {
    return (hiddenAnnotationLayers == null) ?
      false : hiddenAnnotationLayers.contains(layerName);
  }

  /**
   * Get a copy of the set of the hidden annotation layers. Can be null if no layers are in the list.
   */
  public HashSet<String> getHiddenAnnotationLayers() {
    return (hiddenAnnotationLayers != null) ?
      (HashSet<String>)hiddenAnnotationLayers.clone() : null;
  }

  /**
   * Replace the list of hidden annotation layers with a new one (the given).
   * The set can be null. The hidden layers are stored as a copy of the set.
   */
  public void setHiddenAnnotationLayers(HashSet<String> newLayers) {
    hiddenAnnotationLayers = 
      (newLayers != null) ? (HashSet<String>)newLayers.clone() : null;
  }

  /**
   * Set if the specified annotation layer is hidden.
   */
  public void setAnnotationLayerHidden(String layerName, boolean flag) {
    if (hiddenAnnotationLayers == null) {
      if (!flag) { // Nothing changes
        return;
      }
      hiddenAnnotationLayers = new HashSet<String>();
    }
    if (flag) {
      hiddenAnnotationLayers.add(layerName);
    }
    else {
      hiddenAnnotationLayers.remove(layerName);
    }
  }

  /**
   * Obtain the LUT of the image.
   * @return the LUT of the image, or null if it hasn't any.
   */
  public ImageModelLUT getImageLUT() {
    return imageLUT;
  }

  /**
   * Set the LUT of the current image.
   * @param lut the loaded LUT.
   */
  public void setImageLUT(ImageModelLUT lut) {
    imageLUT = lut;
  }

  private void readObject(ObjectInputStream objectinputstream)
           throws IOException, ClassNotFoundException {
    // Transient fields are not restored by deserialization, so the constructor defaults are
    // reapplied here. Transformation is recreated lazily, and the screen factors stay 0 until set
    // again.
    objectinputstream.defaultReadObject();
    textVisible = true;
    hiddenAnnotationLayers = null;
  }

}
