/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: parser of DICOM Part 10 files (preamble,
 * "DICM", file meta information in explicit VR little endian, PS3.10 7.1) and of bare data sets in implicit VR little
 * endian, explicit VR little or big endian and deflate (PS3.5 7, 10), with sequences, items and encapsulated pixel
 * data kept as fragments (PS3.5 7.5, A.4). Each element header is handed to the handler (by default this stream),
 * whose readValue reads the value; subclasses use the protected parser state.
 */
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.ByteUtils;

public class DicomInputStream extends FilterInputStream implements DicomInputHandler {
    protected static final Log log = new Log();
    protected DicomInputHandler handler = this;
    protected TransferSyntax ts;
    protected DicomObject attrs;
    protected ArrayList<DicomElement> sqStack;
    protected int tag;
    protected VR vr;
    protected int vallen;
    protected long pos, tagpos, fmiEndPos;
    private boolean fmi, stop;
    private final byte[] buf = new byte[132];

    /** Warnings of the parser. */
    public static class Log {
        /**
         * Warnings go to java.util.logging under this class's name at level WARNING, whereas
         * dcm4che2 logs its parser warnings through SLF4J.
         */
        private final Logger logger = Logger.getLogger(DicomInputStream.class.getName());

        public void warn(String message) {
            logger.log(Level.WARNING, message);
        }
    }

    public DicomInputStream(File file) throws IOException {
        this(new FileInputStream(file));
    }

    public DicomInputStream(final RandomAccessFile raf) throws IOException {
        this(new InputStream() {
            public int read() throws IOException {
                return raf.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return raf.read(b, off, len);
            }

            public void close() throws IOException {
                raf.close();
            }
        });
    }

    /** Detects a Part 10 file or the transfer syntax of a bare data set. */
    public DicomInputStream(InputStream in) throws IOException {
        super(markable(in));
        this.in.mark(buf.length);
        int n = 0;
        for (int r; n < buf.length && (r = this.in.read(buf, n, buf.length - n)) > 0;)
            n += r;
        if (n == 132 && new String(buf, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM")) {
            pos = 132;
            fmi = true;
            ts = TransferSyntax.ExplicitVRLittleEndian;
        } else {
            this.in.reset();
            fmi = n >= 8 && buf[0] == 2 && buf[1] == 0;
            ts = fmi ? TransferSyntax.ExplicitVRLittleEndian : guess(n);
        }
    }

    public DicomInputStream(InputStream in, String tsuid) throws IOException {
        this(in, TransferSyntax.valueOf(tsuid));
    }

    public DicomInputStream(InputStream in, TransferSyntax ts) throws IOException {
        super(markable(in));
        this.ts = ts;
        if (ts.deflated())
            this.in = inflate(this.in);
    }

    private static InputStream markable(InputStream in) {
        return in.markSupported() ? in : new BufferedInputStream(in);
    }

    private static InputStream inflate(InputStream in) {
        return new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)));
    }

    /** Transfer syntax of a data set from its first n bytes in buf. */
    private TransferSyntax guess(int n) {
        boolean explicit = n >= 6 && VR.valueOf(new String(buf, 4, 2, StandardCharsets.ISO_8859_1)) != null;
        if (!explicit)
            return TransferSyntax.ImplicitVRLittleEndian;
        return buf[0] == 0 && buf[1] != 0 ? TransferSyntax.ExplicitVRBigEndian : TransferSyntax.ExplicitVRLittleEndian;
    }

    public void setHandler(DicomInputHandler handler) {
        this.handler = handler != null ? handler : this;
    }

    public TransferSyntax getTransferSyntax() {
        return ts;
    }

    public long getEndOfFileMetaInfoPosition() {
        return fmiEndPos;
    }

    public int tag() {
        return tag;
    }

    /** The sequence or fragments element being parsed, null at the top level. */
    public DicomElement sq() {
        return sqStack == null || sqStack.isEmpty() ? null : sqStack.get(sqStack.size() - 1);
    }

    public DicomObject readDicomObject() throws IOException {
        DicomObject o = new BasicDicomObject();
        readDicomObject(o, -1);
        return o;
    }

    /** Parses into dest until the end of the stream or, for len >= 0, until len more bytes have been read. */
    public void readDicomObject(DicomObject dest, int len) throws IOException {
        attrs = dest;
        stop = false;
        parse(len, -1);
    }

    /** Parses elements until len bytes are read (len -1: undefined) or until the element endTag. */
    protected void parse(int len, int endTag) throws IOException {
        long end = len == -1 ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL);
        while (!stop && pos < end) {
            if (!readHeader()) {
                if (sq() != null || endTag != -1)
                    throw new EOFException("Unexpected end of stream at pos " + pos);
                return;
            }
            int t = tag;
            if (!handler.readValue(this)) {
                stop = true;
                return;
            }
            if (t == endTag)
                return;
        }
    }

    private boolean readHeader() throws IOException {
        if (fmi) {
            in.mark(8);
            int n = 0;
            for (int r; n < 8 && (r = in.read(buf, n, 8 - n)) > 0;)
                n += r;
            in.reset();
            if (n == 0)
                return false;
            if (n < 2 || buf[0] != 2 || buf[1] != 0) {
                fmi = false;
                fmiEndPos = pos;
                String uid = attrs == null ? null : attrs.getString(Tag.TransferSyntaxUID);
                ts = uid != null ? TransferSyntax.valueOf(uid) : guess(n);
                if (ts.deflated())
                    in = inflate(in);
            }
        }
        tagpos = pos;
        int b0 = in.read();
        if (b0 < 0)
            return false;
        pos++;
        buf[0] = (byte) b0;
        readFully(buf, 1, 3);
        boolean be = ts.bigEndian();
        tag = be ? ByteUtils.bytesBE2tag(buf, 0) : ByteUtils.bytesLE2tag(buf, 0);
        if ((tag >>> 16) == 0xFFFE) {
            vr = VR.UN;
            vallen = readInt(be);
        } else if (ts.explicitVR()) {
            readFully(buf, 0, 2);
            vr = VR.valueOf(new String(buf, 0, 2, StandardCharsets.ISO_8859_1));
            if (vr == null || vr.hasLongLength()) {
                if (vr == null)
                    vr = VR.UN;
                readFully(buf, 0, 2);
                vallen = readInt(be);
            } else {
                readFully(buf, 0, 2);
                vallen = be ? (buf[0] & 0xff) << 8 | (buf[1] & 0xff) : (buf[1] & 0xff) << 8 | (buf[0] & 0xff);
            }
        } else {
            vr = ElementDictionary.vrOf(tag);
            vallen = readInt(false);
            if (vr == VR.UN && (vallen == -1 || startsWithItem()))
                vr = VR.SQ;
        }
        return true;
    }

    /** An implicit VR value of an unknown tag that starts with an item tag is a sequence. */
    private boolean startsWithItem() throws IOException {
        if (vallen < 8)
            return false;
        in.mark(4);
        int n = 0;
        for (int r; n < 4 && (r = in.read(buf, n, 4 - n)) > 0;)
            n += r;
        in.reset();
        return n == 4 && ByteUtils.bytesLE2tag(buf, 0) == Tag.Item;
    }

    private int readInt(boolean be) throws IOException {
        readFully(buf, 0, 4);
        return be ? ByteUtils.bytesBE2int(buf, 0) : ByteUtils.bytesLE2int(buf, 0);
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int r = in.read(b, off, len);
            if (r < 0)
                throw new EOFException("Unexpected end of stream at pos " + pos);
            off += r;
            len -= r;
            pos += r;
        }
    }

    protected byte[] readBytes(int len) throws IOException {
        if (len < 0)
            throw new DicomCodingException("Invalid value length " + len + " at pos " + tagpos);
        byte[] b = new byte[len];
        readFully(b, 0, len);
        return b;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            pos++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = in.read(b, off, len);
        if (r > 0)
            pos += r;
        return r;
    }

    /** Skips exactly n bytes unless the stream ends first. */
    @Override
    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n) {
            long r = in.skip(n - done);
            if (r <= 0) {
                if (in.read() < 0)
                    break;
                r = 1;
            }
            done += r;
        }
        pos += done;
        return done;
    }

    /** Reads an item: a data set into the enclosing sequence, or a fragment into the enclosing fragments. */
    protected void readItemValue() throws IOException {
        DicomElement sq = sq();
        if (sq == null) {
            log.warn("Item outside a sequence at pos " + tagpos + " - skipped");
            skip(vallen & 0xFFFFFFFFL);
        } else if (sq.vr() != VR.SQ) {
            sq.addFragment(readBytes(vallen));
        } else {
            DicomObject item = new BasicDicomObject();
            sq.addDicomObject(item);
            DicomObject parent = attrs;
            attrs = item;
            try {
                parse(vallen, Tag.ItemDelimitationItem);
            } finally {
                attrs = parent;
            }
        }
    }

    /** The default handling of an element: stores its value in the data set being read. */
    public boolean readValue(DicomInputStream dis) throws IOException {
        switch (tag) {
        case Tag.Item:
            readItemValue();
            break;
        case Tag.ItemDelimitationItem:
        case Tag.SequenceDelimitationItem:
            if (vallen > 0)
                skip(vallen);
            break;
        default:
            if (vallen == -1 || vr == VR.SQ) {
                DicomElement el = vr == VR.SQ ? attrs.putSequence(tag) : attrs.putFragments(tag, vr, ts.bigEndian());
                if (sqStack == null)
                    sqStack = new ArrayList<DicomElement>();
                sqStack.add(el);
                try {
                    parse(vallen, Tag.SequenceDelimitationItem);
                } finally {
                    sqStack.remove(sqStack.size() - 1);
                }
            } else {
                DicomElement el = attrs.putBytes(tag, vr, readBytes(vallen), ts.bigEndian());
                if (tag == Tag.FileMetaInformationGroupLength)
                    fmiEndPos = pos + el.getInt(false);
            }
        }
        return true;
    }
}
