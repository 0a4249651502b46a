/*
 * Starts a standalone viewer that runs its own in-process server and a client window logged in to
 * it. With "-runfromcd" as the first argument, the shipped data folder is copied into a fresh
 * temporary tree that holds the H2 database, while images are still read from the user-directory
 * node. Otherwise the nodes/viewer folder under the user directory is used directly. After the
 * splash, startLocalServer must finish before openLocalWorkstation uses the server field it sets.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.JPtsDirectLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.log.NoahLogger;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PTSViewerLauncher extends PTSClientLauncher {

	static String NODE_NAME = "Contoso RIS-PACS Viewer";

	final static PTSLicense license = new PTSLicense(PTSLicense.Edition.VIEWER, null);

	static ApplicationServer server;

	public static void main(String[] args) {
		try {
			File imageFolder = null;
			// Only the first argument is checked, and case is ignored.
			if ((args.length >= 1) && (args[0].toLowerCase().equals("-runfromcd"))) {
				File tempFolder = FileTools.getJavaTempFolder();
				File temp = new File(tempFolder, "elvovia.viewer");
				// Any tree left by an earlier run is removed, so each run starts from a fresh copy
				// of the data.
				FileTools.deleteTree(temp);
				File node = new File(temp, "nodes/viewer");
				File data = new File(node, "data");
				FileTools.ensureFolderExists(data);
				File node2 = FileTools.getUserDirFolderSpec("nodes/viewer");
				File data2 = new File(node2, "data");
				FileTools.copyTree(data2, data);
				// HOME_FOLDER is set here, before configureH2 and startLocalServer, because the
				// database path and the configuration defaults are both derived from it.
				EntitiesSetup.HOME_FOLDER = node;
				JdbcConfiguration.configureH2("elvovia", new File(EntitiesSetup.HOME_FOLDER, "data"), temp);
				imageFolder = new File(node2, "images");
			} else {
				EntitiesSetup.HOME_FOLDER = FileTools.getUserDirFolderSpec("/nodes/viewer");
				JdbcConfiguration.configureH2("elvovia", new File(EntitiesSetup.HOME_FOLDER, "data"));
				imageFolder = new File(EntitiesSetup.HOME_FOLDER, "/images");
			}
			setLookAndFeel();
			openSplashScreen("Viewer");
			splashDriver.reportPercentComplete(-1.0F);
			startLocalServer(imageFolder);
			openLocalWorkstation();
		} catch (Throwable ex) {
			NoahLogger.getStartUpLogger().log(ex);
			JOptionPane.showMessageDialog(null, ex.getMessage(), NODE_NAME, JOptionPane.ERROR_MESSAGE);
			close(true);
		}
	}

	protected static void openLocalWorkstation() {
		SwingUtilities.invokeLater(new Runnable() {

			// Runs on the Swing event thread after main's startup work has finished, so server is
			// already set when the dialog receives it.
			public void run() {
				UITheme theme = PTSInitializer.getTheme();
				JPtsDirectLoginDialog loginDialog;
				try {
					loginDialog = new JPtsDirectLoginDialog(theme, NODE_NAME, NODE_NAME, "@viewer", "@viewer".toCharArray(), server);
					Noah.createClientFrame("pts.viewer", "/com/elvovia/medical/apps/pacs/resources/icons/pts.gif", theme, loginDialog, null).setVisible(true);
					// The launcher is closed with false only after the client frame is visible; on
					// any failure the event thread logs the error and exits the JVM.
					close(false);
				} catch (Exception e) {
					NoahLogger.getStartUpLogger().log(e);
					System.exit(0);
				}
			}
		});
	}

	/**
	 * The configuration is built in memory rather than through PTSServerConfiguration.load, so no
	 * configuration file is read or written. Code 1 points at the given image folder and is the
	 * default, and startUp reports progress to the splash.
	 */
	public static void startLocalServer(File imageFolder) throws Exception {
		PTSServerConfiguration configuration = new PTSServerConfiguration();
		configuration.setDefaultValues();
		configuration.addImageFolder(1, imageFolder, true);
		WorkflowService.getInstance().init();
		PTSInitializer.initialize(NODE_NAME, configuration, license);
		ApplicationServerConfig config = new ApplicationServerConfig(configuration);
		config.setNodeName("Viewer");
		config.setNodeDescription(PTSServerLauncher.NODE_NAME);
		config.setNodeVersion(PTSVersion.getVersionInfo());
		config.setNodeCopyright(PTSVersion.getCopyrightMessage());
		config.setHomeFolder(EntitiesSetup.HOME_FOLDER);
		config.setSystemBaseSpec(EntitiesSetup.DATABASE_SPEC);
		config.setLocalServer(true);
		server = Noah.createApplicationServer(config);
		server.getHttpService().setPort(-1);
		server.registerService(SetupService.class);
		server.registerService(DicomServerService.class);
		server.setDebugMode(PTSInitializer.DEBUG);
		server.startUp(splashDriver);
	}
}
