/*
 * Describes a stored collection: its name, entity class name, store and page sizes, memory-mapping
 * and object-cache flags, and a list of DataContainerSpec entries whose max, used and allocated
 * sizes it sums. The class is held as a name and loaded on demand, so the spec serializes without
 * the class object. uid, header files, indexes size and optimum page size change only through
 * protected setters, and compareTo orders specs by uid.
 */
package com.elvovia.noah.entities.spec;

import java.io.File;
import java.util.ArrayList;

public class NoahCollectionSpec implements EntityCollectionSpec, Comparable {
	
	private static final long serialVersionUID = -2588001075519336998L;
	
	/**
	 * The constructor cuts names to MAX_NAME_LENGTH-2 characters: a 130-character name keeps its
	 * first 126.
	 */
	protected static final int MAX_NAME_LENGTH = 128;

	protected long uid;
	protected String name;
	protected String entityClassName;
	protected int sizePerStore;
	protected int pageSize;
	protected long indexesSize;
	protected ArrayList<DataContainerSpec> containerSpecs;
	protected File headerFileSpecs[];
	protected boolean useMemoryMapping;
	protected boolean useObjectCache;
	protected int optimumPageSize;
	
	/**
	 * Same as the full constructor with useObjectCache set to true.
	 */
	public NoahCollectionSpec(String name, Class entityClass, int sizePerStore, int pageSize, boolean useMemoryMapping, DataContainerSpec containerSpec) {
		this(name, entityClass, sizePerStore, pageSize, useMemoryMapping, true, containerSpec);
	}

	public NoahCollectionSpec(String name, Class entityClass, int sizePerStore, int pageSize, boolean useMemoryMapping, boolean useObjectCache, DataContainerSpec containerSpec) {
		ArrayList<DataContainerSpec> containerSpecs;
		
		containerSpecs = new ArrayList<DataContainerSpec>(2);
		// A null container spec leaves the list empty, so the size sums return 0 until
		// addContainer is called.
		if (containerSpec != null)
			containerSpecs.add(containerSpec);

		this.name = name;
		// name must be non-null, since its length is read here.
		if (name.length() > (NoahCollectionSpec.MAX_NAME_LENGTH-2))
			this.name = name.substring(0, NoahCollectionSpec.MAX_NAME_LENGTH-2);
		// A null class leaves entityClassName null, and getEntityClass then returns null.
		if (entityClass != null)
			this.entityClassName = entityClass.getName();
		this.sizePerStore = sizePerStore;
		this.pageSize = pageSize;
		this.containerSpecs = containerSpecs;
		this.useMemoryMapping = useMemoryMapping;
		this.useObjectCache = useObjectCache;
	}

	/**
	 * Returns a new array in insertion order; the internal list is not handed out.
	 */
	public DataContainerSpec[] getContainerSpecs() {
		DataContainerSpec specTable[];
		int count;
		
		count = containerSpecs.size();
		specTable = new DataContainerSpec[count];
		for (int i = 0; i < count; i++) {
			specTable[i] = containerSpecs.get(i);
		}
		return specTable;
	}
	
	/**
	 * Sums each container's maxSize; for example, containers of 100 and 250 give 350, and an empty
	 * list gives 0.
	 */
	public long getMaxSize() {
		long size = 0;
		int count;
		
		count = containerSpecs.size();
		for (int i = 0; i < count; i++) {
			size += containerSpecs.get(i).getMaxSize();
		}
		return size;
	}

	public long getUsedSize() {
		long size = 0;
		int count;
		
		count = containerSpecs.size();
		for (int i = 0; i < count; i++) {
			size += containerSpecs.get(i).getUsedSize();
		}
		return size;
	}

	public long getAllocatedSize() {
		long size = 0;
		int count;
		
		count = containerSpecs.size();
		for (int i = 0; i < count; i++) {
			size += containerSpecs.get(i).getAllocatedSize();
		}
		return size;
	}

	/**
	 * Any failure to load the class by name, including a null name, yields null instead of an
	 * exception.
	 */
	public Class getEntityClass() {
		Class entityClass;

		entityClass = null;
		try {
			entityClass = Class.forName(entityClassName);
		}
		catch(Exception ignoredException) {
		}
		return entityClass;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public int getSizePerStore() {
		return sizePerStore;
	}
	
	public void addContainer(DataContainerSpec container) {
		containerSpecs.add(container);
	}

	public File[] getHeaderFileSpecs() {
		return headerFileSpecs;
	}

	protected void setHeaderFileSpecs(File[] headerFileSpecs) {
		this.headerFileSpecs = headerFileSpecs;
	}

	protected void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean useMemoryMapping() {
		return useMemoryMapping;
	}

	public int getOptimumPageSize() {
		return optimumPageSize;
	}

	protected void setOptimumPageSize(int optimumPageSize) {
		this.optimumPageSize = optimumPageSize;
	}

	public long getIndexesSize() {
		return indexesSize;
	}

	protected void setIndexesSize(long indexesSize) {
		this.indexesSize = indexesSize;
	}

	public long getUID() {
		return uid;
	}
	
	protected void setUID(long uid) {
		this.uid = uid;
	}
	
	/**
	 * Orders specs by ascending uid; any object that is not a NoahCollectionSpec compares as
	 * smaller, since 1 is returned.
	 */
	public int compareTo(Object obj) {
		long uid, objUID;
		
		if (obj instanceof NoahCollectionSpec) {
			uid = this.uid;
			objUID = ((NoahCollectionSpec)obj).getUID();
			if (uid < objUID)
				return -1;
			if (uid > objUID)
				return 1;
			return 0;
		}
		else {
			return 1;
		}
	}

	public boolean useObjectCache() {
		return useObjectCache;
	}

}
