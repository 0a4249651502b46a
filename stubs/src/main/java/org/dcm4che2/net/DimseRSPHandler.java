/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: receives, on the association's reader
 * thread, each response to a request sent on the association.
 */
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

public class DimseRSPHandler {
    int pcid, msgId;

    public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
    }

    /** Called when the association ends before the final response. */
    void onClosed(Association as) {
    }
}
