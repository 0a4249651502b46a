/*
 * Keeps objects in memory, keyed by UID, and changes them only through transactions. put and
 * remove append operations to a log kept per transaction id. commit replays that log in order
 * against the object map and then discards it, while rollback only discards it. Reads see only
 * committed objects. Iteration and getUIDs follow the map's insertion order.
 */
package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.entities.opera.find.UIDVector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MemoryObjectStore implements Serializable {
	private static final long serialVersionUID = 865619256834000501L;
	LinkedHashMap<Long, Object> objects;
	/**
	 * Because the map is transient, logs are not serialized, and getLog recreates the map lazily
	 * after deserialization.
	 */
	transient HashMap<Long, ArrayList<Operation>> logs;

	public MemoryObjectStore() {
		objects = new LinkedHashMap<>();
	}

	public int size() {
		return objects.size();
	}

	public CloseableIterator<Object> getObjects() {
		return new ObjectIterator((objects.values()).iterator());
	}

	public UIDVector getUIDs() {
		int size = objects.size();
		UIDVector uids = new UIDVector(size, 32);
		for (Long uid : objects.keySet()) {
			uids.add((uid).longValue());
		}
		return uids;
	}

	public Object get(long uid) {
		return objects.get(Long.valueOf(uid));
	}

	/**
	 * Creates the log map and the list for this tid on first use, so the first put or remove of a
	 * new tid starts an empty list.
	 */
	protected ArrayList<Operation> getLog(long tid) {
		if (logs == null) {
			logs = new HashMap<>();
		}
		Long tidObj = Long.valueOf(tid);
		ArrayList<Operation> log = logs.get(tidObj);
		if (log == null) {
			log = new ArrayList<>();
			logs.put(tidObj, log);
		}
		return log;
	}

	protected void clearLog(long tid) {
		Long tidObj = Long.valueOf(tid);
		if (logs != null) {
			logs.remove(tidObj);
		}
	}

	public void put(long tid, long uid, Object object) {
		getLog(tid).add(new PutOperation(uid, object));
	}

	public void remove(long tid, long uid) {
		getLog(tid).add(new RemoveOperation(uid));
	}

	/**
	 * Clears the committed objects and also the pending logs of every transaction.
	 */
	public void removeAll() {
		objects.clear();
		if (logs != null) {
			logs.clear();
		}
	}

	/**
	 * Operations run in the order they were recorded, so a put followed by a remove of the same
	 * UID leaves that UID absent. Committing a tid with no log creates an empty list and then
	 * removes it.
	 */
	public void commit(long tid) {
		ArrayList<Operation> log = getLog(tid);
		int size = log.size();
		for (int i = 0; i < size; i++) {
			(log.get(i)).execute();
		}
		clearLog(tid);
	}

	public void rollback(long tid) {
		clearLog(tid);
	}

	protected abstract class Operation {
		long uid;

		abstract void execute();
	}

	protected class PutOperation extends Operation {
		Object object;

		PutOperation(long uid, Object object) {
			this.uid = uid;
			this.object = object;
		}

		@Override
        void execute() {
			objects.put(Long.valueOf(uid), object);
		}
	}

	protected class RemoveOperation extends Operation {
		RemoveOperation(long uid) {
			this.uid = uid;
		}

		@Override
        void execute() {
			objects.remove(Long.valueOf(uid));
		}
	}

	static class ObjectIterator implements CloseableIterator<Object> {
		Iterator iterator;

		public ObjectIterator(Iterator iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Object next() {
			return iterator.next();
		}

		@Override
		public void remove() {
		}

		@Override
		public void close() {
			iterator = null;
		}
	}
}
