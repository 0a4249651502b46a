/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a sequence of DIMSE responses (pending
 * ones, then the final one); next() moves to the next response.
 */
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public interface DimseRSP {
    boolean next() throws IOException, InterruptedException;

    DicomObject getCommand();

    DicomObject getDataset();

    void cancel(Association as) throws IOException;
}
