/*
 * Reads a DICOM stream like its parent DicomInputStream, but drops every plain-valued element
 * whose tag is not in a set given by the caller. Each constructor passes its source to the
 * matching parent constructor and stores that set. The parent's parser then calls readValue once
 * for each element header, with tag, vr, vallen and tagpos already filled in. Sequences, fragments
 * and delimiters are handled as in the parent, so the filter also applies inside nested items.
 */
package com.elvovia.medical.imaging.dicom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;

public class FilteredDicomInputStream extends DicomInputStream {

	/**
	 * Tags to keep, where null keeps every tag. The set is held by reference, so changing it later
	 * affects any parsing still to come.
	 */
	HashSet<Integer> allowedTags;
	
	public FilteredDicomInputStream(File file, HashSet<Integer> allowedTags) throws IOException {
		super(file);
		this.allowedTags = allowedTags;
	}
	
	public FilteredDicomInputStream(InputStream in, String tsuid, HashSet<Integer> allowedTags)
			throws IOException {
		super(in, tsuid);
		this.allowedTags = allowedTags;
	}
	
	public FilteredDicomInputStream(InputStream in, TransferSyntax ts, HashSet<Integer> allowedTags) throws IOException {
		super(in, ts);
		this.allowedTags = allowedTags;
	}
	
	public FilteredDicomInputStream(InputStream in, HashSet<Integer> allowedTags)
			throws IOException {
		super(in);
		this.allowedTags = allowedTags;
	}
	
	@Override
	public boolean readValue(DicomInputStream dis) throws IOException {
        if (dis != this)
            throw new IllegalArgumentException("dis != this");
        
        switch (tag) {
        case Tag.Item:
            readItemValue();
            break;
        case Tag.ItemDelimitationItem:
            // A delimiter item should carry zero length, so any length it states is skipped to
            // keep the stream aligned with the next header.
            if (vallen > 0) {
            	log.warn("Item Delimitation Item (FFFE,E00D) with non-zero Item Length:" 
                                    + vallen + " at pos: " + tagpos + " - try to skip length");
               skip(vallen);
            }
            break;
        case Tag.SequenceDelimitationItem:
            if (vallen > 0) {
            	log.warn("Sequence Delimitation Item (FFFE,E0DD) with non-zero Item Length:" 
                                    + vallen + " at pos: " + tagpos + " - try to skip length");
                skip(vallen);
            }
            break;
        default:
            // For undefined length (-1) or SQ, the element is pushed on sqStack while parse reads
            // its items up to the sequence delimiter. It is popped in finally even when parsing
            // throws, so the nesting stays balanced.
            if (vallen == -1 || vr == VR.SQ) {
                DicomElement el = (vr == VR.SQ)
                        ? attrs.putSequence(tag)
                        : attrs.putFragments(tag, vr,
                                ts.bigEndian());
                if (sqStack == null) {
                    sqStack = new ArrayList<DicomElement>();
                }
                sqStack.add(el);
                try {
                    parse(vallen, Tag.SequenceDelimitationItem);
                } finally {
                    sqStack.remove(sqStack.size() - 1);
                }
            } else {
            	// The value is read even for dropped tags, because its bytes must be consumed to
            	// reach the next element.
            	byte[] b = readBytes(vallen);
            	DicomElement element = null;
            	// A null filter keeps every tag; the group length is always kept
            	if (allowedTags == null || allowedTags.contains( tag))
            		element = attrs.putBytes(tag, vr, b, ts.bigEndian());
            	else if (tag == Tag.FileMetaInformationGroupLength)
            		element = attrs.putBytes(tag, vr, b, ts.bigEndian());
            	
                // The group length is always stored above, so element is non-null here. fmiEndPos
                // is the position after this value plus the stated length; for example, pos 144
                // with value 190 gives 334.
                if (tag == Tag.FileMetaInformationGroupLength) {
                    fmiEndPos = pos + element.getInt(false);
                }
            }
            break;
        }
        return true;    
	}
}
