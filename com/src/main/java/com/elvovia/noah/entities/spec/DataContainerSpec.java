/*
 * Describes one storage container for collection data: a folder, maximum size and log size fixed
 * at construction (the folder can be replaced), plus used and allocated sizes and data and log
 * file lists that only the protected setters change.
 */
package com.elvovia.noah.entities.spec;

import java.io.File;
import java.io.Serializable;

public class DataContainerSpec implements Serializable {

	private static final long serialVersionUID = 4311083539397212222L;

	protected File folderSpec;
	protected long maxSize;
	protected int logSize;
	protected long usedSize;
	protected long allocatedSize;
	
	File fileSpecs[];
	File logFileSpecs[];
	
	/**
	 * usedSize starts at 0; allocatedSize, fileSpecs and logFileSpecs stay 0 or null until their
	 * setters are called.
	 */
	public DataContainerSpec(File folderSpec, long maxSize, int logSize) {
		this.folderSpec = folderSpec;
		this.maxSize = maxSize;
		this.logSize = logSize;
		this.usedSize = 0;
	}

	public File getFolderSpec() {
		return folderSpec;
	}

	public void setFolderSpec(File folderSpec) {
		this.folderSpec = folderSpec;
	}

	public int getLogSize() {
		return logSize;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public long getUsedSize() {
		return usedSize;
	}

	public long getAllocatedSize() {
		return allocatedSize;
	}

	public File[] getFileSpecs() {
		return fileSpecs;
	}

	public File[] getLogFileSpecs() {
		return logFileSpecs;
	}

	protected void setAllocatedSize(long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	protected void setUsedSize(long usedSize) {
		this.usedSize = usedSize;
	}

	protected void setFileSpecs(File[] fileSpecs) {
		this.fileSpecs = fileSpecs;
	}

	protected void setLogFileSpecs(File[] logFileSpecs) {
		this.logFileSpecs = logFileSpecs;
	}

}
