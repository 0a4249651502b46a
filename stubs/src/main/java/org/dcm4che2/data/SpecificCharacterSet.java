/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: Specific Character Set (0008,0005) to Java
 * charset mapping (PS3.3 C.12.1.1.2) for single-byte repertoires and UTF-8; the default repertoire is read as Latin-1.
 */
package org.dcm4che2.data;

import java.io.Serializable;
import java.nio.charset.Charset;

public class SpecificCharacterSet implements Serializable {
    private static final long serialVersionUID = 1L;
    static final SpecificCharacterSet DEFAULT = new SpecificCharacterSet("ISO-8859-1");
    private static final String[] TERMS = { "ISO_IR 100", "ISO-8859-1", "ISO_IR 101", "ISO-8859-2", "ISO_IR 109",
            "ISO-8859-3", "ISO_IR 110", "ISO-8859-4", "ISO_IR 144", "ISO-8859-5", "ISO_IR 127", "ISO-8859-6",
            "ISO_IR 126", "ISO-8859-7", "ISO_IR 138", "ISO-8859-8", "ISO_IR 148", "ISO-8859-9", "ISO_IR 166",
            "TIS-620", "ISO_IR 13", "JIS_X0201", "ISO_IR 192", "UTF-8", "GB18030", "GB18030", "GBK", "GBK" };

    private final String charset;

    private SpecificCharacterSet(String charset) {
        this.charset = charset;
    }

    /** The character set of the last defined term that Java knows; null codes give null. */
    public static SpecificCharacterSet valueOf(String[] codes) {
        if (codes == null || codes.length == 0)
            return null;
        for (int i = codes.length - 1; i >= 0; i--) {
            String c = codes[i] == null ? "" : codes[i].trim().replace("ISO 2022 IR", "ISO_IR");
            for (int k = 0; k < TERMS.length; k += 2)
                if (TERMS[k].equals(c))
                    return TERMS[k + 1].equals(DEFAULT.charset) ? DEFAULT : new SpecificCharacterSet(TERMS[k + 1]);
        }
        return DEFAULT;
    }

    public String decode(byte[] b) {
        return new String(b, Charset.forName(charset));
    }

    public byte[] encode(String s) {
        return s.getBytes(Charset.forName(charset));
    }

    @Override
    public String toString() {
        return charset;
    }
}
