package com.elvovia.medical.apps.pacs;

/**
* Utility methods for accessing PTS version information.
*/
public class PTSVersion {

    public static final int ALPHA = 0;
    public static final int BETA = 1;
    public static final int RELEASE_CANDIDATE = 2;
    public static final int FINAL = 3;
    public static final int UPDATE = 4;

    /**
     * Indexed by the stage constants above, so the order must stay ALPHA, BETA, RELEASE_CANDIDATE,
     * FINAL, UPDATE. The FINAL entry is empty because a final stage is never labelled.
     */
    protected static final String stageLabels[] = { "alpha", "beta", "rc", "", "update" };

    protected static final int majorNumber = 2;
    protected static final int minorNumber = 1;

    protected static final int stage = FINAL;
    protected static final int stageLevel = 0;
    protected static final boolean testing = true;
    protected static final String buildNumber = "106";
    protected static final String revisionNumber = "_REVISION_NUMBER_";

    protected static final String versionInfo;

    protected static final String fullVersion;

    protected static final String copyrightMessage = "© 2006-2008 Elvovia. All rights reserved.";

    // initialize version info for correct display
    static{
        String version = majorNumber + "." + minorNumber;

        // While revisionNumber contains "REVISION", versionInfo is only major.minor, e.g. "2.1".
        // No stage, build or revision is appended.
        if (!revisionNumber.contains("REVISION")) {
          if (stage != FINAL) {
            // Non-final stages add their label and level, e.g. BETA with level 2 gives "2.1 beta
            // 2".
            version += " " + stageLabels[stage] + " " + stageLevel;
          }
          String versionWithBuildStart = version + " (";
          // With testing on and revision "1234" this yields "2.1 (b106, r1234)". With it off it
          // yields "2.1 (1234)".
          if (testing) {
        	  String versionWithBuild = versionWithBuildStart + "b" + buildNumber + ", ";
            version = versionWithBuild + "r" + revisionNumber + ")";
          } else {
          	String versionWithBuild = versionWithBuildStart + revisionNumber + ")";
            version = versionWithBuild;
          }
        }
      versionInfo = version;
      // fullVersion is always versionInfo with the product name in front.
      fullVersion = "Elvovia RIS-PACS " + versionInfo;
    }

    
    /**
     * Get the PTS version info.
     * 
     * @return The version info.
     */
    public static String getVersionInfo() {
        return versionInfo;
    }
    
    public static String getFullVersion(){
    	return fullVersion;
    }

    public static String getCopyrightMessage(){
    	return copyrightMessage;
    }

    /**
     * Get the version build number.
     * 
     * @return The version build number.
     * 
     */
    public static String getBuildNumber() {
        return buildNumber;
    }
    
    /**
     * Get the version revision number.
     * 
     * @return The version revision number.
     * 
     */
    public static String getRevisionNumber() {
       return revisionNumber;
    }

    /**
     * Get the version minor number.
     * 
     * @return The version minor number.
     */
    public static int getMinorNumber() {
        return minorNumber;
    }

    /**
     * Get the version stage.
     * 
     * @return The version stage.
     * 
     */
    public static int getStage() {
        return stage;
    }

    /**
     * Get the version stage level.
     * 
     * @return The version stage level.
     * 
     */
    public static int getStageLevel() {
        return stageLevel;
    }

    /**
     * Get the version major number.
     * 
     * @return The version major number.
     */
    public static int getMajorNumber() {
    	return majorNumber;
    }
    
    /**
     * Built from major and minor only, e.g. "ELVOVIA_2_1". Stage, build and revision never appear
     * here.
     */
    public static String getDicomVersionInfo() {
    	return "ELVOVIA_" + getMajorNumber() + "_" + getMinorNumber();
    }
    
    /**
     * Main entry-point to retrieve version info.  The following
     * arguments can be accepted and their corresponding output:
     * 
     *   -number  General version number of format major.minor.revisionNumber.
     *   -display General version string including build number.
     *   -suffix  Version number of format majorminor. 
     * 
     * @param args list of arguments.
     */
    public static void main(String[] args){
    String versionText;
      // Anything but exactly one argument prints usage and exits with status 0. A single
      // unrecognised argument prints nothing.
      if (args.length!=1){
  			System.out.println("Usage: PTSVersion -[number|display]");
  			System.exit(0);
      }
      
      if (args[0].equals("-number")){
      		// Uses revisionNumber as stored, e.g. "2.1.1234", even when versionInfo leaves it out.
      		versionText = getMajorNumber() + "." + getMinorNumber() + "." + getRevisionNumber();
      		System.out.println (versionText);
      } else if (args[0].equals("-display")){
  			versionText = getVersionInfo();
  			System.out.println (versionText);
      } else if (args[0].equals("-suffix")) {
    	// The digits are joined without a separator, e.g. 2 and 1 give "21".
    	versionText = String.valueOf(getMajorNumber()) + String.valueOf(getMinorNumber());
    	System.out.println(versionText);
      }
    }
}
