/*
 * Starts the workstation client after three checks: the Java feature version must be at least
 * REQUIRED_JAVA_VERSION, the license edition must be WORKSTATION (otherwise the process exits
 * silently), and the license must not have expired. It then passes the splash to PTSWorkstation as
 * its local server reporter and hands over to PTSWorkstation.main.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.startup.PTSWorkstation;
import com.elvovia.noah.common.log.NoahLogger;
import com.elvovia.noah.server.ApplicationServer;

import javax.swing.JOptionPane;

public class PTSWorkstationLauncher extends PTSClientLauncher {

	public static String NODE_NAME = "Contoso RIS-PACS Workstation";

	public static String REQUIRED_JAVA_VERSION = "1.6";

	static ApplicationServer localServer;

	public static void main(String[] args) {
		try {
			String javaVersion = System.getProperties().getProperty("java.version");
			// Feature version of java.version: "1.6.0_45", "1.7.0" or "11" passes, while "1.5.0" shows the
			// message and exits.
			if (javaFeatureVersion(javaVersion) < javaFeatureVersion(REQUIRED_JAVA_VERSION)) {
				JOptionPane.showMessageDialog(null, Messages.getString("RequiresNewerJavaVersion"),
						NODE_NAME, JOptionPane.INFORMATION_MESSAGE);
				System.exit(0);
			}
			PTSLicense license = PTSWorkstation.getLicense();
			setLookAndFeel();
			if (license.getEdition() == PTSLicense.Edition.WORKSTATION) {
				openSplashScreen("Workstation");
			} else {
				System.exit(0);
			}
			if (license.hasExpired()) {
				JOptionPane.showMessageDialog(null, Messages.getString("LicenseHasExpired"), NODE_NAME,
						JOptionPane.INFORMATION_MESSAGE);
				close(true);
			}
			PTSWorkstation.localServerReporter = splashDriver;
			PTSWorkstation.main(args);
		} catch (Throwable ex) {
			ex.printStackTrace();
			NoahLogger.getStartUpLogger().log(ex);
			JOptionPane.showMessageDialog(null, ex.getMessage(), NODE_NAME, JOptionPane.INFORMATION_MESSAGE);
			close(true);
		}
	}

	/**
	 * Splits on runs of non-digits and takes the first number, or the second when the first is 1.
	 * For example, "1.6" gives parts "1" and "6" and returns 6, while "17.0.2" returns 17. A
	 * version that starts with a non-digit yields an empty first part, parseInt throws, and main's
	 * handler reports the error.
	 */
	private static int javaFeatureVersion(String version) {
		String[] parts = version.split("[^0-9]+");
		int feature = Integer.parseInt(parts[0]);
		if (feature == 1 && parts.length > 1) {
			feature = Integer.parseInt(parts[1]);
		}
		return feature;
	}
}
