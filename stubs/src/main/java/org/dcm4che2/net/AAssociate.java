/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the variable part of the A-ASSOCIATE-RQ and
 * -AC PDUs (PS3.8 9.3.2, 9.3.3 and Annex D): AE titles, application context, presentation contexts and user
 * information (maximum length, implementation class UID and version name, asynchronous operations window, SCP/SCU role
 * selection).
 */
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dcm4che2.io.DicomOutputStream;

final class AAssociate {
    static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    String calledAET = "", callingAET = "", applicationContext = APPLICATION_CONTEXT,
            implClassUID = DicomOutputStream.IMPLEMENTATION_CLASS_UID,
            implVersionName = DicomOutputStream.IMPLEMENTATION_VERSION_NAME;
    int protocolVersion = 1, maxPDULength, maxOpsInvoked = 1, maxOpsPerformed = 1;
    boolean async;
    final LinkedHashMap<Integer, PC> pcs = new LinkedHashMap<Integer, PC>();
    final LinkedHashMap<String, int[]> roles = new LinkedHashMap<String, int[]>();

    static final class PC {
        final int id;
        int result;
        String abstractSyntax;
        final ArrayList<String> ts = new ArrayList<String>();

        PC(int id) {
            this.id = id;
        }
    }

    PC addPC(int id, int result, String abstractSyntax, String... ts) {
        PC pc = new PC(id);
        pc.result = result;
        pc.abstractSyntax = abstractSyntax;
        for (String t : ts)
            pc.ts.add(t);
        pcs.put(id, pc);
        return pc;
    }

    byte[] encode(boolean rq) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(protocolVersion >> 8);
        b.write(protocolVersion);
        b.write(0);
        b.write(0);
        b.writeBytes(aet(calledAET));
        b.writeBytes(aet(callingAET));
        b.writeBytes(new byte[32]);
        item(b, 0x10, ascii(applicationContext));
        for (PC pc : pcs.values()) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(pc.id);
            p.write(0);
            p.write(rq ? 0 : pc.result);
            p.write(0);
            if (rq)
                item(p, 0x30, ascii(pc.abstractSyntax));
            for (String t : pc.ts)
                item(p, 0x40, ascii(t));
            item(b, rq ? 0x20 : 0x21, p.toByteArray());
        }
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        item(u, 0x51, new byte[] { (byte) (maxPDULength >> 24), (byte) (maxPDULength >> 16), (byte) (maxPDULength >> 8),
                (byte) maxPDULength });
        item(u, 0x52, ascii(implClassUID));
        if (async)
            item(u, 0x53, new byte[] { (byte) (maxOpsInvoked >> 8), (byte) maxOpsInvoked, (byte) (maxOpsPerformed >> 8),
                    (byte) maxOpsPerformed });
        for (Map.Entry<String, int[]> r : roles.entrySet()) {
            ByteArrayOutputStream x = new ByteArrayOutputStream();
            byte[] uid = ascii(r.getKey());
            x.write(uid.length >> 8);
            x.write(uid.length);
            x.writeBytes(uid);
            x.write(r.getValue()[0]);
            x.write(r.getValue()[1]);
            item(u, 0x54, x.toByteArray());
        }
        item(u, 0x55, ascii(implVersionName));
        item(b, 0x50, u.toByteArray());
        return b.toByteArray();
    }

    static AAssociate decode(byte[] d) {
        AAssociate a = new AAssociate();
        a.protocolVersion = u16(d, 0);
        a.calledAET = str(d, 4, 16);
        a.callingAET = str(d, 20, 16);
        a.implClassUID = a.implVersionName = null;
        for (int i = 68; i + 4 <= d.length;) {
            int type = d[i] & 0xff, len = u16(d, i + 2), v = i + 4;
            if (type == 0x10)
                a.applicationContext = str(d, v, len);
            else if (type == 0x20 || type == 0x21) {
                PC pc = a.addPC(d[v] & 0xff, d[v + 2] & 0xff, null);
                for (int j = v + 4; j + 4 <= v + len;) {
                    int st = d[j] & 0xff, sl = u16(d, j + 2);
                    if (st == 0x30)
                        pc.abstractSyntax = str(d, j + 4, sl);
                    else if (st == 0x40)
                        pc.ts.add(str(d, j + 4, sl));
                    j += 4 + sl;
                }
            } else if (type == 0x50)
                for (int j = v; j + 4 <= v + len;) {
                    int st = d[j] & 0xff, sl = u16(d, j + 2), w = j + 4;
                    if (st == 0x51)
                        a.maxPDULength = u16(d, w) << 16 | u16(d, w + 2);
                    else if (st == 0x52)
                        a.implClassUID = str(d, w, sl);
                    else if (st == 0x53) {
                        a.async = true;
                        a.maxOpsInvoked = u16(d, w);
                        a.maxOpsPerformed = u16(d, w + 2);
                    } else if (st == 0x54) {
                        int ul = u16(d, w);
                        a.roles.put(str(d, w + 2, ul), new int[] { d[w + 2 + ul] & 0xff, d[w + 3 + ul] & 0xff });
                    } else if (st == 0x55)
                        a.implVersionName = str(d, w, sl);
                    j = w + sl;
                }
            i = v + len;
        }
        return a;
    }

    private static void item(ByteArrayOutputStream b, int type, byte[] v) {
        b.write(type);
        b.write(0);
        b.write(v.length >> 8);
        b.write(v.length);
        b.writeBytes(v);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] aet(String s) {
        byte[] b = new byte[16];
        java.util.Arrays.fill(b, (byte) ' ');
        byte[] a = ascii(s == null ? "" : s);
        System.arraycopy(a, 0, b, 0, Math.min(16, a.length));
        return b;
    }

    private static int u16(byte[] d, int off) {
        return (d[off] & 0xff) << 8 | (d[off + 1] & 0xff);
    }

    private static String str(byte[] d, int off, int len) {
        String s = new String(d, off, len, StandardCharsets.US_ASCII);
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == 0 || s.charAt(e - 1) == ' '))
            e--;
        return s.substring(0, e).trim();
    }
}
