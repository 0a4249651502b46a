/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: streams the data set of a DIMSE request in
 * the negotiated transfer syntax.
 */
package org.dcm4che2.net;

import java.io.IOException;

public interface DataWriter {
    void writeTo(PDVOutputStream out, String tsuid) throws IOException;
}
