/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: per-element callback of the parser; false
 * stops parsing before the element's value.
 */
package org.dcm4che2.io;

import java.io.IOException;

public interface DicomInputHandler {
    boolean readValue(DicomInputStream in) throws IOException;
}
