/*
 * Exports the selected examinations together with a standalone viewer runtime, either into a
 * folder the user picks or onto a CD/DVD through a temporary folder. run picks the destination
 * from the chosen sub-action. exportTo then calls createDatabaseStructure, which starts a local
 * server on an H2 file database under nodes/viewer and transfers each exam into it, before the
 * runtime files are copied or burned. run's finally block deletes the temporary burn folder
 * whether or not the export succeeded.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.launch.PTSServerLauncher;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcH2BaseSpec;
import com.elvovia.medical.imaging.server.ImageUploadServlet;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.action.DefaultSubAction;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class BurnExamCDButton extends DefaultClientJobButton implements SubActionModel {

private static final long serialVersionUID = -5544135936444904834L;

  final StringDictionary dict = StringDictionary.getInstance();

  public BurnExamCDButton() {
  }

  public String getName() {
   return StringDictionary.getInstance().getString("Label.pts.cdburn.name");
  }

  public void run(ClientJobExecutionContext execCtx) throws NoahException {
    NoahContext ctx = execCtx.getNoahContext();
    InfoView view = execCtx.getViewContext();
    ClientFrame clientFrame = view.getViewContainer().getClientFrame();
        
    // step 0: get info for exams to transfer
    ArrayList selectedExams = PtsClientTools.getSelectedExams(ctx,view);
    // When no exam is selected, nothing is exported and no dialog is shown.
    if (selectedExams.isEmpty()) return;

    // step 1: determine location to copy to
    SubAction subAction = execCtx.getTrigger().getSubAction();
    String actionValue = null;
    if (subAction!=null)
      actionValue = (String)subAction.getValue();

    File destinationFolder = null;
    boolean burnToDisc=false;
    try {      
      // A missing sub-action value is handled like Folder; any other value, such as CdDvd, takes
      // the burn path.
      if (actionValue==null || actionValue.equals("Folder")){
        BurnDestinationChooser destinationChooser = new BurnDestinationChooser(execCtx);
        // invokeAndWait runs the chooser on the event dispatch thread and blocks this job until
        // the dialog closes, so the directory read next is already set.
        SwingUtilities.invokeAndWait(destinationChooser);
        destinationFolder = destinationChooser.getSelectedDirectory();
        
        if (destinationFolder==null)
          return; // null folder means that user canceled          
        // ensure destination is empty - but allow overwrite if we have the register file
        ArrayList existingContent = FileTools.getAllFiles(destinationFolder);
        // A non-empty folder is accepted only when it holds the database file of an earlier
        // export, and then only after the user confirms overwriting it; any other content stops
        // the export with an alert.
        if (!existingContent.isEmpty()){
          String needEmptyDirectory = dict.getString("Messages.Error.FolderNotEmpty");
          if (!(new File(destinationFolder,"nodes/viewer/data/elvovia.mv.db")).exists()){
            clientFrame.alert("Messages.Error.FolderNotEmpty",null);
            return;
          }
          if (!clientFrame.confirm(needEmptyDirectory,null))
            return;
        }
      } else {
        // The burn path stages everything in temp/export, which is cleared first so files from an
        // earlier burn are not included; burnToDisc makes the finally block delete it afterwards.
        destinationFolder = EntitiesSetup.getTempFolder();
        destinationFolder = new File(destinationFolder,"export");
        FileTools.deleteTree(destinationFolder);
        FileTools.ensureFolderExists(destinationFolder);
        burnToDisc=true;        
      }
      
      exportTo(execCtx,selectedExams,destinationFolder,burnToDisc);
    } catch (Exception ex){
      // Failures, including an interrupted or failing chooser, go to the context's exception
      // handler and do not propagate to the caller.
      ctx.handleException(ex);
    } finally {
      // cleanup of the temporary burn folder
      if (burnToDisc)
        FileTools.deleteTree(destinationFolder);
    }
  }

  /**
   * Sources are resolved relative to the user directory, except reports, which come from
   * PTSInitializer.REPORTS_PATH. Any failure here is passed to the context's exception handler, so
   * run's own catch does not see it.
   */
  private void exportTo(ClientJobExecutionContext execCtx, ArrayList<PtsExamination> exams, File destinationFolder, boolean isBurn) throws NoahException{
    NoahContext ctx = execCtx.getNoahContext();
    
    File jreFolder = FileTools.getUserDirFileSpec("jre");
    File elvoviaExe = FileTools.getUserDirFileSpec("ElvoviaView.exe");
    File elvoviaIcon = FileTools.getUserDirFileSpec("ElvoviaView.ico");
    File libDirectory = FileTools.getUserDirFileSpec("lib");
    File processors = FileTools.getUserDirFileSpec("processors");
    File reports = PTSInitializer.REPORTS_PATH;
    File matlabDllFile = FileTools.getUserDirFileSpec("jmatlink.dll");
    File workflowFile = FileTools.getUserDirFileSpec("workflow.bin");
 
    try {
      // Built first, since both branches include the nodes folder it creates. run treats
      // nodes/viewer/data/elvovia.mv.db (the file H2 writes) as the mark of an earlier export.
      createDatabaseStructure(execCtx,new File(destinationFolder,"nodes/viewer"),exams,isBurn);
    
      if (isBurn) {
         // using Nero for CD burning
    	  ArrayList<File> inputFolders = new ArrayList<File>();
          // The burner receives the generated nodes folder and the runtime files as one list; the
          // folder branch below copies the same items by name into the destination.
          inputFolders.add(new File(destinationFolder,"nodes"));
         inputFolders.add(jreFolder);
         inputFolders.add(elvoviaExe);
         inputFolders.add(elvoviaIcon);
         inputFolders.add(libDirectory);
         inputFolders.add(processors);
         inputFolders.add(reports);
         inputFolders.add(matlabDllFile);
         inputFolders.add(workflowFile);
         NeroBurner neroBurner = new NeroBurner(execCtx,"Elvovia",inputFolders,"ElvoviaView");
         neroBurner.burn();
      } else {
          FileTools.copyTree(jreFolder,new File(destinationFolder,"jre"));
          FileTools.copyFile(elvoviaExe,new File(destinationFolder,"ElvoviaView.exe"));
          FileTools.copyFile(elvoviaIcon,new File(destinationFolder,"ElvoviaView.ico"));
          FileTools.copyTree(libDirectory,new File(destinationFolder,"lib"));
          FileTools.copyTree(processors,new File(destinationFolder,"processors"));
          FileTools.copyTree(reports,new File(destinationFolder,"reports"));
          FileTools.copyFile(matlabDllFile,new File(destinationFolder,"jmatlink.dll"));
          FileTools.copyFile(workflowFile,new File(destinationFolder,"workflow.bin"));
      }
    } catch (Exception ex) {
      ctx.handleException(ex);
    }
  }
  
  /**
   * Starts a local application server whose only store is an H2 file database under rootFolder,
   * and copies each exam into it through a local client. For a burn it also builds series
   * thumbnails. The client and server are closed in the finally block.
   */
  private void createDatabaseStructure(ClientJobExecutionContext execCtx, File rootFolder, ArrayList<PtsExamination> exams, boolean isBurn) throws IOException, Exception, NoahException {

    String exportMsg = dict.getString("Label.pts.cdburn.exporting");
    
    FileTools.ensureFolderExists(rootFolder);

    // create just a file database (no server)
    JdbcH2BaseSpec baseSpec = new JdbcH2BaseSpec(rootFolder,EntitiesSetup.DATABASE_SPEC.getName(),null,0,null,null,"elvovia","/data/elvovia;DB_CLOSE_DELAY=0");
    
    // Images
    File imagesDir = new File(rootFolder.getAbsolutePath(),"/images");

    PTSServerConfiguration configuration = new PTSServerConfiguration();
    configuration.setDefaultValues();
    // Exported images are kept under rootFolder/images, registered as image folder 1.
    configuration.addImageFolder(1, imagesDir, true);
      
    // create an ApplicationServer
    ApplicationServerConfig serverConfig = new ApplicationServerConfig(configuration);
    serverConfig.setNodeDescription(PTSServerLauncher.NODE_NAME);
    serverConfig.setNodeVersion(PTSVersion.getVersionInfo());
    serverConfig.setNodeCopyright(PTSVersion.getCopyrightMessage());
    serverConfig.setHomeFolder(rootFolder);
    serverConfig.setSystemBaseSpec(baseSpec);
    serverConfig.setLocalServer(true);

    ApplicationServer server = Noah.createApplicationServer(serverConfig);
    // The HTTP service gets port -1; the exported data is reached through the local client created
    // below.
    server.getHttpService().setPort(-1);
    server.registerService(SetupService.class);
    server.registerService(DicomServerService.class);
    server.setDebugMode(PTSInitializer.DEBUG);
    // The server starts before the try block, so a failing startUp skips the cleanup in finally,
    // while any later failure still shuts the server down.
    server.startUp(null);

    ApplicationClient client = null;
    NoahContext serverCtx = null;
    try {
    LocalClientConfig clientConfig = new LocalClientConfig(null);
    clientConfig.setNodeDescription("ExportServer");
    clientConfig.setNodeVersion(PTSVersion.getVersionInfo());
    clientConfig.setHomeFolder(new File(rootFolder.getAbsolutePath()));
    clientConfig.setInDebugMode(PTSInitializer.DEBUG);
    clientConfig.setLocalServer(server);
    // The client logs in to the local server instance with the fixed @workstation user name and
    // password.
    clientConfig.setUserName("@workstation");
    clientConfig.setUserPassword("@workstation".toCharArray());
    client = Noah.createApplicationClient(clientConfig);      
    serverCtx = client.getContext();

    // Transfer Data (objects + images) to the local exportServer
    int num = exams.size();
    for (int e=0; e<num; e++){
      // Progress is reported per exam: with 3 exams the messages end in 1/3, 2/3 and 3/3, and the
      // integer percentages are 33, 66 and 100.
      execCtx.reportStatusMessage(exportMsg + " " + (e + 1) + "/" + num);
      PtsImagingExamination clientExam = (PtsImagingExamination) exams.get(e);
      clientExam.transfer(execCtx.getNoahContext(), serverCtx, execCtx);
      execCtx.reportPercentComplete((e+1)*100/num);
    }
    execCtx.reportPercentComplete(100.0F);
    
    // Thumbnails are made only for a burn, in the export server's context, for the series returned
    // for each exam found there; find-set positions start at 1.
    if (isBurn) {
      // create thumbnails here (server context)
      EntityCollection examCollection = EntitiesSetup.getPtsBase(serverCtx).getEntityCollection(serverCtx,"pts.patients.Examinations");
      EntityFindSet examIds = examCollection.findEntities(serverCtx,examCollection.createConstraints(serverCtx),20);
      for (int e=1; e<=examIds.getSize(); e++) {
        PtsImagingExamination exam = (PtsImagingExamination)examIds.getEntityAt(serverCtx,e);
        EntityFindSet seriesIds = exam.getImageSeries(serverCtx).getEntities(serverCtx,50);
        for (int s=1; s<=seriesIds.getSize(); s++) {
          ImageUploadServlet.createThumbnail(serverCtx,seriesIds.getUIDAt(serverCtx,s));        
        }
      }          
    }
    
    } finally {
    // Cleanup runs in reverse order of creation: the context, then the client, then the server.
    // The null checks cover a client that was never created.
    if (serverCtx!=null)
      serverCtx.close();
    if (client!=null)
      client.close();
    server.shutDown();  
    }
  
  }

  /**
   * Exporting changes no displayed data, so no view is refreshed.
   */
  public void refreshViews(ClientJobExecutionContext execCtx) {
  }
  
  public void refreshElementStatus(ActionElement element, InfoView view) {
    // The button is disabled when the client runs in viewer mode.
    element.setEnabled(!ClientSpecRepository.getInstance().isViewer());
  }
  
  public ArrayList<SubAction> getSubActions(NoahContext ctx, InfoView view) throws NoahException {
    ArrayList<SubAction> actions = null;
    // Sub-actions are offered only on Windows; elsewhere null is returned. Their values, CdDvd and
    // Folder, are the strings run compares against.
    if (SystemTools.onWindows()){
      actions = new ArrayList<SubAction>();
      actions.add(new DefaultSubAction(dict.getString("Label.ExportTo.CdDvd"),new String("CdDvd")));
      actions.add(new DefaultSubAction(dict.getString("Label.ExportTo.FileFolder"),new String("Folder")));
    }
    return actions;
  }

  protected ArrayList<File> getInputFileList(boolean includeAll){
    ArrayList<File> fileList = new ArrayList<File>();
    fileList.add(FileTools.getUserDirFileSpec("jre"));
    fileList.add(FileTools.getUserDirFileSpec("lib"));
    if (includeAll)
      fileList.add(FileTools.getUserDirFileSpec("exams"));
    fileList.add(FileTools.getUserDirFileSpec("PtsViewer.exe"));
    fileList.add(FileTools.getUserDirFileSpec("PtsViewer.ico"));
    return fileList;
  }

  
  // implementation class to select the burn destination (runs on the event dispatch thread) 
  static class BurnDestinationChooser implements Runnable{
    
    ClientJobExecutionContext execCtx;
    /**
     * Set by run on the event dispatch thread and read by the job thread after invokeAndWait
     * returns; it stays null when the user cancels.
     */
    File selectedDirectory;

    // constructor
    BurnDestinationChooser(ClientJobExecutionContext execCtx){
      this.execCtx = execCtx;
      this.selectedDirectory =null;        
    }
    
    // implement
    public void run(){
      // get the locale-sensitive dictionary
      StringDictionary dict = StringDictionary.getInstance();
      // get mainFrame (we need this in order to display the file dialog)
      ClientFrame mainFrame = execCtx.getViewContext().getViewContainer().getClientFrame();
      // use mainFrame to invoke directory-finder method 
      selectedDirectory = mainFrame.chooseDirectory(dict.getString("Dialog.SelectBurnDestination.title"),null,false,javax.swing.JFileChooser.DIRECTORIES_ONLY);
    }
    
    public File getSelectedDirectory(){
      return selectedDirectory;
    }
  }
  

}
