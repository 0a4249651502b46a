/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: answers N-ACTION requests; it writes its
 * responses itself.
 */
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.DicomServiceException;

public interface NActionSCP {
    void naction(Association as, int pcid, DicomObject rq, DicomObject data) throws DicomServiceException, IOException;
}
