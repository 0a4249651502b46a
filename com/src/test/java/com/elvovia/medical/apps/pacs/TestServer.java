package com.elvovia.medical.apps.pacs;

import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.stateMachines.StateMachineCreator;
import com.elvovia.medical.apps.pacs.startup.PTSServer;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.security.auth.NoahConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The RIS-PACS server of the tests, started once per JVM as PTSServer.main starts it: its working
 * folder is a temporary folder holding workflow.bin (built by StateMachineCreator), www/client.zip and a
 * server.cfg that selects H2 and a free HTTP port and turns the daily statistics on, and the shipped
 * pages of com/home/www (the tests run in com), as the README's start copies them. It stops, and its
 * folder goes, when the JVM ends.
 */
public class TestServer {

	static ApplicationServer server;

	public static synchronized ApplicationServer get() throws Exception {
		if (server == null) {
			File home = Files.createTempDirectory("pts-server").toFile();
			FileTools.setUserDir(home);
			FileTools.copyTree(new File("home/www").getAbsoluteFile(), new File(home, "www"));
			EntitiesSetup.HOME_FOLDER = FileTools.getUserDirFolderSpec("/nodes/server");
			StateMachineCreator.main(new String[] { "elvovia" });
			PTSServerConfiguration cfg = new PTSServerConfiguration();
			cfg.setDefaultValues();
			cfg.setDefaultImageFolders();
			cfg.setDatabaseType("h2");
			cfg.setServerPort(freePort());
			// the daily statistics are on, due half a day from now
			cfg.setAutoStatisticsHour((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24);
			PTSServerConfiguration.save(cfg);
			// the client bundle the server publishes (its checksum is written at start)
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileTools.getUserDirFileSpec("www/client.zip")))) {
				zip.putNextEntry(new ZipEntry("reports/"));
				zip.putNextEntry(new ZipEntry("reports/client.txt"));
				zip.write("client".getBytes());
			}
			PTSServer.useShutdownHook = false;
			PTSServer.main(new String[0]);
			server = PTSServer.server;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					server.shutDown();
				} catch (Exception e) {
				}
				FileTools.deleteTree(home);
			}));
		}
		return server;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A client of the server, logged in as the user, as the server's own servlets log in. Logins go
	 * through the JVM-wide login configuration of the last server started (another program of a
	 * test, or the workstation's export server), so it is pointed back at this server first.
	 */
	public static ApplicationClient login(String user) throws Exception {
		NoahConfiguration.initialize(server.getSecurityService());
		LocalClientConfig config = new LocalClientConfig(null);
		config.setNodeDescription("Test Client");
		config.setNodeVersion(PTSVersion.getVersionInfo());
		config.setHomeFolder(server.getHomeFolder());
		config.setLocalServer(server);
		config.setUserName(user);
		config.setUserPassword(user.toCharArray());
		config.setInDebugMode(server.inDebugMode());
		return Noah.createApplicationClient(config);
	}

	/**
	 * A context of the server's own Setup service.
	 */
	public static NoahContext serviceContext() {
		return server.getSecurityService().createServiceContext(server.getService("Setup"));
	}
}
