/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: stops parsing at the first top-level
 * element whose tag is not below the stop tag.
 */
package org.dcm4che2.io;

import java.io.IOException;

public class StopTagInputHandler implements DicomInputHandler {
    private final int stopTag;

    public StopTagInputHandler(int stopTag) {
        this.stopTag = stopTag;
    }

    public boolean readValue(DicomInputStream in) throws IOException {
        if (in.sq() == null && Integer.compareUnsigned(in.tag(), stopTag) >= 0)
            return false;
        return in.readValue(in);
    }
}
