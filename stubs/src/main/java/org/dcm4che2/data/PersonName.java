/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: person name (PN) components of the first
 * component group (PS3.5 6.2.1): family, given, middle, prefix, suffix.
 */
package org.dcm4che2.data;

public class PersonName {
    public static final int FAMILY = 0, GIVEN = 1, MIDDLE = 2, PREFIX = 3, SUFFIX = 4;
    private final String[] components = new String[5];

    public PersonName() {
    }

    public PersonName(String s) {
        if (s == null)
            return;
        int eq = s.indexOf('=');
        String[] c = (eq < 0 ? s : s.substring(0, eq)).split("\\^", -1);
        for (int i = 0; i < c.length && i < 5; i++)
            components[i] = c[i].trim().isEmpty() ? null : c[i].trim();
    }

    public String get(int i) {
        return components[i];
    }

    public void set(int i, String s) {
        components[i] = s;
    }

    @Override
    public String toString() {
        int n = 5;
        while (n > 0 && (components[n - 1] == null || components[n - 1].isEmpty()))
            n--;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0)
                sb.append('^');
            if (components[i] != null)
                sb.append(components[i]);
        }
        return sb.toString();
    }
}
