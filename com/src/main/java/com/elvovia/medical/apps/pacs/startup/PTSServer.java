/*
 * Starts the standalone server node. main points the home folder at the server node folder, clears
 * the temp folder, loads the server configuration and initializes workflow, the application and
 * the database, then calls startServer. startServer copies the configuration into an
 * ApplicationServerConfig, builds the server, sets its HTTP port, registers the setup and DICOM
 * services and starts it. The static fields server, progressReporter and useShutdownHook are
 * shared with callers. Any exception during startup prints its trace and exits with status 1.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.client.StartupTools;
import com.elvovia.medical.apps.pacs.launch.PTSLauncher;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.launch.PTSServerLauncher;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class PTSServer {

    static final PTSLicense license = new PTSLicense(PTSLicense.Edition.SERVER_ENTERPRISE, null);

    public static PTSLicense getLicense() {
        return license;
    }

    /**
     * Passed to startUp in startServer and null unless a caller sets it before main runs.
     */
    public static ProgressReporter progressReporter = null;
    /**
     * Assigned only in startServer, so it stays null until main reaches that call.
     */
    public static ApplicationServer server;

    /**
     * Read once into the server config in startServer, so a change has effect only if it is made
     * before main runs.
     */
    public static boolean useShutdownHook = true;

    public static void main(String[] args) {

        try {
            EntitiesSetup.HOME_FOLDER = FileTools.getUserDirFolderSpec("/nodes/" + "server");

            // The home folder is assigned first so the temp folder is cleared inside the server
            // node folder.
            FileTools.deleteTree(EntitiesSetup.getTempFolder());

            PTSServerConfiguration configuration = PTSServerConfiguration.load(PTSServerLauncher.NODE_NAME, false);
            WorkflowService.getInstance().init();

            PTSInitializer.initialize(PTSServerLauncher.NODE_NAME, configuration, license);
            JdbcConfiguration.configureDatabase(configuration);

            ImageVirtualBufferManager.getInstance().setPermanentDispose(true);

            // The system look and feel is active only while startServer runs, and the previous one
            // is restored afterwards. If startServer throws, the catch block exits without
            // restoring it.
            LookAndFeel lf = UIManager.getLookAndFeel();
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            startServer(args, configuration);
            UIManager.setLookAndFeel(lf);

            // Reached only when the server started without an exception.
            PTSLauncher.close(false);
        }
        catch(Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Copies identity, folders, idle timeout, shutdown-hook flag and LDAP settings into the config
     * before the server is created, because Noah.createApplicationServer receives only that
     * config.
     */
    protected static void startServer(String[] args, PTSServerConfiguration configuration) throws Exception {

        ApplicationServerConfig config = new ApplicationServerConfig(configuration);

        config.setNodeName(configuration.getServerName());
        config.setNodeDescription(PTSServerLauncher.NODE_NAME);
        config.setNodeVersion(PTSVersion.getVersionInfo());
        config.setNodeCopyright(PTSVersion.getCopyrightMessage());
        config.setHomeFolder(EntitiesSetup.HOME_FOLDER);
        config.setSystemBaseSpec(EntitiesSetup.DATABASE_SPEC);
        config.setConnectionIdleTimeout(configuration.getConnectionIdleTimeout());
        config.setUseShutdownHook(useShutdownHook);
        config.setLdapServerUrl(configuration.getLdapServerUrl());
        config.setLdapDomain(configuration.getLdapDomain());

        server = Noah.createApplicationServer(config);

        int serverPort = configuration.getServerPort();
        // Uses the configured port, whereas the workstation's embedded server sets -1 here.
        server.getHttpService().setPort(serverPort);
        server.registerService(SetupService.class);
        server.registerService(DicomServerService.class);
        server.setDebugMode(PTSInitializer.DEBUG);

        // The client MD5 and the updates file are written before startUp, using the configured
        // server address and port.
        StartupTools.createClientZipMD5();
        StartupTools.updateUpdatesFile(configuration.getServerAddress(), configuration.getServerPort());

        server.startUp(progressReporter);

    }

}
