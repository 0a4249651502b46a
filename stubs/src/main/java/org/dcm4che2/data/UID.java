/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the UIDs the project names (PS3.6 Annex A).
 */
package org.dcm4che2.data;

/**
 * This stub defines only these ten UIDs, while dcm4che2's UID class lists many more.
 */
public final class UID {
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String VerificationSOPClass = "1.2.840.10008.1.1";
    public static final String StorageCommitmentPushModelSOPClass = "1.2.840.10008.1.20.1";
    public static final String PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1";
    public static final String PatientRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.1.2";
    public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
    public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";

    private UID() {
    }
}
