/*
 * Keeps ImageBuffer instances in a circular doubly linked list through their own next and previous
 * fields, around a sentinel header that size never counts. Every add reduces to addBefore and
 * every removal to remove(e). Because the links live in the elements, a buffer can be in only one
 * such list at a time. The get, element, remove and pop variants throw NoSuchElementException when
 * empty, while the peek and poll variants return null.
 */
package com.elvovia.medical.imaging.model.source;

import java.util.NoSuchElementException;

public class ImageBufferQueue {

	private transient ImageBuffer header = new ImageBuffer();

	private transient int size = 0;

	public ImageBufferQueue() {
		// The empty sentinel points to itself, so addBefore(e, header) appends and header.next is
		// the first element.
		header.next = header.previous = header;
	}

	public ImageBuffer getFirst() {
		if (size == 0)
			throw new NoSuchElementException();
		return header.next;
	}

	public ImageBuffer getLast() {
		if (size == 0)
			throw new NoSuchElementException();
		return header.previous;
	}

	public ImageBuffer removeFirst() {
		return remove(header.next);
	}

	public ImageBuffer removeLast() {
		return remove(header.previous);
	}

	public void addFirst(ImageBuffer e) {
		addBefore(e, header.next);
	}

	public void addLast(ImageBuffer e) {
		addBefore(e, header);
	}

	public int size() {
		return size;
	}

	public boolean add(ImageBuffer e) {
		addBefore(e, header);
		return true;
	}

	public void clear() {
		ImageBuffer next;
		// Nulls each element's links, so remove(e) later treats that buffer as detached.
		for (ImageBuffer e = header.next; e != header; e = next) {
			next = e.next;
			e.previous = null;
			e.next = null;
			e = null;
		}
		header.next = header.previous = header;
		size = 0;
	}

	public ImageBuffer peek() {
		if (size == 0)
			return null;
		return getFirst();
	}

	public ImageBuffer element() {
		return getFirst();
	}

	public ImageBuffer poll() {
		if (size == 0)
			return null;
		return removeFirst();
	}

	public ImageBuffer remove() {
		return removeFirst();
	}

	// Deque operations
	public boolean offer(ImageBuffer e) {
		return add(e);
	}

	public boolean offerFirst(ImageBuffer e) {
		addFirst(e);
		return true;
	}

	public boolean offerLast(ImageBuffer e) {
		addLast(e);
		return true;
	}

	public ImageBuffer peekFirst() {
		if (size == 0)
			return null;
		return getFirst();
	}

	public ImageBuffer peekLast() {
		if (size == 0)
			return null;
		return getLast();
	}

	public ImageBuffer pollFirst() {
		if (size == 0)
			return null;
		return removeFirst();
	}

	public ImageBuffer pollLast() {
		if (size == 0)
			return null;
		return removeLast();
	}

	public void push(ImageBuffer e) {
		addFirst(e);
	}

	public ImageBuffer pop() {
		return removeFirst();
	}

	/**
	 * Splices e between entry and entry's old predecessor, overwriting e's own links.
	 */
	private ImageBuffer addBefore(ImageBuffer e, ImageBuffer entry) {
		ImageBuffer newEntry = e;
		newEntry.next = entry;
		newEntry.previous = entry.previous;
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
		size++;
		return newEntry;
	}

	public ImageBuffer remove(ImageBuffer e) {
		if (e == header)
			throw new NoSuchElementException();

		// Both links null means the buffer is detached: it is returned unchanged and size stays
		// the same.
		if (e.previous == null && e.next == null)
			return e;

		if (e.previous != null)
			e.previous.next = e.next;
		if (e.next != null)
			e.next.previous = e.previous;

		e.previous = null;
		e.next = null;
		size--;
		return e;
	}
}
