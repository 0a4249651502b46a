/*
 * Keeps a map from client file name to the timestamp of its last download, plus a version string,
 * as a JavaBeans XML file named update.log in the user directory. load decodes the file if it
 * exists; otherwise it creates an empty log and saves it at once. save always overwrites the whole
 * file. Changes made through the timestamp accessors persist only after save is called.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.noah.common.tools.FileTools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ClientFileUpdateLog {

	static String UPDATE_LOG_FILE = "update.log";

	String versionInfo;
	HashMap<String, Long> entries;

	public static ClientFileUpdateLog load(String linkUrl) throws IOException {
		ClientFileUpdateLog log = null;
		File userDir = FileTools.getUserDir();
		File file = new File(userDir, UPDATE_LOG_FILE);
		FileInputStream fis;
		if (file.exists()) {
			fis = new FileInputStream(file);
			XMLDecoder input = new XMLDecoder(fis);
			log = (ClientFileUpdateLog) input.readObject();
			input.close();
			fis.close();
		}
		// Also covers a file that decodes to null, which gets the same fresh log, saved at once.
		if (log == null) {
			log = new ClientFileUpdateLog();
			log.setDefaultValues();
			save(log);
		}
		return log;
	}

	public static void save(ClientFileUpdateLog log) throws IOException {
		File userDir = FileTools.getUserDir();
		File file = new File(userDir, UPDATE_LOG_FILE);
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder output = new XMLEncoder(fos);
		output.writeObject(log);
		output.close();
		fos.close();
	}

	public void setDefaultValues() {
		setEntries(new HashMap<String, Long>());
	}

	public long getLastUpdateTimestamp(String filename) {
		Long l = entries.get(filename);
		if (l != null)
			return l;
		// Unknown names give 0, so a file not yet in the log counts as changed unless its spec
		// timestamp is also 0.
		return 0;
	}

	public void setLastUpdateTimestamp(String filename, long timestamp) {
		entries.put(filename, timestamp);
	}

	/**
	 * These getter and setter pairs let XMLEncoder and XMLDecoder write and restore entries and
	 * versionInfo as bean properties.
	 */
	public HashMap<String, Long> getEntries() {
		return entries;
	}

	public void setEntries(HashMap<String, Long> entries) {
		this.entries = entries;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

}
