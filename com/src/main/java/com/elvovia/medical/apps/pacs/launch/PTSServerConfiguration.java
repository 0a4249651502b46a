/*
 * Holds a server node's settings and stores them as an XML file with java.beans XMLEncoder and
 * XMLDecoder. The settings cover the network, the database, directory login, scheduled jobs,
 * locale, ID prefixes and the image storage folders. load picks the file from the isLocal flag
 * and, when no file exists yet, fills in defaults and writes them straight away through save.
 * Because save also picks its path from isLocal, the flag must be set before saving. Image folders
 * are kept in two lists of ImageDataFolder entries keyed by an integer code, and each list has its
 * own default code.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.ApplicationNodeCustomConfig;
import com.elvovia.noah.common.tools.FileTools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

public class PTSServerConfiguration implements ApplicationNodeCustomConfig {
	private static final long serialVersionUID = -922026462286961844L;

	/**
	 * Name of the file used when the node is not local; it is resolved against the user directory.
	 */
	static String SERVER_CONFIG_FILE = "server.cfg";

	/**
	 * Name of the file a local node uses in EntitiesSetup.HOME_FOLDER; load also looks for a copy
	 * under this name in the user directory and moves it.
	 */
	static String WS_SERVER_CONFIG_FILE = "ws_server.cfg";

	String serverName;

	String serverAddress;

	int serverPort;

	int connectionIdleTimeout;

	String defaultUserName;

	/**
	 * setDefaultValues stores -1 here and in autoRetentionPeriodHour and leaves both minute fields
	 * at 0.
	 */
	int autoStatisticsHour;

	int autoStatisticsMinutes;

	int autoRetentionPeriodHour;

	int autoRetentionPeriodMinutes;

	String language;

	String country;

	String databaseType;

	String databaseHost;

	int databasePort;

	String databaseUsername;

	String databasePassword;

	String ldapServerUrl;

	String ldapDomain;

	boolean textSearchReindex;

	String patientIDPrefix;

	String examIDPrefix;

	int serialNumber;

	String databaseName;

	/**
	 * Marked transient for Java serialization; load resets it from its argument after decoding, so
	 * the caller decides which file a later save writes.
	 */
	transient boolean isLocal;

	String defaultRecordingFolder;

	/**
	 * Each entry pairs a code with an absolute path; lookups scan in order, so with a duplicate
	 * code the earlier entry wins.
	 */
	ArrayList<ImageDataFolder> imageFolders;

	/**
	 * Not checked against imageFolders, so it can name a code that has no entry.
	 */
	int defaultImageFolderCode;

	ArrayList<ImageDataFolder> imageMirrorFolders;

	int defaultImageMirrorFolderCode;

	public static PTSServerConfiguration load(String name, boolean isLocal)
			throws IOException {
		File file;
		PTSServerConfiguration configuration;
		// A local node keeps its file in HOME_FOLDER; a copy in the user directory is moved there
		// only when HOME_FOLDER has none, and the copy there then takes precedence.
		if (isLocal) {
			file = new File(EntitiesSetup.HOME_FOLDER, WS_SERVER_CONFIG_FILE);
			File f = FileTools.getUserDirFileSpec(WS_SERVER_CONFIG_FILE);
			if (f.exists() && !file.exists()) {
				FileTools.copyFile(f, file);
				// The result of delete is not checked, so if removal fails the old copy stays in
				// place while the moved copy is used.
				try {
					f.delete();
				} catch (Exception ex) {
				}
			}
		} else {
			file = FileTools.getUserDirFileSpec(SERVER_CONFIG_FILE);
		}
		// With no file, defaults plus image folder code 1 are built, and the flag is set before
		// save so it writes the same path that was just checked.
		if (!(file.exists())) {
			configuration = new PTSServerConfiguration();
			configuration.setDefaultValues();
			configuration.setDefaultImageFolders();
			configuration.setLocal(isLocal);
			save(configuration);
		} else {
			FileInputStream fis = new FileInputStream(file);
			XMLDecoder decoder = new XMLDecoder(fis);
			// The cast throws ClassCastException if the file's root object is of another type.
			configuration = (PTSServerConfiguration) decoder.readObject();
			// The file's stored flag is overridden so the caller's choice stays in force.
			configuration.setLocal(isLocal);
			decoder.close();
			fis.close();
		}
		return configuration;
	}

	/**
	 * Chooses the same path as load for the same flag and overwrites any file already there.
	 */
	public static void save(PTSServerConfiguration configuration) throws IOException {
		File file;
		if (configuration.isLocal) {
			file = new File(EntitiesSetup.HOME_FOLDER, WS_SERVER_CONFIG_FILE);
		} else {
			file = FileTools.getUserDirFileSpec(SERVER_CONFIG_FILE);
		}
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder encoder = new XMLEncoder(fos);
		encoder.writeObject(configuration);
		encoder.close();
		fos.close();
	}

	/**
	 * HOME_FOLDER must be set before this call, since the recording folder becomes an absolute
	 * path under it; image folders are left alone and are set by setDefaultImageFolders.
	 */
	public void setDefaultValues() {
		setServerAddress("server");
		setServerPort(20000);
		setConnectionIdleTimeout(10000);
		autoStatisticsHour = -1;
		autoRetentionPeriodHour = -1;
		setDatabaseName("elvovia");
		setDatabaseType("sqlserver");
		setDatabaseHost("localhost");
		setDatabasePort(2489);
		setDatabaseUsername("elvovia");
		setDatabasePassword("elvovia");
		try {
			// When the local host name cannot be resolved, a fixed fallback text is stored
			// instead.
			setServerName(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			setServerName("Unknown Server Host Name");
		}
		defaultRecordingFolder = new File(EntitiesSetup.HOME_FOLDER, "recordings").getAbsolutePath();
	}

	/**
	 * Replaces both lists: the primary list gets code 1 as its default, while the mirror list is
	 * left empty and its default code is not changed.
	 */
	public void setDefaultImageFolders() {
		imageFolders = new ArrayList<ImageDataFolder>();
		addImageFolder(1, new File(EntitiesSetup.HOME_FOLDER, "images"), true);
		imageMirrorFolders = new ArrayList<ImageDataFolder>();
	}

	/**
	 * Appends without checking for an existing code and stores the folder's absolute path; with
	 * setDefault true, the default code is overwritten.
	 */
	public void addImageFolder(int code, File folder, boolean setDefault) {
		if (imageFolders == null) {
			imageFolders = new ArrayList<ImageDataFolder>();
		}
		imageFolders.add(new ImageDataFolder(code, folder.getAbsolutePath()));
		if (setDefault) {
			setDefaultImageFolderCode(code);
		}
	}

	/**
	 * When the list is null it is first seeded with code 1 at HOME_FOLDER/images, which is also
	 * made the default. Returns the path text or null: after setDefaultImageFolders, code 1 gives
	 * that absolute path and code 2 gives null.
	 */
	public String getImageFolder(int code) {
		if (imageFolders == null) {
			imageFolders = new ArrayList<ImageDataFolder>();
			addImageFolder(1, new File(EntitiesSetup.HOME_FOLDER, "images"), true);
		}
		for (ImageDataFolder folder : imageFolders) {
			if (folder.code == code) {
				return folder.folder;
			}
		}
		return null;
	}

	/**
	 * Returns the field itself, so changes made through it change this configuration.
	 */
	public ArrayList<ImageDataFolder> getImageFolders() {
		return imageFolders;
	}

	public void setImageFolders(ArrayList<ImageDataFolder> imageFolders) {
		this.imageFolders = imageFolders;
	}

	public int getDefaultImageFolderCode() {
		return defaultImageFolderCode;
	}

	public void setDefaultImageFolderCode(int defaultImageFolderCode) {
		this.defaultImageFolderCode = defaultImageFolderCode;
	}

	public void addImageMirrorFolder(int code, File folder, boolean setDefault) {
		if (imageMirrorFolders == null) {
			imageMirrorFolders = new ArrayList<ImageDataFolder>();
		}
		imageMirrorFolders.add(new ImageDataFolder(code, folder.getAbsolutePath()));
		if (setDefault) {
			setDefaultImageMirrorFolderCode(code);
		}
	}

	/**
	 * Unlike getImageFolder, this returns the whole entry. Seeding happens only when the list is
	 * null, and setDefaultImageFolders leaves it empty rather than null, so a lookup of code 1
	 * then returns null.
	 */
	public ImageDataFolder getImageMirrorFolder(int code) {
		if (imageMirrorFolders == null) {
			imageMirrorFolders = new ArrayList<ImageDataFolder>();
			addImageMirrorFolder(1, new File(EntitiesSetup.HOME_FOLDER, "images"), true);
		}
		for (ImageDataFolder folder : imageMirrorFolders) {
			if (folder.code == code) {
				return folder;
			}
		}
		return null;
	}

	public ArrayList<ImageDataFolder> getImageMirrorFolders() {
		return imageMirrorFolders;
	}

	public void setImageMirrorFolders(ArrayList<ImageDataFolder> imageMirrorFolders) {
		this.imageMirrorFolders = imageMirrorFolders;
	}

	public int getDefaultImageMirrorFolderCode() {
		return defaultImageMirrorFolderCode;
	}

	public void setDefaultImageMirrorFolderCode(int defaultImageMirrorFolderCode) {
		this.defaultImageMirrorFolderCode = defaultImageMirrorFolderCode;
	}

	public int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	public void setConnectionIdleTimeout(int connectionIdleTimeout) {
		this.connectionIdleTimeout = connectionIdleTimeout;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getDefaultUserName() {
		return defaultUserName;
	}

	public void setDefaultUserName(String defaultUserName) {
		this.defaultUserName = defaultUserName;
	}

	public int getAutoStatisticsHour() {
		return autoStatisticsHour;
	}

	public void setAutoStatisticsHour(int autoStatisticsHour) {
		this.autoStatisticsHour = autoStatisticsHour;
	}

	public int getAutoStatisticsMinutes() {
		return autoStatisticsMinutes;
	}

	public void setAutoStatisticsMinutes(int autoStatisticsMinutes) {
		this.autoStatisticsMinutes = autoStatisticsMinutes;
	}

	/**
	 * A locale is built only when both language and country are set; if either is null, as with
	 * language "de" and no country, the JVM default locale is returned.
	 */
	public Locale getLocale() {
		Locale locale = null;
		if ((language != null) && (country != null)) {
			locale = new Locale(language, country);
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDatabasePassword() {
		return databasePassword;
	}

	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public String getDatabaseUsername() {
		return databaseUsername;
	}

	public void setDatabaseUsername(String databaseUsername) {
		this.databaseUsername = databaseUsername;
	}

	public String getDatabaseHost() {
		return databaseHost;
	}

	public void setDatabaseHost(String databaseHost) {
		this.databaseHost = databaseHost;
	}

	public int getDatabasePort() {
		return databasePort;
	}

	public void setDatabasePort(int databasePort) {
		this.databasePort = databasePort;
	}

	public String getLdapServerUrl() {
		return ldapServerUrl;
	}

	public void setLdapServerUrl(String ldapServerUrl) {
		this.ldapServerUrl = ldapServerUrl;
	}

	public String getLdapDomain() {
		return ldapDomain;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean getTextSearchReindex() {
		return textSearchReindex;
	}

	public void setTextSearchReindex(boolean textSearchReindex) {
		this.textSearchReindex = textSearchReindex;
	}

	/**
	 * The first read of a null prefix stores "A", so this getter changes the object;
	 * getPatientIDPrefix behaves the same way.
	 */
	public String getExamIDPrefix() {
		if (examIDPrefix == null) {
			setExamIDPrefix("A");
		}
		return examIDPrefix;
	}

	public void setExamIDPrefix(String examIDPrefix) {
		this.examIDPrefix = examIDPrefix;
	}

	public String getPatientIDPrefix() {
		if (patientIDPrefix == null) {
			setPatientIDPrefix("A");
		}
		return patientIDPrefix;
	}

	public void setPatientIDPrefix(String patientIDPrefix) {
		this.patientIDPrefix = patientIDPrefix;
	}

	public String getDefaultRecordingFolder() {
		return defaultRecordingFolder;
	}

	public void setDefaultRecordingFolder(String defaultRecordingFolder) {
		this.defaultRecordingFolder = defaultRecordingFolder;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public int getAutoRetentionPeriodHour() {
		return autoRetentionPeriodHour;
	}

	public void setAutoRetentionPeriodHour(int autoRetentionPeriodHour) {
		this.autoRetentionPeriodHour = autoRetentionPeriodHour;
	}

	public int getAutoRetentionPeriodMinutes() {
		return autoRetentionPeriodMinutes;
	}

	public void setAutoRetentionPeriodMinutes(int autoRetentionPeriodMinutes) {
		this.autoRetentionPeriodMinutes = autoRetentionPeriodMinutes;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	/**
	 * The public no-argument constructor and the setters let XMLDecoder rebuild entries; folder2
	 * is set only through its setter.
	 */
	public static class ImageDataFolder {

		int code;

		String folder;

		String folder2;

		public ImageDataFolder() {
		}

		public ImageDataFolder(int code, String folder) {
			this.code = code;
			this.folder = folder;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getFolder() {
			return folder;
		}

		public void setFolder(String folder) {
			this.folder = folder;
		}

		public String getFolder2() {
			return folder2;
		}

		public void setFolder2(String folder2) {
			this.folder2 = folder2;
		}
	}
}
