/*
 * Holds one decoded image with its identifier, type, pixel count, byte size and compression
 * factor, plus an atomic reference count. Its transient next and previous fields let
 * ImageBufferQueue chain instances directly without separate node objects. Because those links are
 * transient, serialization does not keep queue membership.
 */
package com.elvovia.medical.imaging.model.source;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageBuffer implements Serializable {

	private static final long serialVersionUID = 4676945589288554236L;

	String instanceUID;

	int imageType;

	Object decodedBuffer;

	int pixelCount;

	int size;

	float compressionFactor;

	AtomicInteger references;

	transient ImageBuffer next, previous;

	/**
	 * Leaves the reference counter null; ImageBufferQueue uses an instance made this way as its
	 * header.
	 */
	public ImageBuffer() {
	}

	public ImageBuffer(String instanceUID, int imageType, Object decodedBuffer,
			int pixelCount, int size, float compressionFactor) {
		this.instanceUID = instanceUID;
		this.imageType = imageType;
		this.decodedBuffer = decodedBuffer;
		this.pixelCount = pixelCount;
		this.size = size;
		this.compressionFactor = compressionFactor;
		// The count starts at zero, and incrementReferences and decrementReferences return the new
		// value.
		this.references = new AtomicInteger(0);
	}

	public String getInstanceUID() {
		return instanceUID;
	}

	public Object getDecodedBuffer() {
		return decodedBuffer;
	}

	public int getReferences() {
		return references.get();
	}

	public int incrementReferences() {
		return references.incrementAndGet();
	}

	public int decrementReferences() {
		return references.decrementAndGet();
	}

	public void dispose() {
		this.instanceUID = null;
		this.decodedBuffer = null;
		this.next = null;
		this.previous = null;
		// After this, getReferences, incrementReferences and decrementReferences throw
		// NullPointerException because the counter is null.
		this.references = null;
	}
}
