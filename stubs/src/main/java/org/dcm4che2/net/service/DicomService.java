/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a service for SOP classes; registered on a
 * NetworkApplicationEntity, it answers the requests of its kind ("*" serves any SOP class).
 */
package org.dcm4che2.net.service;

public class DicomService {
    private final String[] sopClasses;

    public DicomService(String[] sopClasses) {
        this.sopClasses = sopClasses.clone();
    }

    public DicomService(String sopClass) {
        this(new String[] { sopClass });
    }

    public final String[] getSopClasses() {
        return sopClasses.clone();
    }
}
