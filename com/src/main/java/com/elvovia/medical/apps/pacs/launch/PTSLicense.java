/*
 * Holds license terms: edition, optional expiry date, read-only base flag, hasRIS flag and a
 * concurrent-user limit, stored as JavaBeans XML in a license file in the user directory. load
 * decodes that file, or, when it is absent, creates a VIEWER license with no expiry and saves it.
 * The constructor derives the read-only flag and the edition description from the edition.
 * generateKeys is separate: it creates an RSA key pair and writes both keys as gzip-compressed
 * serialized objects under the working directory's source tree.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.noah.common.tools.FileTools;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class PTSLicense implements Serializable {
	private static final long serialVersionUID = -7855678821759761011L;

	static String LICENSE_FILE = "elvovia.lic";

	boolean hasRIS;
	Edition edition;
	/**
	 * Static, so it holds the description set by the most recently constructed license and is
	 * shared by every instance in the JVM.
	 */
	private static String baseEditionDescription;
	Date expiresOn;

	boolean baseIsReadOnly;
	long maxConcurrentUsers;

	public static void generateKeys() throws IOException, NoSuchAlgorithmException {
		File dir = new File(System.getProperty("user.dir"), "/src/com/elvovia/medical/apps/pacs/launch/");

		File privateKeyFile = new File(dir, "private.key");
		// Generation is skipped whenever private.key exists, so existing keys are not overwritten.
		if (!privateKeyFile.exists()) {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			keyGen.initialize(1024, random);

			KeyPair pair = keyGen.generateKeyPair();
			PrivateKey privateKey = pair.getPrivate();
			PublicKey publicKey = pair.getPublic();

			File f = new File(dir, "public.key");
			ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(f)));
			oos.writeObject(publicKey);
			oos.close();

			oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(privateKeyFile)));
			oos.writeObject(privateKey);
			oos.close();
		}
	}

	public static PTSLicense load(String linkUrl) throws IOException {
		PTSLicense lic = null;
		File userDir = FileTools.getUserDir();
		File file = new File(userDir, LICENSE_FILE);

		FileInputStream fis;
		if (!file.exists()) {
			// The default license is written at once, so later loads read it back from the file.
			lic = new PTSLicense(Edition.VIEWER, null);
			save(lic);
		} else {
			fis = new FileInputStream(file);
			XMLDecoder input = new XMLDecoder(fis);
			lic = (PTSLicense) input.readObject();
			input.close();
			fis.close();
		}
		return lic;
	}

	public static void save(PTSLicense log) throws IOException {
		File userDir = FileTools.getUserDir();
		File file = new File(userDir, LICENSE_FILE);
		FileOutputStream fos = new FileOutputStream(file);
		XMLEncoder output = new XMLEncoder(fos);
		output.writeObject(log);
		output.close();
		fos.close();
	}

	public static enum Edition {
		VIEWER, CLINICAL_VIEWER, WORKSTATION, SERVER_STANDARD, SERVER_ENTERPRISE;
	}

	public PTSLicense(Edition edition, Date expiresOn) {
		this.edition = edition;
		this.expiresOn = expiresOn;

		// CLINICAL_VIEWER matches no case, so baseIsReadOnly stays false and the shared
		// description keeps its previous value.
		switch (edition) {
		case VIEWER:
			baseIsReadOnly = true;
			baseEditionDescription = "RIS-PACS Viewer";
			break;
		case WORKSTATION:
			baseIsReadOnly = false;
			baseEditionDescription = "RIS-PACS Workstation";
			break;
		case SERVER_STANDARD:
			baseIsReadOnly = false;
			baseEditionDescription = "RIS-PACS Server";
			break;
		case SERVER_ENTERPRISE:
			baseIsReadOnly = false;
			baseEditionDescription = "RIS-PACS Server";
			break;
		}
		// hasRIS becomes true for every edition.
		hasRIS = true;
	}

	public boolean hasExpired() {
		// Expired only when a date is set and the current time is strictly after it; a null
		// expiresOn never expires.
		return expiresOn != null && (new Date().compareTo(expiresOn)) > 0;
	}

	public boolean getBaseIsReadOnly() {
		return baseIsReadOnly;
	}

	public PTSLicense.Edition getEdition() {
		return edition;
	}

	public boolean isClinicalViewer() {
		return edition == Edition.CLINICAL_VIEWER;
	}

	public boolean isViewer() {
		// Counts both viewer editions, whereas isClinicalViewer matches only CLINICAL_VIEWER.
		return edition == Edition.VIEWER || edition == Edition.CLINICAL_VIEWER;
	}

	public boolean isWorkstation() {
		return edition == Edition.WORKSTATION;
	}

	public boolean hasRIS() {
		return hasRIS;
	}

	public long getMaxConcurrentUsers() {
		return maxConcurrentUsers;
	}

	public static String getBaseEditionDescription() {
		return baseEditionDescription;
	}

}
