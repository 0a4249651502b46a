/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: tag to VR and keyword look-up from the
 * dictionary resource (the tags of Tag), with the PS3.5 7.1 rules for group lengths, private creators and the
 * repeating groups 50xx and 60xx. Unknown tags have VR UN.
 */
package org.dcm4che2.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class ElementDictionary {
    private static final HashMap<Integer, Object[]> ENTRIES = new HashMap<Integer, Object[]>();

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ElementDictionary.class.getResourceAsStream("dictionary.txt"), StandardCharsets.US_ASCII))) {
            for (String l; (l = r.readLine()) != null;) {
                String[] f = l.split(" ");
                if (!l.startsWith("#") && f.length == 3)
                    ENTRIES.put((int) Long.parseLong(f[0], 16), new Object[] { VR.valueOf(f[1]), f[2] });
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ElementDictionary() {
    }

    private static Object[] entry(int tag) {
        Object[] e = ENTRIES.get(tag);
        int g = tag >>> 16;
        if (e == null && ((g & 0xFF00) == 0x6000 || (g & 0xFF00) == 0x5000) && (g & 1) == 0)
            e = ENTRIES.get(tag & 0xFF00FFFF);
        return e;
    }

    public static VR vrOf(int tag) {
        Object[] e = entry(tag);
        if (e != null)
            return (VR) e[0];
        if ((tag & 0xFFFF) == 0)
            return VR.UL;
        if ((tag & 0x10000) != 0 && (tag & 0xFFFF) >= 0x10 && (tag & 0xFFFF) <= 0xFF)
            return VR.LO;
        return VR.UN;
    }

    public static String nameOf(int tag) {
        Object[] e = entry(tag);
        if (e != null)
            return (String) e[1];
        if ((tag & 0xFFFF) == 0)
            return "GroupLength";
        if ((tag & 0x10000) != 0)
            return (tag & 0xFFFF) >= 0x10 && (tag & 0xFFFF) <= 0xFF ? "PrivateCreator" : "PrivateTag";
        return "?";
    }
}
