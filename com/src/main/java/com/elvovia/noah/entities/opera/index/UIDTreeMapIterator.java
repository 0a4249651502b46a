package com.elvovia.noah.entities.opera.index;

import com.elvovia.noah.entities.opera.find.UIDVector;

import java.util.Iterator;
import java.util.Map;

/**
 * Returns the UIDs of a UIDTreeMap one by one: first those of the initial
 * vector (the null-key entries), then those of each UIDVector returned by
 * the embedded entries iterator.
 *
 */
final class UIDTreeMapIterator implements Iterator {

	Iterator<Map.Entry<Object, UIDVector>> entriesIterator;
	UIDVector currentEntry;
	int entryIndex;

	public UIDTreeMapIterator(Iterator<Map.Entry<Object, UIDVector>> i,
			UIDVector nulls) {
		entriesIterator = i;
		currentEntry = nulls; // start with the null-key entries, if any
		entryIndex = -1;
	}

	/**
	 * Does nothing, and the map is left unchanged.
	 */
	public void remove() {

	}

	/**
	 * More UIDs remain while tree entries are left or the current vector has unread items.
	 */
	public boolean hasNext() {
		if (entriesIterator.hasNext())
			return true;
		else
			return currentEntry != null && entryIndex < currentEntry.size() - 1;
	}

	/**
	 * Returns null when exhausted instead of throwing. Each new vector starts at index 0, which
	 * relies on the map holding no empty vectors.
	 */
	public Object next() {
		if (!hasNext())
			return null;
		else if (currentEntry == null
				|| (currentEntry != null && entryIndex == currentEntry.size() - 1)) {
			currentEntry = entriesIterator.next().getValue();
			entryIndex = 0;
		} else
			entryIndex++;
		return new Long(currentEntry.get(entryIndex));
	}
}
