/*
 * Walks every object of a cluster, container by container and store by store, with one store
 * switched into memory at a time. Each move to another store switches the current one back to disk
 * and keeps the returned buffer in storeBuffer, which is passed to the next store's
 * switchToMemory. advance skips stores and containers that have no UIDs left. next returns null at
 * the end or when a read fails.
 */
package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.tools.CloseableIterator;

import java.io.IOException;
import java.util.Iterator;

public class ObjectStoreClusterIterator implements CloseableIterator<Object>
{
	ObjectStoreCluster cluster;
	int containerIndex;
	ObjectStoreContainer container;
	int storeIndex;
	ObjectStore store;
	byte[] storeBuffer;
	Iterator<Long> storeUIDs;

	@SuppressWarnings({ "synthetic-access" })
	public ObjectStoreClusterIterator(ObjectStoreCluster cluster)
	{
		this.cluster = cluster;
		containerIndex = 0;
		container = cluster.containers.isEmpty() ? null : cluster.containers
				.get(containerIndex);
		// Starting at -1 makes the pre-increment in nextStore land on store 0.
		storeIndex = -1;
		// It is actually now 0, so:
		nextStore();
	}

	@Override
	public void remove()
	{
		// do nothing
	}

	@SuppressWarnings({ "synthetic-access" })
	protected void nextContainer()
	{
		if (++containerIndex < cluster.containers.size())
			container = cluster.containers.get(containerIndex);
		else
			container = null;

		storeIndex = -1;
		nextStore();
	}

	protected void nextStore()
	{
		// put prev in compressed state
		if (store != null)
			storeBuffer = store.switchToDisk();

		if (container == null)
		{
			store = null;
			storeUIDs = null;
			return;
		}

		++storeIndex;
		ObjectStore[] stores = container.stores;
		int size = stores.length;
		store = null;
		// The scan stops at the first null slot, so stores after a gap in the array are not
		// visited.
		while (storeIndex < size && stores[storeIndex] != null)
		{
			store = stores[storeIndex];
			if (store != null)
				break;
			storeIndex++;
		}
		storeUIDs = (store == null) ? null : store.getObjectUIDs();
		if (store != null)
		{
			try
			{
				// A failed load is reported to the caller.
				store.switchToMemory(storeBuffer);
			}
			catch (IOException ioe)
			{
				// Wrapped as an unchecked exception because the iterator methods that reach this
				// cannot throw IOException.
				throw new IllegalStateException(ioe);
			}
		}
	}

	private void advance()
	{
		// Ends once container is null, which nextContainer sets after the last container.
		while (container != null && (storeUIDs == null || !storeUIDs.hasNext()))
		{
			nextStore();
			if (store == null)
				nextContainer();
		}
	}

	@Override
	@SuppressWarnings({ "unused", "synthetic-access" })
	public Object next()
	{
		advance();
		if (storeUIDs == null)
			return null;

		Object obj = null;
		if (storeUIDs.hasNext())
			try
			{
				obj = store.getObject((storeUIDs.next()).longValue());
			}
			catch (Throwable ioe)
			{
				// ignore
			}
		return obj;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public boolean hasNext()
	{
		advance();
		// True only while a container and a loaded store remain after advance.
		return container != null && store != null
				&& containerIndex < cluster.containers.size();
	}

	/**
	 * Switches the current store back to disk, then drops every reference so the iterator holds
	 * nothing of the cluster.
	 */
	@Override
	public void close()
	{
		// put prev store in compressed state
		if (store != null)
			storeBuffer = store.switchToDisk();

		cluster = null;
		container = null;
		store = null;
		storeBuffer = null;
		storeUIDs = null;
	}
}
