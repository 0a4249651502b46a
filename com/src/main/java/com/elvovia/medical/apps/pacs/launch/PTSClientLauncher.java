/*
 * Sets up client updating. updateClient picks the update-list URL, with a 64 suffix on 64-bit
 * systems, and refreshes files from a repository host when one is given. It then runs the external
 * updater in silent mode on a background thread after 30 seconds. The static updateUrl it sets is
 * reused by updateClientNow and configureClientUpdate, so updateClient has to run first.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.client.StartupTools;
import com.elvovia.noah.common.tools.SystemTools;

import java.io.IOException;

public class PTSClientLauncher extends PTSLauncher {

	static String updateUrl;

	protected static void updater(String options, String updateUrl) throws IOException {
		// Runs only on Windows; on other systems the call does nothing.
		if (SystemTools.onWindows())
			Runtime.getRuntime().exec("updater.exe /" + options + " -url " + updateUrl);
	}

	public static void updateClient(String updateApplicationPathOrURL, String clientRepositoryServerHost,
			int port, int millis) throws IOException {
		String platform = SystemTools.on64bit() ? "64" : "";
		if (clientRepositoryServerHost == null) {
			updateUrl = "http://www.vendor.example/files/releases/workstation" + platform + "_updates.txt";
		} else {
			updateUrl = "http://" + clientRepositoryServerHost + ":" + port + "/files/releases/workstation" + platform
					+ "_updates.txt";
			StartupTools.updateFiles(clientRepositoryServerHost, port);
		}

		new SilentUpdate(updateUrl).start();
	}

	public static void updateClientNow() throws IOException {
		updater("checknow", updateUrl);
	}

	public static void configureClientUpdate() throws IOException {
		updater("configure", updateUrl);
	}

	/**
	 * Any exception, including interruption of the 30 second sleep, is dropped inside run.
	 */
	static class SilentUpdate extends Thread {
		String updateUrl;

		public SilentUpdate(String updateUrl) {
			this.updateUrl = updateUrl;
		}

		public void run() {
			try {
				Thread.sleep(30000);
				updater("silent", updateUrl);
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
