/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: transfer syntaxes (PS3.5 10): byte order,
 * explicit or implicit VR, deflate; any other UID is taken as explicit VR little endian with encapsulated pixel data.
 */
package org.dcm4che2.data;

import java.io.Serializable;

public final class TransferSyntax implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final TransferSyntax ImplicitVRLittleEndian = new TransferSyntax(UID.ImplicitVRLittleEndian, false,
            false);
    public static final TransferSyntax ExplicitVRLittleEndian = new TransferSyntax(UID.ExplicitVRLittleEndian, true,
            false);
    public static final TransferSyntax ExplicitVRBigEndian = new TransferSyntax(UID.ExplicitVRBigEndian, true, true);
    public static final TransferSyntax DeflatedExplicitVRLittleEndian = new TransferSyntax(
            UID.DeflatedExplicitVRLittleEndian, true, false);

    private final String uid;
    private final boolean explicitVR, bigEndian;

    private TransferSyntax(String uid, boolean explicitVR, boolean bigEndian) {
        this.uid = uid;
        this.explicitVR = explicitVR;
        this.bigEndian = bigEndian;
    }

    public static TransferSyntax valueOf(String uid) {
        if (uid == null)
            throw new NullPointerException("uid");
        uid = uid.trim();
        for (TransferSyntax ts : new TransferSyntax[] { ImplicitVRLittleEndian, ExplicitVRLittleEndian,
                ExplicitVRBigEndian, DeflatedExplicitVRLittleEndian })
            if (ts.uid.equals(uid))
                return ts;
        // An unknown UID gives a new explicit VR little endian instance, but this stub keeps no
        // encapsulated flag for it, unlike dcm4che2's TransferSyntax, which marks such syntaxes as
        // encapsulated.
        return new TransferSyntax(uid, true, false);
    }

    public String uid() {
        return uid;
    }

    public boolean bigEndian() {
        return bigEndian;
    }

    public boolean explicitVR() {
        return explicitVR;
    }

    public boolean deflated() {
        return this == DeflatedExplicitVRLittleEndian;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransferSyntax && ((TransferSyntax) o).uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return uid;
    }

    private Object readResolve() {
        return valueOf(uid);
    }
}
