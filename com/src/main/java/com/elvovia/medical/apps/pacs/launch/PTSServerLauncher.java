/*
 * Starts the server node. It reads the license edition from PTSServer, shows a splash only for the
 * standard and enterprise server editions and exits for any other edition. It then hands the
 * splash to PTSServer as its progress reporter before calling PTSServer.main. Any throwable is
 * logged, shown in a dialog and ends in close(true).
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.startup.PTSServer;
import com.elvovia.noah.common.log.NoahLogger;

import javax.swing.JOptionPane;

public class PTSServerLauncher extends PTSLauncher {

	public static String NODE_NAME = "Contoso RIS-PACS Server";

	public static void main(String[] args) {
		try {
			setLookAndFeel();
			PTSLicense.Edition edition = PTSServer.getLicense().getEdition();
			if (edition == PTSLicense.Edition.SERVER_STANDARD) {
				openSplashScreen("Server");
			} else if (edition == PTSLicense.Edition.SERVER_ENTERPRISE) {
				openSplashScreen("Server");
			} else {
				System.exit(0);
			}
			splashDriver.reportPercentComplete(-1.0F);
			PTSServer.progressReporter = splashDriver;
			PTSServer.main(args);
		} catch (Throwable ex) {
			NoahLogger.getStartUpLogger().log(ex);
			JOptionPane.showMessageDialog(null, ex.getMessage(), NODE_NAME, JOptionPane.ERROR_MESSAGE);
			close(true);
		}
	}
}
