/*
 * Spreads persistent objects across an ordered list of ObjectStoreContainer instances, each built
 * from a DataContainerSpec and given its list position as id. All containers share one objectLinks
 * map from object UID to a link whose bits above the low 16 hold the container id. getObject,
 * putObject and removeObject decode that id to route each call, and writes a container refuses
 * fall through to a round-robin search that starts at the container that last accepted a new
 * object. Transaction calls and size queries fan out to every container, and an optional soft
 * cache keeps recently read or written objects. close nulls the container list, so it must be the
 * last call.
 */
package com.elvovia.noah.entities.store;

import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.common.tools.CloseableIterator;
import com.elvovia.noah.common.tools.SoftHashMap;
import com.elvovia.noah.entities.opera.find.UIDVector;
import com.elvovia.noah.entities.opera.store.PersistentEntityStore;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFileChooser;

public final class ObjectStoreCluster
{
	/**
	 * Message of the IOException putObject throws when every container refuses a new object.
	 */
	public static final String CONTAINERS_ARE_FULL = "noah.oscluster.containersAreFull";

	String fileNamePrefix;
	int sizePerStore;
	int pageSize;

	ArrayList<ObjectStoreContainer> containers;
	HashMap<File, ObjectStoreContainer> containersIndex;
	/**
	 * Handed to each container at creation; the cluster itself only reads and dumps it, never
	 * writes it.
	 */
	HashMap<Long, Long> objectLinks;

	SoftHashMap<Long, Object> objectCache;

	/**
	 * Start index for the placement search in putObject, moved to whichever container last
	 * accepted a new object.
	 */
	int recentContainerId;

	boolean maxReliability;
	boolean useMemoryMapping;
	boolean useObjectCache;

	/**
	 * Static, so shared by every cluster: maps a missing folder's absolute path to the folder
	 * picked for it in validateContainer, so the same path prompts only once.
	 */
	static HashMap<String, File> changedContainers = new HashMap<>();

	public ObjectStoreCluster(String fileNamePrefix, int sizePerStore, int maxPageSize,
			boolean useMemoryMapping, boolean useObjectCache)
	{
		this.fileNamePrefix = fileNamePrefix;
		this.sizePerStore = sizePerStore;
		// Caps the page size at 128 << 10 = 131072 bytes; a maxPageSize of 262144 becomes 131072,
		// while 65536 is kept.
		pageSize = Math.min(maxPageSize, 128 << 10);

		containers = new ArrayList<>();
		containersIndex = new HashMap<>();
		objectLinks = new HashMap<>(); // <Long,Long>
		objectCache = new SoftHashMap<>(); // <Long,Object>

		recentContainerId = 0;
		maxReliability = false;
		this.useMemoryMapping = useMemoryMapping;
		this.useObjectCache = useObjectCache;
	}

	/**
	 * A folder already registered is either an IOException or a silent no-op, depending on
	 * failIfExists; a spec whose max size is below sizePerStore is refused.
	 */
	public void addContainer(DataContainerSpec spec, boolean failIfExists)
			throws IOException
	{
		if (containersIndex.containsKey(spec.getFolderSpec()))
		{
			if (failIfExists)
				throw new IOException("Path already defined as container");
			return;
		}

		if (spec.getMaxSize() < sizePerStore)
			throw new IOException("Insufficient container max. size");

		// The id equals the list index, which lets getObject fetch a container with containers.get
		// on the id decoded from a link.
		int containerId = containers.size();
		ObjectStoreContainer container = new ObjectStoreContainer(objectLinks,
				containerId, spec.getFolderSpec(), fileNamePrefix, spec.getMaxSize(),
				sizePerStore, pageSize, spec.getLogSize(), useMemoryMapping);
		// New containers take the current reliability flag, so ones added after setMaxReliability
		// still match it.
		container.setMaxReliability(maxReliability);

		containers.add(container);
		containersIndex.put(spec.getFolderSpec(), container);
	}

	public void addContainers(DataContainerSpec[] specs, boolean failIfExists)
			throws IOException
	{
		for (DataContainerSpec spec : specs)
		{
			// Validation runs first, so a replacement folder picked in the dialog is the key the
			// duplicate check and the index use.
			validateContainer(spec, changedContainers);
			addContainer(spec, failIfExists);
		}
	}

	/**
	 * Writes the cluster page size and an optimum page size of 0 into the collection spec, then
	 * copies each matching container's used and allocated sizes and file lists into its spec, all
	 * through reflection with setAccessible; any reflection failure is swallowed.
	 */
	public void updateContainerUse(NoahCollectionSpec spec)
	{
		try
		{
			Method m = NoahCollectionSpec.class.getDeclaredMethod("setPageSize",
					new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(spec, new Integer(pageSize));
			m = NoahCollectionSpec.class.getDeclaredMethod("setOptimumPageSize", new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(spec, new Integer(0));
		}
		catch (Exception e)
		{
			// ignore
		}

		DataContainerSpec[] containerSpecs = spec.getContainerSpecs();
		// One try covers all four lookups, so if one fails, that setter and the ones after it stay
		// null and are skipped below.
		Method m2 = null, m3 = null, m4 = null, m5 = null;

		try
		{
			m2 = DataContainerSpec.class.getDeclaredMethod("setUsedSize", new Class[] { long.class });
			m2.setAccessible(true);
			m3 = DataContainerSpec.class.getDeclaredMethod("setAllocatedSize", new Class[] { long.class });
			m3.setAccessible(true);
			m4 = DataContainerSpec.class.getDeclaredMethod("setFileSpecs", new Class[] { File[].class });
			m4.setAccessible(true);
			m5 = DataContainerSpec.class.getDeclaredMethod("setLogFileSpecs", new Class[] { File[].class });
			m5.setAccessible(true);
		}
		catch (Exception e)
		{
			// ignore
		}

		int size = containerSpecs.length;
		for (int i = 0; i < size; i++)
		{
			ObjectStoreContainer container = containersIndex.get(containerSpecs[i]
					.getFolderSpec());
			// Specs for folders this cluster does not hold are left unchanged.
			if (container == null)
				continue;

			try
			{
				if (m2 != null)
					m2.invoke(containerSpecs[i], new Object[] { new Long(container.getUsedSize()) });
				if (m3 != null)
					m3.invoke(containerSpecs[i], new Object[] { new Long(container.getAllocatedSize()) });
				if (m4 != null)
					m4.invoke(containerSpecs[i], new Object[] { container.getFileSpecs() });
				if (m5 != null)
					m5.invoke(containerSpecs[i], new Object[] { container.getLogFileSpecs() });
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	/**
	 * Keeps an existing directory; otherwise reuses an earlier replacement from changedFiles, else
	 * asks the user in a blocking folder chooser. On cancel the spec keeps its missing folder and
	 * is still added.
	 */
	protected void validateContainer(DataContainerSpec spec, HashMap<String, File> changedFiles)
	{
		File f = spec.getFolderSpec();
		if (f.exists() && f.isDirectory())
			return;

		f = changedFiles.get(f.getAbsolutePath());
		if (f == null)
		{
			JFileChooser jfc = new JFileChooser();
			jfc.setDialogTitle("Change container:");
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jfc.setMultiSelectionEnabled(false);

			if (JFileChooser.APPROVE_OPTION == jfc.showDialog(null, "Select"))
			{
				f = jfc.getSelectedFile();
				// Stored under the original path, so later specs naming that path reuse the choice
				// without a dialog.
				if (f != null)
					changedFiles.put(spec.getFolderSpec().getAbsolutePath(), f);
			}
		}

		if (f != null)
			spec.setFolderSpec(f);
	}

	public int getContainerCount()
	{
		return containers.size();
	}

	/**
	 * Rebuilds specs from each container's folder, maximum size and log size only; used and
	 * allocated sizes are not carried over.
	 */
	public ArrayList<DataContainerSpec> getContainerSpecs()
	{
		ArrayList<DataContainerSpec> specs = new ArrayList<>();

		int size = containers.size();
		for (int i = 0; i < size; i++)
		{
			ObjectStoreContainer container = containers.get(i);
			specs.add(new DataContainerSpec(container.folderSpec, container.maximumSize, container.logSize));
		}

		return specs;
	}

	public long getMaximumSize()
	{
		long size = 0;

		int count = containers.size();
		for (int i = 0; i < count; i++)
			size += containers.get(i).getMaximumSize();

		return size;
	}

	public long getUsedSize()
	{
		long size = 0;

		int count = containers.size();
		for (int i = 0; i < count; i++)
			size += containers.get(i).getUsedSize();

		return size;
	}

	public long getAllocatedSize()
	{
		long size = 0;

		int count = containers.size();
		for (int i = 0; i < count; i++)
			size += containers.get(i).getAllocatedSize();

		return size;
	}

	/**
	 * Smallest optimum page size over all containers; with no containers it stays
	 * Integer.MAX_VALUE.
	 */
	protected int getOptimumPageSize()
	{
		int pageSize = Integer.MAX_VALUE;

		int count = containers.size();
		for (int i = 0; i < count; i++)
			pageSize = Math.min(pageSize, containers.get(i).getOptimumPageSize());

		return pageSize;
	}

	public int getObjectCount()
	{
		int objectCount = 0;

		int size = containers.size();
		for (int i = 0; i < size; i++)
			objectCount += containers.get(i).getObjectCount();

		return objectCount;
	}

	public CloseableIterator<Object> getObjects()
	{
		return new ObjectStoreClusterIterator(this);
	}

	public UIDVector getObjectUIDs()
	{
		// Capacity is sized from the current object count before any container appends its UIDs.
		UIDVector uids = new UIDVector(getObjectCount(), 32);

		int size = containers.size();
		for (int i = 0; i < size; i++)
			containers.get(i).appendObjectUIDs(uids);

		return uids;
	}

	public long getMaxObjectUID()
	{
		long max = 0;

		// Each container gets the running maximum and returns the new one, so the result is the
		// largest UID overall, or 0 with no containers.
		for (int i = 0, size = containers.size(); i < size; i++)
			max = containers.get(i).getMaxObjectUID(max);

		return max;
	}

	public void setMaxReliability(boolean c)
	{
		maxReliability = c;

		int size = containers.size();
		for (int i = 0; i < size; i++)
			containers.get(i).setMaxReliability(c);
	}

	public boolean getMaxReliability()
	{
		return maxReliability;
	}

	/**
	 * A UID counts as valid only if it has a link entry; the object cache is not consulted.
	 */
	public boolean isValidUID(long uid)
	{
		Long l1 = new Long(uid);

		return objectLinks.get(l1) != null;
	}

	public Object getObject(long uid) throws IOException
	{
		Long l1 = new Long(uid);

		// The cache is checked before the links, so a hit never touches a container.
		Object obj = objectCache.get(l1);
		if (obj != null)
			return obj;

		Long link = objectLinks.get(l1);
		if (link == null)
			return null;

		long l = link.longValue();
		// the upper bits of a link hold the container id
		int cid = (int)(l >> 16);
		// The id is the link shifted right by 16; a link of 0x20005 gives id 2, which needs at
		// least three containers.
		if (cid >= containers.size())
			throw new IOException("Invalid ObjectStore Container id");
		ObjectStoreContainer container = containers.get(cid);
		if (container == null)
			throw new IOException("Invalid ObjectStore Container id");

		obj = container.getObject(l, uid);
		// Only cached when enabled; the SoftHashMap may drop the entry under memory pressure.
		if (useObjectCache)
			objectCache.put(l1, obj);
		return obj;
	}

	/**
	 * A known UID is first rewritten in place in its own container; if that container refuses, the
	 * object is removed there and placed by the search below, as is any new UID.
	 */
	public void putObject(long tid, long uid, Object obj) throws IOException
	{
		Long l1 = new Long(uid);

		boolean okay = false;
		Long link = objectLinks.get(l1);
		if (link != null)
		{
			long l = link.longValue();

			int cid = (int)(l >> 16);
			if (cid >= containers.size())
				throw new IOException("Invalid ObjectStore Container id");
			ObjectStoreContainer container = containers.get(cid);
			if (container == null)
				throw new IOException("Invalid ObjectStore Container id");

			okay = container.putObject(tid, l, uid, obj);
			// Drops the old copy before the object is placed elsewhere, so the UID does not stay
			// in its old container.
			if (!okay)
				container.removeObject(tid, l, uid);
		}

		if (!okay)
		{
			int size = containers.size();
			// Tries containers round-robin from recentContainerId with a link of -1; with 3
			// containers and recentContainerId 1, it tries 1, 2, 0, and reaching 1 again throws
			// CONTAINERS_ARE_FULL.
			int cid = recentContainerId;
			while (true)
			{
				okay = containers.get(cid).putObject(tid, -1, uid, obj);
				if (okay)
					break;
				if (++cid == size)
					cid = 0;
				if (cid == recentContainerId)
					throw new IOException(ObjectStoreCluster.CONTAINERS_ARE_FULL);
			}

			// The next new object starts with this container, so one container keeps filling until
			// it refuses.
			recentContainerId = cid;
		}

		if (useObjectCache)
			objectCache.put(l1, obj);
	}

	/**
	 * An unknown UID only has its cache entry removed; no error is raised.
	 */
	public void removeObject(long tid, long uid) throws IOException
	{
		Long l1 = new Long(uid);

		Long link = objectLinks.get(l1);
		if (link != null)
		{
			long l = link.longValue();
			int cid = (int)(l >> 16);
			if (cid >= containers.size())
				throw new IOException("Invalid ObjectStore Container id");
			ObjectStoreContainer container = containers.get(cid);
			if (container == null)
				throw new IOException("Invalid ObjectStore Container id");

			container.removeObject(tid, l, uid);
		}

		objectCache.remove(l1);
	}

	/**
	 * Containers commit in list order; an IOException from one stops the loop, so later containers
	 * are not committed.
	 */
	public void commit(long tid) throws IOException
	{
		int size = containers.size();
		for (int i = 0; i < size; i++)
			containers.get(i).commit(tid);
	}

	public void rollback(long tid) throws IOException
	{
		int size = containers.size();
		for (int i = 0; i < size; i++)
			containers.get(i).rollback(tid);
	}

	public void checkpoint() throws IOException
	{
		int size = containers.size();
		for (int i = 0; i < size; i++)
			containers.get(i).checkpoint();
	}

	/**
	 * Each container is closed and the references dropped; objectLinks is kept. The null checks
	 * let a repeated close skip work already done.
	 */
	public void close() throws IOException
	{
		if (containers != null)
		{
			for (int i = 0, size = containers.size(); i < size; i++)
				containers.get(i).close();
			containers = null;
		}
		fileNamePrefix = null;

		if (containersIndex != null)
		{
			containersIndex.clear();
			containersIndex = null;
		}

		if (objectCache != null)
		{
			objectCache.clear();
			objectCache = null;
		}
	}

	@SuppressWarnings("boxing")
	public void dump(OpenStringBuffer buf)
	{
		buf.append("Cluster ").append(fileNamePrefix).append(" {")
				.append("sizePerStore:").append(sizePerStore).append(",")
				.append("pageSize:").append(pageSize).append("}")
				.appendNewLine();

		buf.append("Object Links: ");
		// Lists every UID with its link, comma separated, on one line before the per-container
		// dumps.
		for (Iterator<Long> links = objectLinks.keySet().iterator(); links.hasNext();)
		{
			Long link = links.next();
			buf.append(link).append("->").append(objectLinks.get(link));
			if (links.hasNext())
				buf.append(", ");
		}
		buf.appendNewLine();

		int size = containers.size();
		for (int i = 0; i < size; i++)
		{
			buf.append("[").append(i).append("] ");
			ObjectStoreContainer container = containers.get(i);
			container.dump(buf);
		}
		buf.append("End Cluster").appendNewLine();
	}

	/**
	 * Stops at the first container whose visitObjects returns false, so the visitor can end the
	 * walk early.
	 */
	public void visitObjects(PersistentEntityStore.ObjectVisitor visitor)
	{
		for (int i = 0, size = containers.size(); i < size; i++)
		{
			if (!containers.get(i).visitObjects(visitor))
				break;
		}
	}
}
