// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util;

/**
 * The library's licence check. No key for this library exists here, so no key is accepted: the
 * calendar always runs unlicensed, which it says once when a key is set and shows as a notice on
 * each calendar it paints or prints. Setting a key never throws, since the workstation sets it
 * first thing in its start outside any try block.
 */
public final class LicenseValidator {
	private static boolean told;

	private LicenseValidator() { }

	public static synchronized void setLicenseKey(String key) {
		if (!told) {
			told = true;
			System.err.println("Calendar components: the licence key is not valid; the calendar runs unlicensed.");
		}
	}

	/** Always false: this replacement accepts no key. */
	public static boolean isLicensed() { return false; }

	/** The notice painted on unlicensed calendars and their printouts. */
	public static String getNotice() { return "Calendar components: unlicensed"; }
}
