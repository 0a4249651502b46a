/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a sequence (SQ) element holding its items
 * as data sets; it is written with undefined length.
 */
package org.dcm4che2.data;

import java.util.ArrayList;

public class SequenceDicomElement extends AbstractDicomElement {
    private static final long serialVersionUID = 1L;
    private final ArrayList<DicomObject> items = new ArrayList<DicomObject>();
    private final DicomObject parent;

    public SequenceDicomElement(int tag, DicomObject parent) {
        super(tag, VR.SQ, false);
        this.parent = parent;
    }

    public int length() {
        return -1;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int vm(SpecificCharacterSet cs) {
        return items.size();
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public boolean hasDicomObjects() {
        return true;
    }

    @Override
    public int countItems() {
        return items.size();
    }

    /** A sequence counts its items as its integer value. */
    @Override
    public int getInt(boolean cache) {
        return items.size();
    }

    @Override
    public DicomObject getDicomObject() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public DicomObject getDicomObject(int index) {
        return items.get(index);
    }

    @Override
    public DicomObject addDicomObject(DicomObject item) {
        return addDicomObject(items.size(), item);
    }

    @Override
    public DicomObject addDicomObject(int index, DicomObject item) {
        items.add(index, adopt(item));
        return item;
    }

    @Override
    public DicomObject setDicomObject(int index, DicomObject item) {
        return items.set(index, adopt(item));
    }

    /**
     * This only sets the parent on a BasicDicomObject and stores any other item type as given; it
     * records no item position. dcm4che2 sets the parent of any added item and also keeps each
     * item's position in the sequence.
     */
    private DicomObject adopt(DicomObject item) {
        if (item instanceof BasicDicomObject)
            ((BasicDicomObject) item).parent = parent;
        return item;
    }

    @Override
    public boolean removeDicomObject(DicomObject item) {
        return items.remove(item);
    }

    @Override
    public DicomObject removeDicomObject(int index) {
        return items.remove(index);
    }
}
