/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: writer of DICOM Part 10 files (PS3.10 7.1:
 * preamble, "DICM", file meta information with its group length in explicit VR little endian) and of bare data sets in
 * a transfer syntax (PS3.5 7). Sequences and items are written with undefined length, fragments as items; group
 * lengths of the data set are left out and values are swapped to the syntax's byte order.
 */
package org.dcm4che2.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;

public class DicomOutputStream extends FilterOutputStream {
    /** Implementation Class UID and Version Name of this replacement (PS3.7 D.3.3.2). */
    public static final String IMPLEMENTATION_CLASS_UID = "2.25.204719163541087716238491556372980146093";
    public static final String IMPLEMENTATION_VERSION_NAME = "RISPACS_DICOM_1";

    private TransferSyntax ts = TransferSyntax.ExplicitVRLittleEndian;
    private final byte[] hdr = new byte[12];

    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    public void setTransferSyntax(String tsuid) {
        setTransferSyntax(TransferSyntax.valueOf(tsuid));
    }

    public void setTransferSyntax(TransferSyntax ts) {
        this.ts = ts;
    }

    /** Writes obj as a Part 10 file in the transfer syntax set; the meta information names that syntax. */
    public void writeDicomFile(DicomObject obj) throws IOException {
        DicomObject fmi = new BasicDicomObject();
        for (DicomElement e : obj)
            if ((e.tag() >>> 16) == 2)
                fmi.add(e);
        if (!fmi.containsValue(Tag.MediaStorageSOPClassUID))
            fmi.putString(Tag.MediaStorageSOPClassUID, VR.UI, obj.getString(Tag.SOPClassUID));
        if (!fmi.containsValue(Tag.MediaStorageSOPInstanceUID))
            fmi.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, obj.getString(Tag.SOPInstanceUID));
        fmi.putString(Tag.TransferSyntaxUID, VR.UI, ts.uid());
        writeFileMetaInformation(fmi);
        writeDataset(obj, ts);
    }

    /** Writes the preamble, "DICM" and the group 0002 elements of fmi, adding the mandatory ones it lacks. */
    public void writeFileMetaInformation(DicomObject fmi) throws IOException {
        DicomObject m = new BasicDicomObject();
        for (DicomElement e : fmi)
            if ((e.tag() >>> 16) == 2 && e.tag() != Tag.FileMetaInformationGroupLength)
                m.add(e);
        if (!m.contains(Tag.FileMetaInformationVersion))
            m.putBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
        if (!m.containsValue(Tag.ImplementationClassUID)) {
            m.putString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
            m.putString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
        }
        int len = 0;
        for (DicomElement e : m)
            len += (e.vr().hasLongLength() ? 12 : 8) + e.length();
        out.write(new byte[128]);
        out.write(new byte[] { 'D', 'I', 'C', 'M' });
        TransferSyntax saved = ts;
        ts = TransferSyntax.ExplicitVRLittleEndian;
        try {
            writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
            writeInt(len, false);
            for (DicomElement e : m)
                writeElement(e);
        } finally {
            ts = saved;
        }
    }

    /** Writes the data set without group 0002 and group lengths. */
    public void writeDataset(DicomObject obj, TransferSyntax ts) throws IOException {
        TransferSyntax saved = this.ts;
        this.ts = ts;
        OutputStream base = out;
        if (ts.deflated())
            out = new DeflaterOutputStream(base, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
        try {
            writeItems(obj);
            if (ts.deflated())
                ((DeflaterOutputStream) out).finish();
        } finally {
            out = base;
            this.ts = saved;
        }
    }

    private void writeItems(DicomObject obj) throws IOException {
        for (DicomElement e : obj)
            if ((e.tag() >>> 16) != 2 && (e.tag() & 0xFFFF) != 0)
                writeElement(e);
    }

    /** Writes one element in the current transfer syntax. */
    public void writeElement(DicomElement e) throws IOException {
        int tag = e.tag();
        VR vr = e.vr();
        if (vr == VR.SQ) {
            writeHeader(tag, vr, -1);
            for (int i = 0; i < e.countItems(); i++) {
                writeHeader(Tag.Item, null, -1);
                writeItems(e.getDicomObject(i));
                writeHeader(Tag.ItemDelimitationItem, null, 0);
            }
            writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } else if (e.hasFragments()) {
            writeHeader(tag, vr, -1);
            for (int i = 0; i < e.countItems(); i++) {
                byte[] f = e.getFragment(i);
                writeHeader(Tag.Item, null, (f.length + 1) & ~1);
                out.write(f);
                if ((f.length & 1) != 0)
                    out.write(0);
            }
            writeHeader(Tag.SequenceDelimitationItem, null, 0);
        } else {
            byte[] b = e.bigEndian() == ts.bigEndian() ? e.getBytes() : e.bigEndian(ts.bigEndian()).getBytes();
            int n = b == null ? 0 : b.length;
            writeHeader(tag, vr, (n + 1) & ~1);
            if (n > 0)
                out.write(b);
            if ((n & 1) != 0)
                out.write(vr.padding());
        }
    }

    /** Writes an element header; vr null marks an item or delimiter, len -1 undefined length. */
    public void writeHeader(int tag, VR vr, int len) throws IOException {
        boolean be = ts.bigEndian();
        writeShort(tag >>> 16, be);
        writeShort(tag & 0xFFFF, be);
        if (vr != null && ts.explicitVR()) {
            out.write(vr.toString().charAt(0));
            out.write(vr.toString().charAt(1));
            if (vr.hasLongLength()) {
                writeShort(0, be);
                writeInt(len, be);
            } else
                writeShort(len, be);
        } else
            writeInt(len, be);
    }

    private void writeShort(int v, boolean be) throws IOException {
        hdr[be ? 1 : 0] = (byte) v;
        hdr[be ? 0 : 1] = (byte) (v >>> 8);
        out.write(hdr, 0, 2);
    }

    private void writeInt(int v, boolean be) throws IOException {
        for (int k = 0; k < 4; k++)
            hdr[be ? 3 - k : k] = (byte) (v >>> (8 * k));
        out.write(hdr, 0, 4);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
