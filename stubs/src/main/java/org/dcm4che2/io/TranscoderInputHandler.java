/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: writes each top-level data set element,
 * once parsed, to a DicomOutputStream in that stream's transfer syntax (the file meta information is not written).
 */
package org.dcm4che2.io;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;

public class TranscoderInputHandler implements DicomInputHandler {
    private final DicomOutputStream out;

    /** The buffer size is a hint only: each element is held whole. */
    public TranscoderInputHandler(DicomOutputStream out, int bufferSize) {
        this.out = out;
    }

    public boolean readValue(DicomInputStream in) throws IOException {
        int tag = in.tag();
        boolean top = in.sq() == null;
        if (!in.readValue(in))
            return false;
        if (top && (tag >>> 16) != 2 && (tag >>> 16) != 0xFFFE) {
            DicomElement e = in.attrs.remove(tag);
            if (e != null && (tag & 0xFFFF) != 0)
                out.writeElement(e);
        }
        return true;
    }
}
