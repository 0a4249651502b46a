/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: malformed DICOM data.
 */
package org.dcm4che2.io;

import java.io.IOException;

public class DicomCodingException extends IOException {
    private static final long serialVersionUID = 1L;

    public DicomCodingException(String message) {
        super(message);
    }
}
