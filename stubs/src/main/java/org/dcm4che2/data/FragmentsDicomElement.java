/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: encapsulated pixel data (PS3.5 A.4), an
 * undefined-length element whose items are byte fragments; fragment 0 is the basic offset table.
 */
package org.dcm4che2.data;

import java.util.ArrayList;

class FragmentsDicomElement extends AbstractDicomElement {
    private static final long serialVersionUID = 1L;
    private final ArrayList<byte[]> fragments = new ArrayList<byte[]>();

    FragmentsDicomElement(int tag, VR vr, boolean bigEndian) {
        super(tag, vr, bigEndian);
    }

    public int length() {
        return -1;
    }

    public boolean isEmpty() {
        return fragments.isEmpty();
    }

    public int vm(SpecificCharacterSet cs) {
        return fragments.size();
    }

    @Override
    public boolean hasFragments() {
        return true;
    }

    @Override
    public int countItems() {
        return fragments.size();
    }

    @Override
    public byte[] getFragment(int index) {
        return fragments.get(index);
    }

    @Override
    public byte[] addFragment(byte[] b) {
        return addFragment(fragments.size(), b);
    }

    @Override
    public byte[] addFragment(int index, byte[] b) {
        fragments.add(index, b);
        return b;
    }

    @Override
    public byte[] setFragment(int index, byte[] b) {
        return fragments.set(index, b);
    }

    @Override
    public boolean removeFragment(byte[] b) {
        return fragments.remove(b);
    }

    @Override
    public byte[] removeFragment(int index) {
        return fragments.remove(index);
    }
}
