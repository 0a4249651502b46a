/*
 * Turns encapsulated DICOM pixel data, a run of Item-tagged fragments following an offset table,
 * into a byte stream read one frame at a time. readNextFragment uses readItemTag to parse each
 * item header, skips the offset table on its first call, loads the next fragment and trims it
 * after the last JPEG end-of-image marker. read copies bytes from the current fragment and fetches
 * another when it runs out. Once a fragment holding that marker is fully read, read returns -1
 * until nextFrame clears the flag. After a sequence delimiter is seen, read copies nothing more.
 */
package com.elvovia.medical.apps.pacs.server.dicom.common;

import com.elvovia.noah.common.stream.BufferInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.Tag;
import org.dcm4che2.util.ByteUtils;

public class EncapsulatedInputStream extends InputStream {

	private BufferInputStream input;

	private int sourceLength;

	private boolean bigEndian;

	private byte[] buffer;

	private boolean firstTime;

	private byte[] fragment;

	private int fragmentSize;

	private int fragmentOffset;

	private int fragmentRemaining;

	private boolean sequenceDelimiterEncountered;

	private boolean endOfFrameEncountered;

	private boolean currentFragmentContainsEndOfFrame;

	public EncapsulatedInputStream(byte[] encapsulatedSource, boolean bigEndian) {
		input = new BufferInputStream();
		input.setBuffer(encapsulatedSource);
		this.sourceLength = encapsulatedSource.length;
		this.bigEndian = bigEndian;
		this.buffer = new byte[8];
		this.fragment = null;
		this.firstTime = true;
		this.sequenceDelimiterEncountered = false;
		this.endOfFrameEncountered = false;
	}

	/**
	 * Each item header is 8 bytes: a 4-byte tag, then a 4-byte length, both decoded in the
	 * configured byte order. A delimiter sets the flag and reports length 0. Any tag other than
	 * Item throws.
	 */
	private long readItemTag() throws IOException {
		input.read(buffer, 0, 4);
		final int tag = bigEndian ? ByteUtils.bytesBE2tag(buffer, 0) : ByteUtils.bytesLE2tag(buffer, 0);
		input.read(buffer, 0, 4);
		long vl = bigEndian ? (long) ByteUtils.bytesBE2int(buffer, 0) : (long) ByteUtils.bytesLE2int(buffer, 0);
		if (tag == Tag.SequenceDelimitationItem) {
			vl = 0;
			sequenceDelimiterEncountered = true;
		} else if (tag != Tag.Item) {
			throw new IOException("Unexpected DICOM tag " + tag + " (vl=" + vl
					+ ") in encapsulated data whilst expecting Item or"
					+ " SequenceDelimitationItem");
		}
		return vl;
	}

	/**
	 * A partly consumed fragment is dropped so the next frame starts on a fresh fragment. A
	 * fragment with offset 0 has not been read yet, so it is kept.
	 */
	public void nextFrame() {
		if (fragment != null && fragmentOffset != 0) {
			fragment = null;
		}
		endOfFrameEncountered = false;
	}

	public final int read() throws IOException {
		return (read(buffer, 0, 1) == -1 ? -1 : (int) buffer[0] & 0xff);
	}

	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public byte[] readNextFragment() throws IOException {
		if (firstTime) {
			long vl = readItemTag();
			if (sequenceDelimiterEncountered)
				throw new IOException(
						"Expected signOffset table item tag; got sequence delimiter");
			input.skip(vl);
			firstTime = false;
		}
		long vl = readItemTag();
		// Bounding the length by the whole source size stops an oversized allocation when a header
		// is corrupt.
		if (vl < 0 || vl > sourceLength)
			throw new IOException("Invalid fragment length " + vl
					+ " in encapsulated data");
		// A zero-length item, including the delimiter, leaves the current fragment unchanged.
		if (vl != 0) {
			currentFragmentContainsEndOfFrame = false;
			fragmentSize = fragmentRemaining = (int) vl;
			fragment = new byte[fragmentSize];
			input.read(fragment, 0, fragmentSize);
			fragmentOffset = 0;
			// scan backwards for the JPEG end-of-image marker (0xFF 0xD9)
			int i = fragmentRemaining - 1;
			// The scan checks byte pairs from size-2 down to index 1. For a 10-byte fragment with
			// the marker at 7 and 8, fragmentRemaining becomes 9, so byte 9 is never returned.
			while (--i > 0)
				if ((fragment[i] & 0xff) == 0xff
						&& (fragment[i + 1] & 0xff) == 0xd9) {
					currentFragmentContainsEndOfFrame = true;
					break;
				}
			if (i > 0)
				fragmentRemaining = i + 2;
		}
		return fragment;
	}

	public final int read(byte[] dst, int offset, int remaining)
			throws IOException {
		if (endOfFrameEncountered)
			return -1;
		int i = 0;
		int length = 0;
		while (remaining > 0 && !sequenceDelimiterEncountered
				&& !endOfFrameEncountered) {
			if (fragment == null) {
				readNextFragment();
			}
			// Copies the smaller of the space requested and the bytes left in the fragment.
			length = remaining < fragmentRemaining ? remaining
					: fragmentRemaining;
			if (length > 0) {
				System.arraycopy(fragment, fragmentOffset, dst, offset, length);
				offset += length;
				fragmentOffset += length;
				fragmentRemaining -= length;
				remaining -= length;
				i += length;
			}
			// Clearing the fragment makes the next loop pass load another one. A fragment that
			// held the end marker ends the frame instead.
			if (fragmentRemaining <= 0) {
				fragment = null;
				if (currentFragmentContainsEndOfFrame) {
					endOfFrameEncountered = true;
				}
			}
		}
		// Returns -1 rather than 0 when nothing was copied, which signals end of frame or end of
		// data.
		return i == 0 ? -1 : i;
	}
}
