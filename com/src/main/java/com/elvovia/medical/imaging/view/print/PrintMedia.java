/*
 * Describes one print medium for film printing: its type, orientation, size in inches, grid of
 * rows and columns, resolution and zoom factor. The constructor reads defaults from a print
 * configuration and falls back to portrait and 300 DPI when values are missing. Width and height
 * getters swap the stored size according to orientation. clone gives a field-by-field copy.
 */
package com.elvovia.medical.imaging.view.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.io.Serializable;

public class PrintMedia implements Cloneable, Serializable {
  private static final long serialVersionUID = -348463797807076317L;
  
  /**
   * Values for the type field.
   */
  public static final int FILM = 0;
  public static final int PAPER = 1;
  
  /**
   * Negative sentinels stored in zoomFactor in place of a real scale.
   */
  public static final double FIT_PAGE = -1d;
  public static final double FIT_WIDTH = -2d;
  
  int type;
  double zoomFactor;
  /**
   * Code 1 means portrait and 0 means landscape, as getOrientationDescription maps them.
   */
  int orientation;
  
  // media size in inches
  double mediaWidth;
  double mediaHeight;
  /**
   * DICOM name of the film size, set together with the width and height.
   */
  String mediaDicomSize;
  
  /**
   * Grid of image cells on the medium; the capacity is rows * columns.
   */
  int rows, columns; // table format
  
  int resolution;  // DPI
  
  /**
   * Initializes media object with default print configuration settings
   * @param context - NOAH context 
   * @param type - media type (FILM, PAPER)
   */
  
  public PrintMedia(NoahContext context, int type, PtsPrintConfiguration configuration) throws NoahException {
    // When the configuration has no film size, the width and height stay 0 and the DICOM size
    // stays null.
    this.type = type;
    
    PtsPrintFilmOrientation defaultOrientation = configuration.getFilmOrientation(context);
    if (defaultOrientation != null) {
      orientation = defaultOrientation.getCode();
    } else {
      // Portrait is used when the configuration gives no orientation.
      orientation = 1;
    }
    
    PtsPrintResolution printResolution = configuration.getResolution(context);
    if (printResolution != null) {
      // The resolution code is narrowed to int and used as DPI; 300 is the fallback.
      resolution = (int) printResolution.getCode();
    } else {
      resolution = 300;
    }
    
    PtsPrintFilmSize defaultMediaSize = configuration.getFilmSize(context);
    if (defaultMediaSize != null) {
      setMediaSize(defaultMediaSize.getDicomName(), defaultMediaSize.getWidth(), defaultMediaSize.getHeight());
    }

    PtsPrintFormat printFormat = configuration.getFormat(context);
    setLayout(printFormat.getRows(), printFormat.getCols());
    
    // A new medium starts in fit-page mode rather than at a numeric zoom.
    setZoomFactor(FIT_PAGE);
  }
  
  // adjust media size
  public void setMediaSize(String mediaSize, double w, double h) {
    mediaDicomSize = mediaSize;
    
    mediaWidth = w;
    mediaHeight = h;
  }
  
  // set layout rows and cols
  public void setLayout(int rows, int cols) {
    this.rows = rows;
    this.columns = cols;
  }
  
  public int getType() {
    return type;
  }
  
  public double getMediaWidth() {
    // The size is stored as given and swapped for any orientation other than 1: a stored 14x17
    // medium in landscape reports width 17 and height 14.
    return (orientation == 1) ? mediaWidth : mediaHeight;
  }
  
  public double getMediaHeight() {
    return (orientation == 1) ? mediaHeight : mediaWidth;
  }
  
  public int getRows() {
    return rows;
  }
  
  public int getColumns() {
    return columns;
  }
  
  public int getOrientation() {
    return orientation;
  }

  public String getOrientationDescription() {
    switch (orientation) {
      case 0:
        return "LANDSCAPE";
        
      case 1:
        return "PORTRAIT";

      default:
        // Orientation codes other than 0 and 1 give an empty description.
        return "";
    }
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }
  
  public String getToolTipText() {
    // Always null, so table rows built from these objects show no tooltip text.
    return null;
  }
  
  public double getZoomFactor() {
    return zoomFactor;
  }
  
  public void setZoomFactor(double zoomFactor) {
    this.zoomFactor = zoomFactor;
  }
  
  public PrintMedia clone() {
    try {
      // Every field is a primitive or an immutable String, so the copy shares no mutable state
      // with the original.
      return (PrintMedia) super.clone();
    } catch (Exception ex) {
      // Wraps the checked clone exception, so callers need not catch it.
      throw new InternalError("PrintMedia.clone(): " + ex.getMessage());
    }
  }

  public int getResolution() {
    return resolution;
  }
  
  public void setResolution(int resolution) {
    this.resolution = resolution;
  }
  
  public String getMediaDicomSize() {
    return mediaDicomSize;
  }
  
  public String getDicomFormat() {
    // Note the argument order: columns first, then rows.
    return PtsPrintFormat.getDicomFormat(columns, rows);
  }
  
  public String getDescription() {
    // Columns before rows: 3 columns and 4 rows gives "3x4".
    return "" + getColumns() + "x" + getRows();
  }
  
  /**
   * For example, a 3x4 layout holds 12 images.
   */
  public int getImageCapacity() {
    return rows * columns;
  }
}
