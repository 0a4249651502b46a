/*
 * Prints one page of a JImageViewPanel through java.awt.print. For film grid layouts, each page
 * index selects one PrintMedia. print makes that media current, draws it and, on the last page,
 * restores the media that was current before and shows a completion alert. Other layouts print as
 * a single page. Drawing either stretches the view containers to fill the imageable area or keeps
 * the panel's aspect ratio. getPageFormat derives paper size and orientation from the media when
 * no format was supplied.
 */
package com.elvovia.medical.imaging.view.print;

import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.StringDictionary;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class PrintPage implements Printable {
  
  /**
   * Index of the media that was current when page 0 was printed; restored after the last page.
   */
  int currentMedia;
  
  JImageViewPanel panel;
  boolean fitToPage;
  PrinterJob printJob;
  /**
   * Used only by getPageFormat to pick this page's media.
   */
  int pageIndex;
  
  
  /**
   * Null means the format is derived from the media on first request and then cached here.
   */
  PageFormat format;
  
  public PrintPage(JImageViewPanel panel, boolean fitToPage, int pageIndex, PrinterJob printJob, PageFormat format) {
    this.panel = panel;
    this.fitToPage = fitToPage;
    this.pageIndex = pageIndex;
    this.printJob = printJob;
    this.format = format;
  }

  public PageFormat getPageFormat() {
    if (format == null) {
      ImageViewFilmGridLayout layout = (ImageViewFilmGridLayout) panel.getViewLayout();
      PrintMedia media  = layout.getMediaSet().get(pageIndex);
      
      // adjust page format to print media format
      format = new PageFormat();
      
      // Orientation code 1 maps to PORTRAIT; every other code maps to LANDSCAPE.
      format.setOrientation((media.getOrientation() == 1) ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);

      // setup paper size
      Paper paper = new Paper();

      // paper size in 1/72-inches unit
      double paperWidth, paperHeight;
      
      // getMediaWidth already swaps for landscape, and this branch swaps back, so the Paper always
      // keeps the stored sheet size (14x17 in gives 1008x1224 points) and PageFormat applies the
      // rotation.
      if (format.getOrientation() == PageFormat.PORTRAIT) {
        paperWidth = media.getMediaWidth() * 72d;
        paperHeight = media.getMediaHeight() * 72d;
      } else {
        paperHeight = media.getMediaWidth() * 72d;
        paperWidth = media.getMediaHeight() * 72d;
      }
      
      paper.setSize(paperWidth, paperHeight);
      
      // 0.25 cm margins on all sides
      double margin = 7.086614166d;
      
      // With 1008x1224-point paper the imageable area starts at about 7.09 points and measures
      // about 993.8 x 1209.8 points.
      paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2d, paper.getHeight() - margin * 2d);
      format.setPaper(paper);
    }
    return format;
  }
  
  // show 'Print Finished" alert on Swing thread
  protected void alertPrintFinished() {
    // Deferred to the Swing event thread because print may run on a printing thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        String printerName;
        ImageViewLayout layout = panel.getViewLayout();
        
        // Film layouts name their print configuration; other layouts use the name of the job's
        // print service.
        if (ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass())) {
          ImageViewFilmGridLayout filmLayout = (ImageViewFilmGridLayout) layout;
          printerName = filmLayout.getConfiguration().getName();
        } else {
          printerName = printJob.getPrintService().getName();
        }
        panel.getViewer().alert("Messages.Print.Completed", new String[] {printerName});
      }
    });
  }
  
  public int print(Graphics graphics, PageFormat format, int pageIndex) {
    // Film grid layouts produce one page per media in the set.
    if (panel.getViewLayout() instanceof ImageViewFilmGridLayout) {
      ImageViewFilmGridLayout layout = (ImageViewFilmGridLayout) panel.getViewLayout();
      
      if (pageIndex == 0) {
        // Saved only on the first page so the user's current media can be restored after the whole
        // set is printed.
        currentMedia = layout.getCurrentMediaIndex();
      }
      
      int mediaSetSize = layout.getMediaSet().size();
      // A page index equal to the set size tells the printer job there are no more pages.
      if (pageIndex == mediaSetSize) {
        return Printable.NO_SUCH_PAGE;
      }

      // make this media page current
      layout.setCurrentMedia(pageIndex);
      
      if (fitToPage) {
        printFitToPage(graphics, format, pageIndex, mediaSetSize);
      } else {
        printAspectRatio(graphics, format, pageIndex, mediaSetSize);
      }
      
      // The last media page ends the job: restore the saved current media and report completion.
      if (pageIndex == mediaSetSize - 1) {
        // restore previously current media
        layout.setCurrentMedia(currentMedia);
        
        // show alert
        alertPrintFinished();
      }
      return Printable.PAGE_EXISTS;
    }
    
    // one and only page
    if (pageIndex > 0) {
      return Printable.NO_SUCH_PAGE;
    }
    
    if (fitToPage) {
      printFitToPage(graphics, format, pageIndex, 1);
    } else {
      printAspectRatio(graphics, format, pageIndex, 1);
    }
    
    // show alert
    alertPrintFinished();

    return Printable.PAGE_EXISTS;
  }
  
  /**
   * Removes the device scale (clamped to at least 1) so that drawing uses device units. It moves
   * to the imageable origin, then scales each view container's bounds separately in x and y, so
   * the viewable bounds fill the imageable area even if the aspect ratio changes.
   */
  protected void printFitToPage(Graphics graphics, PageFormat pageFormat, int pageIndex, int pageCount) {
    Insets spaces = new Insets(1, 1, 1, 1);
    int patientDataHeight = 12;
    
    Graphics2D g2d = (Graphics2D) graphics;
    AffineTransform transform = g2d.getTransform();
    double sx = Math.max(transform.getScaleX(), 1), sy = Math.max(transform.getScaleY(), 1);

    g2d.scale(1 / sx, 1 / sy);
    
    double ix = pageFormat.getImageableX(), iy = pageFormat.getImageableY();
    double iw = pageFormat.getImageableWidth(), ih = pageFormat.getImageableHeight();
    // The imageable origin is in points, so it is multiplied by the scale to match the unscaled
    // device space.
    g2d.translate(ix * sx, iy * sy);

    ImageViewLayout layout = panel.getViewLayout();
    
    // scale children to fit printable bounds
    Rectangle bounds; 
    
    if (layout instanceof ImageViewFilmGridLayout) {
      bounds = ((ImageViewFilmGridLayout) layout).getViewableBounds(); 
    } else {
      // use full panel bounds
      bounds = panel.getBounds();
    }
    
    // For example, an imageable width of 594 points at a scale of 300/72 gives 2475 device units;
    // over viewable bounds 990 pixels wide that is a factor of 2.5.
    double widthScaleFactor = iw * sx / bounds.width;
    double heightScaleFactor = ih * sy / bounds.height;
    
    int imageCount = layout.getImageViewCount();
    for (int imageIndex = 1; imageIndex <= imageCount; ++imageIndex) {
      JImageView view = layout.getImageViewAt(imageIndex);
      disableDoubleBuffering(view);

      Rectangle viewBounds = view.getViewContainer().getBounds();

      // scale to printer resolution
      viewBounds.x = (int) (viewBounds.x * widthScaleFactor);
      viewBounds.y = (int) (viewBounds.y * heightScaleFactor);
      viewBounds.width = (int) (viewBounds.width * widthScaleFactor);
      viewBounds.height = (int) (viewBounds.height * heightScaleFactor);
      
      AffineTransform oldTransform = g2d.getTransform();
      // Each view is shifted 12 units right and down and given 12 units less width and height,
      // leaving room for patient data.
      graphics.translate(viewBounds.x + patientDataHeight, viewBounds.y + patientDataHeight);
      
      // Views without an image are skipped, but double buffering is still switched off and back on
      // for them.
      if (view.getCurrentImage() != null) {
        view.printView(graphics, viewBounds.width - patientDataHeight, viewBounds.height - patientDataHeight, spaces);
      }
      
      // Restored after each view so the per-view translations do not add up.
      g2d.setTransform(oldTransform);
      enableDoubleBuffering(view);
    }
  }
  
  /**
   * Like printFitToPage, but both scale factors come from the imageable width and the panel's own
   * aspect ratio, so the layout keeps its proportions. For example, an 800x600 panel on a
   * 540-point-wide imageable area at scale 1 gives 540x405 and a factor of 0.675 in both
   * directions. The device scale is not clamped here.
   */
  protected void printAspectRatio(Graphics graphics, PageFormat pageFormat, int pageIndex, int pageCount) {
    Insets spaces = new Insets(1, 1, 1, 1);
    int patientDataHeight = 12;
    
    Graphics2D g2d = (Graphics2D) graphics;
    AffineTransform transform = g2d.getTransform();
    double sx = transform.getScaleX(), sy = transform.getScaleY();

    g2d.scale(1 / sx, 1 / sy);
    
    double ix = pageFormat.getImageableX(), iy = pageFormat.getImageableY();
    g2d.translate(ix * sx, iy * sy);

    // panel aspect ratio
    double pw = panel.getWidth(), ph = panel.getHeight();
    double pAspectRatio = pw / ph;
    
    // The imageable height is not read; the printed height follows from the imageable width
    // divided by the panel's aspect ratio.
    double iw = pageFormat.getImageableWidth() * sx, ih = pageFormat.getImageableWidth() / pAspectRatio * sy;
    double widthScaleFactor = iw / pw;
    double heightScaleFactor = ih / ph;
    
    ImageViewLayout layout = panel.getViewLayout();
    int imageCount = layout.getImageViewCount();
    StringDictionary dict = StringDictionary.getInstance();
    String filmTitle = dict.getString("Imaging.View.Print.PrintingFilm") + " " + (pageIndex + 1) + "/" + pageCount;
    
    for (int imageIndex = 1; imageIndex <= imageCount; ++imageIndex) {
      JImageView view = layout.getImageViewAt(imageIndex);
      disableDoubleBuffering(view);

      Rectangle viewBounds = view.getViewContainer().getBounds();

      // scale to printer resolution
      viewBounds.x = (int) (viewBounds.x * widthScaleFactor);
      viewBounds.y = (int) (viewBounds.y * heightScaleFactor);
      viewBounds.width = (int) (viewBounds.width * widthScaleFactor);
      viewBounds.height = (int) (viewBounds.height * heightScaleFactor);
      
      AffineTransform oldTransform = g2d.getTransform();
      graphics.translate(viewBounds.x + patientDataHeight, viewBounds.y + patientDataHeight);
      
      // Unlike fit-to-page mode, printView is called even when the view has no current image.
      view.printView(graphics, viewBounds.width - patientDataHeight, viewBounds.height - patientDataHeight, spaces);
      
      g2d.setTransform(oldTransform);
      enableDoubleBuffering(view);
    }
  }
  
  /**
   * Double buffering is turned off during printing so the view paints straight into the printer
   * graphics rather than into an offscreen buffer.
   */
  protected void disableDoubleBuffering(Component c) {
    RepaintManager rm = RepaintManager.currentManager(c);
    rm.setDoubleBufferingEnabled(false);
  }

  protected void enableDoubleBuffering(Component c) {
    RepaintManager rm = RepaintManager.currentManager(c);
    rm.setDoubleBufferingEnabled(true);
  }
}
