/*
 * Starts a workstation that runs an embedded local server and a Swing client frame in one process.
 * main picks the home folder, updates the client from the server stored in the saved context,
 * copies report assets into temp, loads the configuration and sets up H2 on Linux or Derby
 * elsewhere. It then calls startLocalServer and finally openLocalWorkstation. The frame is built
 * on the event thread and stored in mainFrame, and getMainFrame blocks until that happens.
 * localServer must be set before openLocalWorkstation's task runs, because the direct login dialog
 * receives it.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.launch.PTSClientLauncher;
import com.elvovia.medical.apps.pacs.launch.PTSLauncher;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.launch.PTSServerLauncher;
import com.elvovia.medical.apps.pacs.launch.PTSWorkstationLauncher;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;
import com.solterio.util.LicenseValidator;

import java.awt.Frame;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PTSWorkstation {

    public static String NODE_NAME = "Elvovia RIS-PACS Workstation";

    static final PTSLicense license = new PTSLicense(PTSLicense.Edition.WORKSTATION, null);

    public static PTSLicense getLicense() {
        return license;
    }

    static AtomicReference<JFrame> mainFrame = new AtomicReference<JFrame>();

    /**
     * Waits on the mainFrame monitor until openLocalWorkstation publishes the frame, and the loop
     * absorbs spurious wakeups. An interruption is caught outside the loop, so the method can then
     * return null. Calling it on the event thread before publication blocks that thread, and the
     * task that sets the frame can never run.
     */
    public static JFrame getMainFrame() {
        synchronized (mainFrame) {
            try {
                while(mainFrame.get() == null) {
                    mainFrame.wait();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return mainFrame.get();
        }
    }

    static ApplicationServer localServer;

    public static ProgressReporter localServerReporter = null;

    private static long startTime;

    public final static File PROCESSOR_FOLDER = FileTools.getUserDirFolderSpec("/processors");

    /**
     * The folder passed in is the whole data folder, so when it holds elvovia.data.db all of it is
     * removed and Derby starts with an empty database on each launch.
     */
    protected static void useDerby(String databaseName, File homeFolder) {

        // Derby takes this property as the name of a static field holding its error-log stream,
        // which sends its log output to FileTools.NULL_STREAM.
        System.setProperty("derby.stream.error.field", "com.elvovia.noah.common.tools.FileTools.NULL_STREAM");

        // discard an existing database folder before configuring Derby
        if(homeFolder.exists() && new File(homeFolder, "elvovia.data.db").exists()) {
            FileTools.deleteTree(homeFolder);
        }

        JdbcConfiguration.configureDerby(databaseName, homeFolder);
    }

    protected static void useH2(String databaseName, File homeFolder) {
        JdbcConfiguration.configureH2(databaseName, homeFolder);
    }

    protected static void useSQLServer(String databaseName, File homeFolder) {
        JdbcConfiguration.configureSqlServer(databaseName, "10.1.2.174", 4210, "<DB_USER>", "<DB_PASSWORD>");
    }

    public static void main(String[] args) {

        startTime = System.currentTimeMillis();

        // True only for exactly one argument equal to "-test", for example { "-test" }. "-test"
        // together with any other argument leaves it false.
        boolean testFlag = args.length == 1 && args[0].equals("-test");

        LicenseValidator.setLicenseKey("<MIG_LICENSE_KEY>");
        Noah.defineSpellingDictionaryFile(FileTools.getUserDirFileSpec("dictionaries/greekenglish.dic"));

        try {
            String storageName = "/nodes/workstation";

            File userFolder = new File(FileTools.getUserStorage(), storageName);
            File programFolder = new File(FileTools.getProgramStorage(), storageName);

            // the user folder is used only when no program folder exists and not in test mode
            final boolean useProgramFolder = programFolder.exists() || testFlag;
            if(useProgramFolder) {
                EntitiesSetup.HOME_FOLDER = programFolder;
            }
            else {
                EntitiesSetup.HOME_FOLDER = userFolder;
            }

            // The home folder path must exist before the temp folder under it is cleared and used.
            FileTools.ensurePathToFileExists(EntitiesSetup.HOME_FOLDER);
            FileTools.deleteTree(EntitiesSetup.getTempFolder());
            final ClientFrameContext context = Noah.getClientFrameContextManager().loadInitialContext();

            // With no saved context, address stays null and port stays 0, and both are passed on
            // unchanged.
            String address = null;
            int port = 0;

            if(context != null) {
                address = context.getServerAddress();
                port = context.getServerPort();
            }

            // The last argument evaluates to 10000.
            PTSClientLauncher.updateClient(NODE_NAME, address, port, 10 * 1000);

            File reportsFolder = new File(EntitiesSetup.getTempFolder(), "reports");
            FileTools.ensureFolderExists(reportsFolder);

            File reportsCss = new File(PTSInitializer.REPORTS_PATH, "css");

            // Both css and img are copied only when the css folder exists, and the img folder is
            // not checked on its own.
            if(reportsCss.exists()) {
                File tempCss = new File(reportsFolder, "css");
                File reportsImg = new File(PTSInitializer.REPORTS_PATH, "img");
                File tempImg = new File(reportsFolder, "img");
                FileTools.copyTree(reportsCss, tempCss);
                FileTools.copyTree(reportsImg, tempImg);
            }

            PTSServerConfiguration configuration = PTSServerConfiguration.load(PTSWorkstationLauncher.NODE_NAME, true);

            configuration.setDefaultValues();
            configuration.setDefaultImageFolders();

            WorkflowService.getInstance().init();

            File databaseFolder = new File(EntitiesSetup.HOME_FOLDER, "data");

            // The database lives in HOME_FOLDER/data, and on non-Linux systems useDerby may wipe
            // it first.
            if(SystemTools.onLinux()) {
                useH2(configuration.getDatabaseName(), databaseFolder);
            }
            else {
                useDerby(configuration.getDatabaseName(), databaseFolder);
            }

            // startLocalServer reloads the configuration and calls initialize again with that
            // fresh copy.
            PTSInitializer.initialize(NODE_NAME, configuration, license);

            LookAndFeel lf = UIManager.getLookAndFeel();
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            startLocalServer();
            UIManager.setLookAndFeel(lf);

            // Called after startLocalServer so localServer is already set when the queued task
            // builds the login dialogs.
            openLocalWorkstation();
        }
        catch(Exception e) {

            e.printStackTrace();
            System.exit(1);
        }
    }

    protected static void openLocalWorkstation() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                UITheme theme = PTSInitializer.getTheme();

                try {
                    String title = StringDictionary.getInstance().getString("Login.dialog.title");
                    ClientFrame frame = Noah.createClientFrame("pts.workstation", "/com/elvovia/medical/apps/pacs/resources/icons/pts.gif", theme,
                            new JPtsDirectLoginDialog(theme, NODE_NAME, title, "@workstation", "@workstation".toCharArray(), localServer),
                            new JPtsLoginDialog(theme, NODE_NAME, title, EntitiesSetup.HOME_FOLDER, false));

                    ((JFrame) frame).setExtendedState(Frame.MAXIMIZED_BOTH);

                    System.out.println("Started in " + (System.currentTimeMillis() - startTime) + " msecs");

                    frame.setVisible(true);

                    PTSLauncher.close(false);

                    // Setting the frame and calling notifyAll under the same monitor that
                    // getMainFrame waits on wakes all blocked callers.
                    synchronized (mainFrame) {
                        mainFrame.set((JFrame) frame);
                        mainFrame.notifyAll();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    PTSLauncher.close(true);
                }
            }
        });
    }

    /**
     * Loads its own configuration copy and marks the config as a local server. Unlike PTSServer,
     * it sets no node name, idle timeout or LDAP values.
     */
    protected static void startLocalServer() throws Exception {
        PTSServerConfiguration configuration = PTSServerConfiguration.load(PTSWorkstationLauncher.NODE_NAME, true);
        configuration.setDefaultImageFolders();
        PTSInitializer.initialize(NODE_NAME, configuration, license);

        ApplicationServerConfig config = new ApplicationServerConfig(configuration);

        config.setNodeDescription(PTSServerLauncher.NODE_NAME);
        config.setNodeVersion(PTSVersion.getVersionInfo());
        config.setNodeCopyright(PTSVersion.getCopyrightMessage());
        config.setHomeFolder(EntitiesSetup.HOME_FOLDER);
        config.setSystemBaseSpec(EntitiesSetup.DATABASE_SPEC);
        config.setLocalServer(true);

        localServer = Noah.createApplicationServer(config);

        localServer.getHttpService().setPort(-1);
        localServer.registerService(SetupService.class);
        localServer.registerService(DicomServerService.class);
        localServer.setDebugMode(PTSInitializer.DEBUG);

        localServer.startUp(localServerReporter);
    }

}
