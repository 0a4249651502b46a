/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a service fails a request with a DIMSE
 * status (PS3.7 C); the association answers with that status.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomServiceException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public DicomServiceException(DicomObject rq, int status) {
        this(rq, status, null);
    }

    public DicomServiceException(DicomObject rq, int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
