package com.elvovia.medical.apps.pacs.server.dicom;

import com.elvovia.medical.apps.pacs.PTSVersion;

/**
 * Class controlling uids whithin PTS
 *
 */
public interface DicomVersions {
	public static final String implementationVersionName = PTSVersion.getDicomVersionInfo();
	
	/**
	 * The program's own UID root.
	 */
	public static final String uidRoot = DicomServerService.ELVOVIA_UID_PREFIX;
	public static final String uidQualifierForPTS = "1";
	
	/**
	 * This evaluates to "1.3.6.1.4.1.28104.1.1".
	 */
	public static final String implementationClassUID =
		uidRoot + "." + uidQualifierForPTS + ".1";
		
	/**
	 * The standard DICOM application context name.
	 */
	public static final String applicationContextNameUID = 
		"1.2.840.10008.3.1.1.1";
		
		
}
