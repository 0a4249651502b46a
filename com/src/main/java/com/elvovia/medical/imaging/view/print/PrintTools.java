/*
 * Drives printing of a JImageViewPanel as a Pageable with one PrintPage per page. Film grid
 * layouts print one page per media on the configured printer, found by name, without a dialog, and
 * each page derives its own format from its media. Other layouts show the print dialog and print
 * one page with the job's default format. Failures show an alert on the Swing thread and are
 * passed to the client context.
 */
package com.elvovia.medical.imaging.view.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPostscriptPrinter;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.swing.SwingUtilities;

public class PrintTools implements Pageable {
  
  /**
   * Entry point: creates the pageable and starts the job straight away.
   */
  public static void printImageViewPanel(JImageViewPanel panel, boolean fitToPage) throws NoahException {
    new PrintTools(panel, fitToPage).print();
  }
  
  JImageViewPanel panel;
  boolean fitToPage;
  /**
   * Sized from the page count at construction and filled in print() before the job runs, because
   * the job reads pages by index.
   */
  PrintPage[] pages;
  
  private PrintTools(JImageViewPanel panel, boolean fitToPage) {
    this.panel = panel;
    this.fitToPage = fitToPage;
    
    // multiple pages for print media set
    pages = new PrintPage[getNumberOfPages()];
  }
  
  private void print() throws NoahException {
    NoahContext context = panel.getViewer().getClientContext();
    
    try {
      PrinterJob printJob = PrinterJob.getPrinterJob();
      printJob.setJobName("lumora");
      // The job asks this object for the page count, formats and printables, so pages must be
      // filled before printJob.print().
      printJob.setPageable(this);
      
      ImageViewLayout layout = panel.getViewLayout();
      PageFormat pageFormat = null;
      
      if (ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass())) {
        // try to find printer by name
        PrintService printService = null;
        PtsPostscriptPrinter printer = ((ImageViewFilmGridLayout) panel.getViewLayout()).getConfiguration().getPrinter(context);
        
        if (printer != null) {
          // Matched by exact name; if nothing matches, or no printer is configured, the job keeps
          // its default print service.
          PrintService[] printServices = PrinterJob.lookupPrintServices();
          int printServiceCount = (printServices != null) ? printServices.length : 0; 
          
          for (int i = 0; i < printServiceCount; i++) {
            if (printServices[i].getName().equals(printer.getName())) {
              printService = printServices[i];
              break;
            }
          }
        }

        if (printService != null) {
          printJob.setPrintService(printService);
        }
      } else {
        // single page: ask user to select printer  
        if (!printJob.printDialog()) {
          return;
        }
        // The default format of the chosen service is shared by every page, so PrintPage does not
        // derive one from media.
        pageFormat = printJob.getPageFormat(null);
      }
      
      // initialize page print info
      int pageCount = getNumberOfPages();
      for (int i = 0; i < pageCount; i++) {
        // For film layouts pageFormat is still null here, so each page builds its own format from
        // its media.
        pages[i] = new PrintPage(panel, fitToPage, i, printJob, pageFormat);
      } 
      
      printJob.print();
    } catch (Exception ex) {
      // The user is alerted first, then the exception is handed to the context.
      alertPrintFailed(ex);
      context.handleException(ex);
    }
  }

  // show 'Print Start Failed" alert on Swing thread
  protected void alertPrintFailed(final Exception exception) {
    // Only PrinterException messages are shown; any other failure shows an empty message.
    final String errorMessage = (exception instanceof PrinterException) ? ((PrinterException) exception).getMessage() : "";

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ImageViewLayout layout = panel.getViewLayout();
        String printerName;
        
        if (layout instanceof ImageViewFilmGridLayout) {
          ImageViewFilmGridLayout filmLayout = (ImageViewFilmGridLayout) layout;
          printerName = filmLayout.getConfiguration().getName();
        } else {
          printerName = "";
        }
        
        panel.getViewer().alert("Messages.Print.Failed", new String[] {printerName, errorMessage});
      }
    });
  }
  
  //
  // Pageable methods
  //
  
  public int getNumberOfPages() {
    ImageViewLayout layout = panel.getViewLayout();
    
    // The film grid check comes first; any layout that is neither kind yields zero pages.
    if (ImageViewFilmGridLayout.class.isAssignableFrom(layout.getClass())) {
      return ((ImageViewFilmGridLayout) panel.getViewLayout()).getMediaSet().size();
    } else if (ImageViewGridLayout.class.isAssignableFrom(layout.getClass())) {
      return 1;
    }
    return 0;
  }

  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
    // An index outside the array raises ArrayIndexOutOfBoundsException, a subclass of the declared
    // exception.
    return pages[pageIndex].getPageFormat();
  }

  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    return pages[pageIndex];
  }

}
