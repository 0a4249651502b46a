package com.elvovia.medical.imaging.model;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.model.source.JpegImageModelSource;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ImageObserver;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

public abstract class ImageModel implements Serializable, Cloneable, ImageObserver
{
  public enum ImageWindowFunction { LINEAR, LOGARITHMIC }

  private static final long serialVersionUID = 4041001200532684990L;

  /**
   * Mutable statics: changing them affects every model created afterwards through
   * initializeFromImage() or initializeEmpty().
   */
  public static String DEFAULT_SOURCE_TYPE = "bzip2";
  public static String DEFAULT_SOURCE_VARIATION = "short";

  transient ImageSeries series;

  String originalInstanceUID;

  String instanceUID;

  int number;

  protected long imageEntityUID;

  protected ImageModelSource modelSource;

  ImageAttributes attributes;

  protected AttributeMap customAttributes;

  protected Color backgroundColor;

  /**
   * Listeners and the cached lookup tables are transient. After deserialization they are null, and
   * the tables are rebuilt on the first getWindowLUT() call.
   */
  transient EventListenerList listenerList;

  transient LookupOp lutOpGray8;

  transient LookupOp lutOpGray16;

  transient LookupOp lutOpColor;

  transient LookupOp lastLutOp;

  transient int lastGrayLevels;

  transient int lastWindowCenter;

  transient int lastWindowWidth;

  float compressionFactor;

  boolean inverted;

  boolean modified;

  boolean requiresRepaint;

  boolean staticInstance;

  boolean multiFrame;

  // to be used by ImageModel extensions
  protected ImageModel()
  {
  }

  public ImageModel(String instanceUID, int number, BufferedImage image, Color backgroundColor, boolean isServerImage)
          throws NoahException
  {
    initializeFromImage(instanceUID, number, image, backgroundColor, isServerImage);
  }

  public ImageModel(String instanceUID, int number, int imageWidth, int imageHeight, int bufferType, Color backgroundColor,
                    boolean isServerImage) throws NoahException
  {
    initializeEmpty(instanceUID, number, imageWidth, imageHeight, bufferType, backgroundColor, isServerImage);
  }

  protected void initializeFromImage(String instanceUID, int number, BufferedImage image, Color backgroundColor,
                                     boolean isServerImage) throws NoahException
  {
    ImageModelSource source = ImageModelSource.createImageModelSource(instanceUID, DEFAULT_SOURCE_TYPE,
                                                                      DEFAULT_SOURCE_VARIATION, 1, 0, isServerImage);
    source.setBufferFromImage(image);
    initialize(instanceUID, number, source, backgroundColor, false);
  }

  protected void initializeEmpty(String instanceUID, int number, int imageWidth, int imageHeight, int bufferType,
                                   Color backgroundColor, boolean isServerImage) throws NoahException
  {
    ImageModelSource source = ImageModelSource.createImageModelSource(instanceUID, DEFAULT_SOURCE_TYPE,
                                                                      DEFAULT_SOURCE_VARIATION, 1, 0, isServerImage);
    source.setEmptyBuffer(imageWidth, imageHeight, bufferType);
    initialize(instanceUID, number, source, backgroundColor, false);
  }

  protected void initialize(String instanceUID, int number, ImageModelSource modelSource, Color backgroundColor,
                            boolean isInverted)
  {
    this.instanceUID = instanceUID;
    this.originalInstanceUID = instanceUID;
    this.number = number;
    this.modelSource = modelSource;

    // Display state is reset only when attributes are absent. resample() nulls them on purpose so
    // they are rebuilt at the new size.
    if (this.attributes == null)
    {
      this.attributes = new ImageAttributes(this.modelSource.getWidth(), this.modelSource.getHeight());
      this.backgroundColor = backgroundColor;
      this.lutOpGray8 = null;
      this.lutOpGray16 = null;
      this.lutOpColor = null;
      this.lastLutOp = null;
      this.lastGrayLevels = 0;
      this.lastWindowCenter = 0;
      this.lastWindowWidth = 0;
      this.compressionFactor = 1.0f;
      // Long.MAX_VALUE marks "no entity"; getImageEntity() returns null for it.
      this.imageEntityUID = Long.MAX_VALUE;
    }
    this.inverted = isInverted;

    // Re-applies the current series suffix to the new UID and pushes it to the new source.
    setSeries(this.series);
  }

  public ImageSeries getSeries()
  {
    return this.series;
  }

  public void setSeries(ImageSeries series)
  {
    this.series = series;
    // The UID is rebuilt from originalInstanceUID each time, so suffixes never pile up. "1.2" with
    // series "9" gives "1.2.9", and moving to series "7" gives "1.2.7". With a null series, the
    // source keeps whatever UID it was last given.
    this.instanceUID = this.originalInstanceUID;
    if (series != null)
    {
      this.instanceUID += "." + series.getInstanceUID();
      if (this.modelSource != null)
         this.modelSource.setInstanceUID(this.instanceUID);
    }
  }

  public long getImageEntityUID()
  {
    return this.imageEntityUID;
  }

  public void setImageEntityUID(long uid)
  {
    this.imageEntityUID = uid;
  }

  public PtsMedicalImage getImageEntity(NoahContext context) throws NoahException
  {
    if (this.imageEntityUID == Long.MAX_VALUE)
      return null;

    return (PtsMedicalImage) EntitiesSetup.getPtsBase(context).
            getEntityCollection(context, "pts.patients.MedicalImages").
            getEntity(context, this.imageEntityUID);
  }

  /**
   * Returns a unique ID that characterizes this image
   * @return The unique instance ID, as a string.
   */
  public String getInstanceUID()
  {
    return this.instanceUID;
  }

  public int getNumber()
  {
    return this.number;
  }

  public CustomAttribute getCustomAttribute(String key)
  {
    if (this.customAttributes == null)
      return null;

    return this.customAttributes.get(key);
  }

  public void setCustomAttribute(CustomAttribute attr)
  {
    if (this.customAttributes == null)
      this.customAttributes = new AttributeMap();

    // Keyed by name, so a second attribute with the same name replaces the first.
    this.customAttributes.put(attr.getName(), attr);
  }

  public Map<String, CustomAttribute> getCustomAttributes()
  {
    if (this.customAttributes == null)
      this.customAttributes = new AttributeMap();

    // Returns a shallow copy: callers cannot add or remove entries in the model's map, but the
    // CustomAttribute objects are shared.
    return this.customAttributes.clone();
  }

  public ImageSeries.ImageComparator[] getSortingComparators(boolean ascending)
  {
    return null;
  }

  public int getWidth()
  {
    return this.attributes.getWidth();
  }

  public int getHeight()
  {
    return this.attributes.getHeight();
  }

  public boolean preserveAspectRatio()
  {
    return true;
  }

  public Color getBackgroundColor()
  {
    return this.backgroundColor;
  }

  public int getBitsPerPixel()
  {
    return (this.modelSource != null) ? this.modelSource.getBitsPerPixel() : 0;
  }

  public ImageModelSource getSource()
  {
    return this.modelSource;
  }

  public ImageIcon getIcon(int width, int height)
  {
    if (preserveAspectRatio())
      height = (int) ((double) this.attributes.getHeight() * width / this.attributes.getWidth());

    // 16-bit gray renders into 8-bit gray; every other type renders into RGB.
    int type = (this.modelSource.getImageType() == BufferedImage.TYPE_USHORT_GRAY)
                   ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
    BufferedImage image = new BufferedImage(width, height, type);
    Graphics2D g = (Graphics2D) image.getGraphics();
    g.setClip(0, 0, width, height); // This is used by the annotation objects to know where to clip.

    try
    {
      ImageModelRenderer renderer = new ImageModelRenderer();
      renderer.setPaintAnnotations(false);
      // Rendering failures are swallowed, so the icon may come back blank.
      renderer.renderImage(null, width, height, null, g, this, false, false);
      renderer.dispose();
    }
    catch (Exception e)
    {
      // ignore.
    }
    g.dispose();

    // Convert the image into an image icon.
    return new ImageIcon(image);
  }

  public void resample(int maxWidth, int maxHeight, boolean onServer) throws NoahException
  {
    int width = maxWidth;
    int height = maxHeight;
    if (preserveAspectRatio())
      height = (int) ((double) this.attributes.getHeight() * width / this.attributes.getWidth());

    ImageModelSource source = getSource();
    if (source == null)
      return;

    int type = source.getImageType();
    if (type == BufferedImage.TYPE_USHORT_GRAY)
      type = BufferedImage.TYPE_BYTE_GRAY;
    else if (type != BufferedImage.TYPE_BYTE_GRAY)
      type = BufferedImage.TYPE_INT_RGB;

    BufferedImage image = new BufferedImage(maxWidth, maxHeight, type);
    Graphics2D g = (Graphics2D) image.getGraphics();
    g.setClip(0, 0, maxWidth, maxHeight); // This is used by the annotation objects to know where to clip.
    // Centers the scaled image vertically on the canvas. maxHeight 256 and height 128 shift it
    // down by 64. If the derived height exceeds maxHeight the shift is negative and rows are
    // clipped.
    g.translate(0, (maxHeight - height) / 2);
    try
    {
      ImageModelRenderer renderer = new ImageModelRenderer();
      renderer.setPaintAnnotations(false);
      renderer.renderImage(null, width, height, null, g, this, false, false);
      renderer.dispose();
    }
    catch (Exception e)
    {
      // ignore.
    }

    // copy the previous image attributes into the re-sampled model.
    ImageAttributes attribs = this.attributes;
    // Slope and intercept are read now because the source is disposed a few lines below.
    double slope = this.modelSource.getValuesSlope();
    double intercept = this.modelSource.getValuesIntercept();

    this.modelSource.dispose();
    this.modelSource = null;
    // Nulling attributes makes initialize() build fresh ones from the new size. This also resets
    // the cached tables, sets compressionFactor to 1 and sets imageEntityUID back to the no-entity
    // value. Only pixel size, slope and intercept are carried over below.
    this.attributes = null;
    initializeFromImage(this.originalInstanceUID, this.number, image, getBackgroundColor(), onServer);
    this.attributes.setPixelSize(attribs.getPixelWidth(), attribs.getPixelHeight(), attribs.getPixelDepth());
    this.modelSource.setValuesSlope(slope);
    this.modelSource.setValuesIntercept(intercept);

    g.dispose();
    image.flush();
  }

  public boolean isLossyCompressed()
  {
    // Lossy only for factors strictly between 0 and 1. The default of 1.0 means not lossy.
    return (this.compressionFactor > 0.0f) && (this.compressionFactor < 1.0f);
  }

  public float getCompressionFactor()
  {
    return this.compressionFactor;
  }

  public void compressLossy(float compressionFactor, boolean onServer) throws NoahException
  {
    // Clamps to 0..1 and treats 0 as 1: 1.5 and -0.2 both become 1.0, and 0.3 stays 0.3. A factor
    // of 1 still re-encodes as JPEG2000, but isLossyCompressed() then reports false.
    float factor = Math.max(0.0f, Math.min(compressionFactor, 1.0f));
    if (factor == 0.0f)
      factor = 1.0f;

    ImageModelSource source = this.modelSource;
    if (source == null)
      return;

    double slope = source.getValuesSlope();
    double intercept = source.getValuesIntercept();
    ImageModelSource imageSource = new JpegImageModelSource(this.instanceUID,
                                       "JPEG2000",
                                       factor, slope, intercept, onServer);
    // The new source is encoded before the old one is disposed. If encoding throws, the model
    // keeps its previous source and factor.
    imageSource.encodeFromSource(source);

    this.modelSource.dispose();
    this.modelSource = imageSource;
    this.compressionFactor = factor;
  }

  /**
   * Returns the image attributes descriptor.
   *
   * @return The requested image attributes descriptor object.
   */
  public ImageAttributes getAttributes()
  {
    return this.attributes;
  }

  public void setAttributes(ImageAttributes attributes)
  {
    this.attributes = attributes;
  }

  public void setPan(double panX, double panY)
  {
    this.attributes.setPan(panX, panY);

    // Each view change is mirrored into the series attributes, so the series follows the last
    // image that was changed.
    if (this.series != null)
      this.series.getAttributes().copyFrom(this);
  }

  public void setZoomFactor(double zoom)
  {
    this.attributes.setZoomFactor(zoom);
    if (this.series != null)
      this.series.getAttributes().copyFrom(this);
  }

  public void setZoomPan(double zoom, double panX, double panY)
  {
    this.attributes.setZoomPan(zoom, panX, panY);
    if (this.series != null)
      this.series.getAttributes().copyFrom(this);
  }

  public void setWindow(int center, int width)
  {
    this.attributes.setWindow(center, width);

    if (this.series != null)
      this.series.getAttributes().copyFrom(this);
  }

  public void setDefaultWindow()
  {
    // The first window preset wins. Without presets, the window spans the "window" histogram: min
    // -1000 and max 3000 give width 4000 and center 1000. Without either, the window is left
    // unchanged.
    ArrayList<ImageWindowPreset> presets = getAttributes().getWindowPresets();
    if ((presets != null) && !presets.isEmpty())
    {
      ImageWindowPreset preset = presets.get(0);
      setWindow(preset.getWindowCenter(), preset.getWindowWidth());
    }
    else
    {
      ImageHistogram histogram = getSource().getHistogram("window");
      if (histogram != null)
      {
        double maxVal = histogram.getMax();
        double minVal = histogram.getMin();

        int width = (int)(maxVal - minVal + 0.5);
        int center = (int)(minVal + width / 2 + 0.5);
        setWindow(center, width);
      }
    }
  }

  public LookupOp getWindowLUT(int grayLevels, ImageWindowFunction windowFunction, boolean onServer) throws NoahException
  {
    int width  = this.attributes.getWindowWidth();
    int center = this.attributes.getWindowCenter();
    // A zero width, or the 8-bit identity window (center 127, width 255), means no lookup; null
    // tells the caller to draw the pixels unchanged.
    if ((width == 0) || ((width == 255) && (center == 127)))
    {
      // image will be displayed "as is".
      return null;
    }
    int type = this.modelSource.getImageType();
    // The cache is reused only while center, width and gray levels match. Inversion, window
    // function and image type are not compared, so changing them needs refreshModel() or
    // resetWindowLUT() before the next call to see the change.
    if ((this.lastLutOp == null) || (center != this.lastWindowCenter) || (width != this.lastWindowWidth) ||
        (this.lastGrayLevels != grayLevels))
    {
      updateWindowLUT(type, grayLevels, windowFunction, onServer);
    }
    return this.lastLutOp;
  }

  /**
   * Same as above, but the caller supplies the image type instead of the source's own.
   */
  public LookupOp getWindowLUT(int type, int grayLevels, ImageWindowFunction windowFunction, boolean onServer)
         throws NoahException
  {
    int width  = this.attributes.getWindowWidth();
    int center = this.attributes.getWindowCenter();
    if ((width == 0) || ((width == 255) && (center == 127)))
    {
      // image will be displayed "as is".
      return null;
    }
    if ((this.lastLutOp == null) || (center != this.lastWindowCenter) || (width != this.lastWindowWidth) ||
        (this.lastGrayLevels != grayLevels))
    {
      updateWindowLUT(type, grayLevels, windowFunction, onServer);
    }
    return this.lastLutOp;
  }

  public ImageModelLUT getImageLUT(boolean onlyWithEntries)
  {
    ImageModelLUT imageLut = getAttributes().getImageLUT();
    // The image's own LUT takes precedence over the series LUT. With onlyWithEntries, an empty LUT
    // counts as none.
    if (imageLut == null)
      imageLut = (this.series != null) ? this.series.getImageLUT() : null;

    if ((imageLut != null) && onlyWithEntries && !imageLut.hasEntries())
      imageLut = null;

    return imageLut;
  }

  /**
   * Cached center and width become 0, so any nonzero window width differs and the next
   * getWindowLUT() rebuilds the table.
   */
  public void resetWindowLUT()
  {
    this.lastWindowCenter = 0;
    this.lastWindowWidth = 0;
  }

  protected void updateWindowLUT(int type, int grayLevels, ImageWindowFunction windowFunction, boolean onServer)
  {
    // The byte path (256 levels or fewer) and the short path (more than 256) store different table
    // classes in the same three fields. A change in gray levels must drop all of them, or the cast
    // to ByteLookupTable or ShortLookupTable on reuse would fail.
    if (this.lastGrayLevels != grayLevels)
    {
      this.lutOpGray8 = null;
      this.lutOpGray16 = null;
      this.lutOpColor = null;
      this.lastLutOp = null;
    }
    this.lastGrayLevels = grayLevels;

    // 256 gray levels or fewer build byte tables; more build short tables. For example, 4096
    // levels take the 16-bit path.
    if (grayLevels <= 256)
      updateWindowLUT8(type, grayLevels, windowFunction, onServer);
    else
      updateWindowLUT16(type, grayLevels, windowFunction, onServer);
  }

  protected void updateWindowLUT8(int type, int grayLevels, ImageWindowFunction windowFunction, boolean onServer)
  {
    // invert if image instance is flagged as inverted, or image is transformed as inverted, BUT NOT BOTH.
    boolean isInverted = this.attributes.getTransformation().isInverted();
    isInverted = this.inverted ? !isInverted : isInverted;

    short signOffset = this.modelSource.getSignOffset();
    int windowCenter = this.attributes.getWindowCenter();
    int windowWidth = this.attributes.getWindowWidth();
    if (windowWidth == 0)
      return;

    int minVal = 0;
    int maxVal = grayLevels - 1;

    int lutMinIndex = 0;
    int lutMaxIndex = 0;
    byte[][] lutArrays = null;
    int indexMask = 0;

    if (type == BufferedImage.TYPE_USHORT_GRAY)
    {
      // On the server, 16-bit gray windows are converted to stored pixel values. Signed sources
      // shift the center by the sign offset. Unsigned ones undo intercept and slope: slope 2,
      // intercept -1024, center 40, width 400 gives center 532 and width 200.
      if (onServer)
      {
        if (this.modelSource.isSigned())
          windowCenter += signOffset;
        else
        {
          double slope = this.modelSource.getValuesSlope();
          windowCenter = (int) ((windowCenter - this.modelSource.getValuesIntercept()) / slope + 0.5);
          windowWidth = (int) (windowWidth / slope + 0.5);
        }
      }
      // gray channel will be filled below using the windowLUT algorithm.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpGray16 == null)
        this.lutOpGray16 = new LookupOp(new ByteLookupTable(0, new byte[65536]), null);

      this.lastLutOp = this.lutOpGray16;
      lutArrays = ((ByteLookupTable) this.lutOpGray16.getTable()).getTable();
      // Indexes are masked into the table range, so a window reaching below 0 or past the end
      // cannot throw. For example, -1 & 0xFFFF is 65535.
      indexMask = 0xFFFF;
    }
    else if (type == BufferedImage.TYPE_BYTE_GRAY)
    {
      // must be 8-bit here.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpGray8 == null)
        this.lutOpGray8 = new LookupOp(new ByteLookupTable(0, new byte[256]), null);

      this.lastLutOp = this.lutOpGray8;
      lutArrays = ((ByteLookupTable) this.lutOpGray8.getTable()).getTable();
      indexMask = 0xFF;
    }
    else if (type == BufferedImage.TYPE_INT_RGB)
    {
      // this type is never signed.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpColor == null)
        this.lutOpColor = new LookupOp(new ByteLookupTable(0, new byte[3][256]), null);

      this.lastLutOp = this.lutOpColor;
      lutArrays = ((ByteLookupTable) this.lutOpColor.getTable()).getTable();
      indexMask = 0xFF;
    }
    else
      throw new IllegalArgumentException();

    int outVal = maxVal;
    int sizey = outVal - minVal + 1;
    boolean isColor = lutArrays.length > 1;
    /* Virtual shift all levels placing min_gray to 0. */
    int windowMin = 0;

    /* Init. all values below min_gray to min or max levels (man/min). */
    outVal = isInverted ? maxVal : minVal;
    // Entries below the window get the darkest level, or the brightest when inverted. A negative
    // lutMinIndex skips this loop entirely.
    for (int i = 0; i < lutMinIndex; i++)
    {
      lutArrays[0][i & indexMask] = (byte) (outVal & 0xFF);
      if (isColor)
      {
        lutArrays[1][i & indexMask] = (byte) (outVal & 0xFF);
        lutArrays[2][i & indexMask] = (byte) (outVal & 0xFF);
      }
    }
    /* Recompute new levels for those between min and max, using the window bounds. */
    switch (windowFunction)
    {
      case LINEAR:
        // decy is output levels per input step: 256 gray levels over a width of 512 gives 0.5, so
        // each 2 input values raise the output by 1.
        double decy = (1.0 * sizey) / windowWidth;
        if (type != BufferedImage.TYPE_INT_RGB)
        {
          for (int i = lutMinIndex; i <= lutMaxIndex; i++)
          {
            int newVal = (int) ((i - lutMinIndex) * decy + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (byte) (newVal & 0xFF);
          }
        }
        else
        {
          // The color table is recomputed over all 256 entries, using the exact half width, and
          // overwrites what the below-window loop wrote.
          for (int i = 0; i < 256; i++)
          {
            int newVal = (int) ((i - (windowCenter - windowWidth / 2.0)) * decy + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (byte) (newVal & 0xFF);
            lutArrays[1][i & indexMask] = (byte) (newVal & 0xFF);
            lutArrays[2][i & indexMask] = (byte) (newVal & 0xFF);
          }
        }
        break;
      case LOGARITHMIC:
        if (type != BufferedImage.TYPE_INT_RGB)
        {
          for (int i = lutMinIndex; i <= lutMaxIndex; i++)
          {
            int newVal = (int) (sizey / (1 + Math.exp(-4 * (i - lutMinIndex))) + windowMin + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (byte) (newVal & 0xFF);
          }
        }
        else
        {
          for (int i = 0; i < 256; i++)
          {
            int newVal = (int) (sizey / (1 + Math.exp(-4 * (i - windowMin))) + windowMin + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (byte) (newVal & 0xFF);
            lutArrays[1][i & indexMask] = (byte) (newVal & 0xFF);
            lutArrays[2][i & indexMask] = (byte) (newVal & 0xFF);
          }
        }
        break;
      default:
        break;
    }
    /* Init. all remaining values above max to min or max levels (max/min). */
    outVal = isInverted ? minVal : maxVal;
    // Everything above the window, up to the table's end, gets the brightest level, or the darkest
    // when inverted.
    int outsize = lutArrays[0].length;
    for (int i = lutMaxIndex + 1; i < outsize; i++)
    {
      lutArrays[0][i & indexMask] = (byte) (outVal & 0xFF);
      if (isColor)
      {
        lutArrays[1][i & indexMask] = (byte) (outVal & 0xFF);
        lutArrays[2][i & indexMask] = (byte) (outVal & 0xFF);
      }
    }
    // The center and width stored here are the converted ones, after any server-side sign or slope
    // adjustment.
    this.lastWindowCenter = windowCenter;
    this.lastWindowWidth = windowWidth;
  }

  /* Rebuilds the window lookup table using 16-bit entries. */
  protected void updateWindowLUT16(int type, int grayLevels, ImageWindowFunction windowFunction, boolean onServer)
  {
    // invert if image instance is flagged as inverted, or image is transformed as inverted, BUT NOT BOTH.
    boolean isInverted = this.attributes.getTransformation().isInverted();
    isInverted = this.inverted ? !isInverted : isInverted;

    short signOffset = this.modelSource.getSignOffset();
    int windowCenter = this.attributes.getWindowCenter();
    int windowWidth = this.attributes.getWindowWidth();
    if (windowWidth == 0)
      return;

    int minVal = 0;
    int maxVal = grayLevels - 1;

    int lutMinIndex = 0;
    int lutMaxIndex = 0;
    short[][] lutArrays = null;
    int indexMask = 0;

    if (type == BufferedImage.TYPE_USHORT_GRAY)
    {
      if (onServer)
      {
        if (this.modelSource.isSigned())
          windowCenter += signOffset;
        else
        {
          double slope = this.modelSource.getValuesSlope();
          windowCenter = (int) ((windowCenter - this.modelSource.getValuesIntercept()) / slope + 0.5);
          windowWidth = (int) (windowWidth / slope + 0.5);
        }
      }
      // gray channel will be filled below using the windowLUT algorithm.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpGray16 == null)
        this.lutOpGray16 = new LookupOp(new ShortLookupTable(0, new short[65536]), null);

      this.lastLutOp = this.lutOpGray16;
      lutArrays = ((ShortLookupTable) this.lutOpGray16.getTable()).getTable();
      indexMask = 0xFFFF;
    }
    else if (type == BufferedImage.TYPE_BYTE_GRAY)
    {
      // must be 8-bit here.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpGray8 == null)
        this.lutOpGray8 = new LookupOp(new ShortLookupTable(0, new short[256]), null);

      this.lastLutOp = this.lutOpGray8;
      lutArrays = ((ShortLookupTable) this.lutOpGray8.getTable()).getTable();
      indexMask = 0xFF;
    }
    else if (type == BufferedImage.TYPE_INT_RGB)
    {
      // this type is never signed.
      lutMinIndex = windowCenter - windowWidth / 2;
      lutMaxIndex = windowCenter + windowWidth / 2;

      if (this.lutOpColor == null)
        this.lutOpColor = new LookupOp(new ShortLookupTable(0, new short[3][256]), null);

      this.lastLutOp = this.lutOpColor;
      lutArrays = ((ShortLookupTable) this.lutOpColor.getTable()).getTable();
      indexMask = 0xFF;
    }
    else
      throw new IllegalArgumentException();

    int outVal = maxVal;
    int sizey = outVal - minVal + 1;
    boolean isColor = lutArrays.length > 1;
    /* Virtual shift all levels placing min_gray to 0. */
    int windowMin = 0;

    /* Init. all values below min_gray to min or max levels (man/min). */
    outVal = isInverted ? maxVal : minVal;
    for (int i = 0; i < lutMinIndex; i++)
    {
      lutArrays[0][i & indexMask] = (short) (outVal & indexMask);
      if (isColor)
      {
        lutArrays[1][i & indexMask] = (short) (outVal & indexMask);
        lutArrays[2][i & indexMask] = (short) (outVal & indexMask);
      }
    }
    /* Recompute new levels for those between min and max, using the window bounds. */
    switch (windowFunction)
    {
      case LINEAR:
        double decy = (1.0 * sizey) / windowWidth;
        if (type != BufferedImage.TYPE_INT_RGB)
        {
          for (int i = lutMinIndex; i <= lutMaxIndex; i++)
          {
            int newVal = (int) ((i - lutMinIndex) * decy + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (short) (newVal & indexMask);
          }
        }
        else
        {
          for (int i = 0; i < 256; i++)
          {
            int newVal = (int) ((i - (windowCenter - windowWidth / 2.0)) * decy + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (short) (newVal & indexMask);
            lutArrays[1][i & indexMask] = (short) (newVal & indexMask);
            lutArrays[2][i & indexMask] = (short) (newVal & indexMask);
          }
        }
        break;
      case LOGARITHMIC:
        if (type != BufferedImage.TYPE_INT_RGB)
        {
          for (int i = lutMinIndex; i <= lutMaxIndex; i++)
          {
            int newVal = (int) (sizey / (1 + Math.exp(-4 * (i - lutMinIndex))) + windowMin + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (short) (newVal & indexMask);
          }
        }
        else
        {
          for (int i = 0; i < 256; i++)
          {
            int newVal = (int) (sizey / (1 + Math.exp(-4 * (i - windowMin))) + windowMin + 0.5);
            if (isInverted)
              newVal = maxVal - newVal;
            if (newVal < minVal)
              newVal = minVal;
            else if (newVal > maxVal)
              newVal = maxVal;
            lutArrays[0][i & indexMask] = (short) (newVal & indexMask);
            lutArrays[1][i & indexMask] = (short) (newVal & indexMask);
            lutArrays[2][i & indexMask] = (short) (newVal & indexMask);
          }
        }
        break;
      default:
        break;
    }
    /* Init. all remaining values above max to min or max levels (max/min). */
    outVal = isInverted ? minVal : maxVal;
    int outsize = lutArrays[0].length;
    for (int i = lutMaxIndex + 1; i < outsize; i++)
    {
      lutArrays[0][i & indexMask] = (short) (outVal & indexMask);
      if (isColor)
      {
        lutArrays[1][i & indexMask] = (short) (outVal & indexMask);
        lutArrays[2][i & indexMask] = (short) (outVal & indexMask);
      }
    }
    this.lastWindowCenter = windowCenter;
    this.lastWindowWidth = windowWidth;
  }

  public void refreshModel()
  {
    // Force LUT regeneration on next call to getWindowLUT().
    this.lastLutOp = null;
    ImageAnnotationList annotations = getAttributes().getAnnotationList();
    if (annotations != null)
      annotations.refresh(this);
    fireImageModelEvent();
  }

  /**
   * Refreshes the image associated with the model by firing an image event to all the image model listeners.
   */
  public void refresh(int frame)
  {
    fireImageEvent(0, 0, 0, 0, frame);
  }

  public void refresh(int left, int top, int right, int bottom, int frame)
  {
    fireImageEvent(left, top, right, bottom, frame);
  }

  public void addImageListener(ImageModelListener listener)
  {
    if (this.listenerList == null)
      this.listenerList = new EventListenerList();

    this.listenerList.add(ImageModelListener.class, listener);
  }

  public void removeImageListener(ImageModelListener listener)
  {
    if (this.listenerList == null)
      return;

    this.listenerList.remove(ImageModelListener.class, listener);
  }

  protected void fireImageEvent(int left, int top, int right, int bottom, int frame)
  {
    if (this.listenerList == null)
      return;

    EventListener[] listeners = this.listenerList.getListeners(ImageModelListener.class);
    // Listeners are notified newest first.
    for (int i = listeners.length - 1; i >= 0; i--)
       ((ImageModelListener) listeners[i]).imageChanged(this, left, top, right, bottom, frame);
  }

  protected void fireImageModelEvent()
  {
    if (this.listenerList == null)
      return;

    EventListener[] listeners = this.listenerList.getListeners(ImageModelListener.class);
    for (int i = listeners.length - 1; i >= 0; i--)
       ((ImageModelListener) listeners[i]).imageModelChanged(this);
  }

  /**
   * This method is part of the {@link ImageObserver} interface. This method is called when information about an
   * Image (or one of the similar asynchronous interfaces) is available.
   *
   * @param img This parameter identifies the Image object for which this notification is coming.
   * @param infoflags The bitwise inclusive OR of the following flags: WIDTH, HEIGHT, PROPERTIES, SOMEBITS, FRAMEBITS,
   *                  ALLBITS, ERROR, ABORT. This parameter can be 0, indicating that no additional information is available.
   *                  If the ALLBITS or ABORT flags is set, then the Image Observer should remove itself from the Image.
   * @param x The x coordinate of the upper left corner of the bounding rectangle of the area of the image that is ready
   *          to be prepared for display. This parameter is valid only if the infoflags argument includes SOMEBITS.
   * @param y The y coordinate of the upper left corner of the bounding rectangle of the area of the image that is ready
   *          to be prepared for display. This parameter is valid only if the infoflags argument includes SOMEBITS.
   * @param width The width of the bounding rectangle of the area of the image that is ready to be prepared for display.
   *              This parameter is valid only if the infoflags argument includes SOMEBITS.
   * @param height The height of the bounding rectangle of the area of the image that is ready to be prepared for display.
   *               This parameter is valid only if the infoflags argument includes SOMEBITS.
   *
   * @return Returns false if the infoflags indicate that the image is completely loaded; true otherwise.
   */
  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
  {
    // Returning false once ALLBITS or ABORT is set stops further updates for that image.
    return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
  }

  /**
   * Copies the settings of this model into a freshly cloned model. The model source is only cloned if recreateSource
   * is set to true; cached lookup tables and listeners are reset on the clone.
   */
  protected void onClone(ImageModel clone, boolean recreateSource, boolean onServer) throws NoahException
  {
    ImageModelSource modelSource = getSource();

    // Without recreateSource, the clone shares the source object with this model, so disposing
    // either one disposes the source for both.
    if (recreateSource)
      clone.modelSource = (modelSource != null) ? modelSource.clone(this.instanceUID) : null;

    clone.attributes = (this.attributes != null) ? this.attributes.clone() : null;
    clone.customAttributes = (this.customAttributes != null) ? this.customAttributes.clone() : null;

    clone.lutOpGray8 = null;
    clone.lutOpGray16 = null;
    clone.lutOpColor = null;
    clone.lastLutOp = null;
    clone.lastGrayLevels = 0;
    clone.lastWindowCenter = 0;
    clone.lastWindowWidth = 0;
    clone.listenerList = null; // each clone must store ONLY its own listeners!
  }

  public ImageModel clone(String imageInstanceUID, int imageNumber, boolean recreateSource, boolean onServer)
         throws NoahException
  {
    try
    {
      // super.clone() is shallow. setID resets both UIDs, dropping any series suffix, and the
      // clone starts detached from any series.
      ImageModel clone = (ImageModel) super.clone();
      clone.setID(imageNumber, imageInstanceUID);
      clone.series = null;
      onClone(clone, recreateSource, onServer);
      return clone;
    }
    catch (Exception e)
    {
      // Any failure here, including a NoahException from onClone, is rethrown as InternalError.
      throw new InternalError("ImageModel.clone(): " + e.getMessage());
    }
  }

  public boolean isModified()
  {
    return this.modified;
  }

  public void setModified(boolean isModified)
  {
    this.modified = isModified;
  }

  public boolean requiresRepaint()
  {
    return this.requiresRepaint;
  }

  public void setRequiresRepaint(boolean requiresRepaint)
  {
    this.requiresRepaint = requiresRepaint;
  }

  public void setID(int number, String instanceUID)
  {
    // Sets the current and original UID alike, so a series suffix is lost until setSeries() is
    // called again.
    this.number = number;
    this.instanceUID = instanceUID;
    this.originalInstanceUID = instanceUID;
  }

  public boolean isStaticInstance()
  {
    return this.staticInstance;
  }

  public void setStaticInstance(boolean isStatic)
  {
    this.staticInstance = isStatic;
  }

  /**
   * Disposes the source buffer held by this instance. This may be needed for better memory management.
   */
  public void disposeBuffer(boolean onServer)
  {
    if (this.modelSource != null)
      this.modelSource.disposeBuffer(onServer);
  }

  /**
   * Returns the inversion flag of this image instance. The effective inversion used by the window lookup tables is
   * this flag combined with the inversion of the image transformation.
   *
   * @return True if image is inverted, false otherwise.
   */
  public boolean isInverted()
  {
    return this.inverted;
  }

  /**
   * Sets the inversion flag for the image represented by this model.
   *
   * @param isInverted True if image has to be inverted; false otherwise.
   */
  public void setInverted(boolean isInverted)
  {
    this.inverted = isInverted;
  }

  public boolean isMultiFrame()
  {
    return this.multiFrame;
  }

  public void setMultiFrame(boolean isMultiFrame)
  {
    this.multiFrame = isMultiFrame;
  }

  public MultiFrameSources getMultiFrameSources(boolean requireUncompressedSource) throws NoahException
  {
    return null;
  }

  public void dispose()
  {
    // The buffer is released with onServer false before the source itself is disposed.
    this.disposeBuffer(false);

    this.instanceUID = null;
    if (this.modelSource != null)
    {
      this.modelSource.dispose();
      this.modelSource = null;
    }
    if (this.attributes != null)
    {
      this.attributes.dispose();
      this.attributes = null;
    }
    if (this.listenerList != null)
    {
      EventListener[] listeners = this.listenerList.getListeners(ImageModelListener.class);
      // Each listener is removed before the list is dropped, so no further events reach them.
      for (int i = listeners.length - 1; i >= 0; i--)
        this.listenerList.remove(ImageModelListener.class, (ImageModelListener)listeners[i]);

      this.listenerList = null;
    }

    this.backgroundColor = null;
    this.lutOpGray8  = null;
    this.lutOpGray16 = null;
    this.lutOpColor = null;
    this.lastLutOp = null;
  }

  class AttributeMap extends LinkedHashMap<String, CustomAttribute>
  {
    private static final long serialVersionUID = 957176225807619727L;

    @Override
    public AttributeMap clone()
    {
      // Shallow copy: keys and CustomAttribute values are shared with the original map.
      return (AttributeMap) super.clone();
    }
  }

  /**
   * Holds the value of a custom image attribute.
   */
  public static class CustomAttribute implements Comparable<Object>
  {
    String  name;
    Object  value;
    String  valueText;

    public CustomAttribute(String name, Object value, String valueText)
    {
      this.name = name;
      this.value = value;
      this.valueText = valueText;
    }

    public String getName()
    {
      return this.name;
    }

    public Object getValue()
    {
      return this.value;
    }

    public String getValueText()
    {
      return this.valueText;
    }

    /**
     * Orders by value only, ignoring name. The argument must be a CustomAttribute whose value is
     * Comparable.
     */
    public int compareTo(Object o)
    {
      return ObjectTools.safeCompare((Comparable) this.value, (Comparable) ((CustomAttribute) o).value);
    }

    public String toString()
    {
      return "Custom attribute: " + this.name + " is " + this.value + " and/with " + this.valueText;
    }
  }
}
