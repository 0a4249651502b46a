/*
 * Base class for importers that run as cancelable background client jobs. importImages(viewer,
 * flag) stores the error policy and queues the job on the Swing event thread. The job's run method
 * asks for a file on that thread and remembers its folder per concrete class. It expands a folder
 * into the files of that folder and its subfolders, converts each file through the subclass's
 * importImage, and lets the subclass sort the result before storing this importer in its
 * collection. importAndProcessImages instead hands each file to a caller's processor. In both
 * loops a failing file goes to handleException when stopOnException is set, and otherwise is only
 * logged.
 */
package com.elvovia.medical.imaging.importers;

import com.elvovia.medical.imaging.AbstractImageHandler;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntitySession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public abstract class AbstractImageImporter extends AbstractImageHandler implements ImageImporter {
  private static final long serialVersionUID = -2988768747135210123L;
  
  /**
   * Keyed by concrete class name and static, so all instances of one importer subclass share the
   * last folder used, and each subclass keeps its own.
   */
  static HashMap<String,File> defaultImportFolder = new HashMap<String,File>();

  /**
   * Returns null until a file has been chosen with this importer class, so the first dialog opens
   * with no default folder.
   */
  protected static File getDefaultImportFolder(AbstractImageImporter importer) {
    return defaultImportFolder.get(importer.getClass().getName());
  }

  /**
   * Records the directory itself, or the parent of a chosen plain file, so picking a file inside
   * folder X makes X the next default.
   */
  protected static void setDefaultImportFolder(AbstractImageImporter importer, File defaultFolder) {
    if(!defaultFolder.isDirectory()) {
      defaultFolder = defaultFolder.getParentFile();
    }
    
    defaultImportFolder.put(importer.getClass().getName(), defaultFolder);
  }

  /**
   * Set by importImages before the job is queued and read when run executes, so it applies to the
   * next run of this instance.
   */
  boolean stopOnException;
  
  public AbstractImageImporter(NoahContext ctx, String name, String author) throws NoahException {
    super(ctx, name, author);
  }
  
  /**
   * Builds a 4 by 1 parameter grid, with the name field at (1,1) and width 40, and the author
   * field at (2,1) and width 60.
   */
  @Override
  protected void defineParameters(String groupName) {
    setParameterViewGrid(4, 1);
    
    Class cls = getClass();
    StringFieldSpec f;

    f = new StringFieldSpec(groupName, cls, "name");
    f.setWidth(40);
    defineParameterView(f, 1, 1);

    f = new StringFieldSpec(groupName, cls, "author");
    f.setWidth(60);
    defineParameterView(f, 2, 1);
  }
    
  /**
   * invokeLater defers runJob to the event thread, so this returns before the job has started.
   */
  public void importImages(final JImagingViewer viewer, boolean stopOnException) {
    this.stopOnException = stopOnException;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        viewer.runJob(viewer, AbstractImageImporter.this);
      }
    });
  }
  
  /**
   * Returns null when the user cancels or showing the dialog fails; such exceptions are logged,
   * not thrown.
   */
  public File chooseImportFile(ClientJobExecutionContext execCtx) {
    File selectedFile = null;
    NoahContext ctx = execCtx.getNoahContext();

    try {

      File defaultFolder = getDefaultImportFolder(this);
      ImportDirectoryChooser chooser = new ImportDirectoryChooser(execCtx, defaultFolder);

      // invokeAndWait blocks the job thread until the dialog has closed on the event thread, so
      // the selection can be read right after.
      SwingUtilities.invokeAndWait(chooser);
      selectedFile = chooser.getSelectedFile();
      
      // Only a non-null choice updates the remembered folder, so cancelling keeps the previous
      // default.
      if(selectedFile != null) {
        setDefaultImportFolder(this, selectedFile);
      }
    }
    catch(Exception e) {
      ctx.logException(e);
    }
    
    return selectedFile;
  }
  
  /**
   * An override returning false makes run skip the dialog and import an empty file list.
   */
  protected boolean requiresImportDirectory() {
    return true;
  }
  
  protected abstract void sortImages(ArrayList<ImageModel> list) throws NoahException;

  protected abstract String getNewSeriesName(ArrayList<ImageModel> list) throws NoahException;

  public void run(ClientJobExecutionContext execCtx) throws NoahException {
    
    // When a folder is required, a null one means the user cancelled, so the job ends without
    // importing.
    File importFolder = requiresImportDirectory() ? chooseImportFile(execCtx) : null;

    if(requiresImportDirectory() && importFolder == null) {
      return;
    }
    
    ArrayList<File> files;
    
    // The chosen folder comes first, followed by all of its subfolders, and files are gathered
    // from each. A plain file is imported on its own as a one-element list, and no folder gives
    // an empty list.
    if(importFolder == null) {
      files = new ArrayList<File>(0);
    }
    else if(importFolder.isDirectory()) {
      ArrayList<File> folders = FileTools.getAllSubfolders(importFolder);
      // Inserting at index 0 includes the chosen folder itself, ahead of its subfolders, in what
      // getAllFiles scans.
      folders.add(0, importFolder);
        
      files = FileTools.getAllFiles(folders);
    }    
    else {
      files = new ArrayList<File>(1);
      files.add(importFolder);
    }

    JImagingViewer trigger = (JImagingViewer) execCtx.getTrigger();
    
    // importImages returns null for an empty file list, so sortImages receives null in that case.
    sortImages(importImages(execCtx, files, stopOnException));
    
    NoahContext ctx = execCtx.getNoahContext();
    // After importing, the importer itself is cleaned up and put back into its collection.
    cleanUp();
    getCollection().putEntity(ctx, this);
  }
  
  /**
   * Collects nothing; each file is only passed to the processor, and a failure on one file does
   * not skip the rest unless exception handling ends the loop.
   */
  public void importAndProcessImages(ClientJobExecutionContext execCtx, 
                                     final ArrayList<File> importFiles, final ImageProcessor processor,
                                     boolean stopOnException) 
                                     throws NoahException {
    NoahContext ctx = execCtx.getNoahContext();
    
    if(importFiles == null) {
      return;
    }
    
    ClientFrame clientFrame = execCtx.getViewContext().getViewContainer().getClientFrame();

    StringDictionary dict = StringDictionary.getInstance();
      
    String label = dict.getString("Label.imaging.importer.message");

    // An empty list alerts the user only when stopOnException is set; either way it returns
    // without reporting progress.
    if(importFiles == null || importFiles.size() == 0) {
      if(stopOnException) {
        clientFrame.alert("Label.imaging.importer.noFiles", null);
      }
      
      return;
    }

    int sz = importFiles.size();

    for(int i = 1; i <= sz; i++) {
      // Progress is reported before each file with integer division, so with 4 files the first
      // reports 25 while it is still being processed.
      execCtx.reportPercentComplete(100 * i / sz);
      execCtx.reportStatusMessage(label + " " + i + "/" + sz);

      // each session processes one file, starting at the current 1-based position
      final int step = 1;
      final int start = i;

      try {
        // Each file gets its own EntitySession, so a failure involves only that file's session.
        new EntitySession(ctx) {
        protected void process() throws NoahException {
          int total = importFiles.size();
          
          // With start 3 and step 1 this processes index 2 only; the next <= total bound stops it
          // at the end of the list.
          for(int next = start, n = 0; n < step && next <= total; n++, next++) {
            processor.process(ctx, importFiles.get(next - 1));
          }
        }
        }.execute();
      }
      catch(Exception e) {
        if(stopOnException) {
          ctx.handleException(e);
        }
        else {
          ctx.logException(e);
        }
      }
    }
  }
  
  /**
   * Returns null for null or empty input, otherwise every model produced by each file that
   * imported; one file may yield several models, and failed files contribute none.
   */
  public ArrayList<ImageModel> importImages(ClientJobExecutionContext execCtx, 
                                            ArrayList<File> importFiles,
                                            boolean stopOnException) 
                                            throws NoahException {
    NoahContext ctx = execCtx.getNoahContext();
    
    if(importFiles == null) {
      return null;
    }
    
    ClientFrame clientFrame = execCtx.getViewContext().getViewContainer().getClientFrame();

    StringDictionary dict = StringDictionary.getInstance();
      
    String label = dict.getString("Label.imaging.importer.message");

    if(importFiles == null || importFiles.size() == 0) {
      if(stopOnException) {
        clientFrame.alert("Label.imaging.importer.noFiles", null);
      }
      
      return null;
    }

    int sz = importFiles.size();
    ArrayList<ImageModel> imgList = new ArrayList<ImageModel>(sz);
    
    for(int i = 1; i <= sz; i++) {
      execCtx.reportStatusMessage(label + " " + i + "/" + sz);

      try {
        // The 1-based position is passed as the index, with no constraint.
        imgList.addAll(importImage(execCtx, importFiles.get(i - 1), i, null));
      }
      catch(Exception e) {
        if(stopOnException) {
          ctx.handleException(e);
        }
        else {
          ctx.logException(e);
        }
      }

      // Float arithmetic reports after each file, so with 3 files the second reports about 66.67.
      execCtx.reportPercentComplete(100.0f * i / sz);
    }
    
    return imgList;
  }
  
  protected abstract ArrayList<ImageModel> importImage(ClientJobExecutionContext execCtx, 
      File importFile, int index, Object constraint) throws NoahException;
  
  /**
   * Posts an UPDATE refresh to the view that triggered the job.
   */
  public void refreshViews(ClientJobExecutionContext execCtx) {
    InfoView view = execCtx.getViewContext();
    view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
  }
  
  /**
   * Runs as a cancelable background job; onCancel does no importer-specific work.
   */
  public boolean isBackgroundJob() {
    return true;
  }

  public boolean isCancelable() {
    return true;
  }
  
  public void onCancel(ClientJobExecutionContext execCtx) {
  }
  
  /**
   * Wraps the dialog as a Runnable so invokeAndWait can show it; selectedFile stays null until run
   * completes or if nothing is chosen.
   */
  protected static class ImportDirectoryChooser implements Runnable {
    ClientJobExecutionContext execCtx;
    File defaultDirectory;
    File selectedFile;
    
    public ImportDirectoryChooser(ClientJobExecutionContext execCtx, File defaultDirectory) {
      this.execCtx = execCtx;
      this.defaultDirectory = defaultDirectory;
      selectedFile = null;
    }
    
    public void run() {
      StringDictionary dict = StringDictionary.getInstance();
      ClientFrame clientFrame = execCtx.getViewContext().getViewContainer().getClientFrame();
      String title = dict.getString("Dialog.SelectImageImportDirectory.title");

      // FILES_ONLY is passed as the selection mode, which is why run also copes with a plain file;
      // defaultDirectory may be null on first use.
      selectedFile = clientFrame.chooseDirectory(title, defaultDirectory, 
                                                 false, JFileChooser.FILES_ONLY);    
    }
    
    public File getSelectedFile() {
      return selectedFile;
    }
  }  
}
