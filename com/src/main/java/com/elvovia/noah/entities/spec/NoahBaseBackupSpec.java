/*
 * Adds a target folder and file-name prefix to a base backup, building a timestamped .zip file
 * name on each call to getTargetFile.
 */
package com.elvovia.noah.entities.spec;

import com.elvovia.noah.entities.EntityBase;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoahBaseBackupSpec extends EntityBaseBackupSpec {
	
	private static final long serialVersionUID = 128815799921035708L;
	
	File targetFolder;
	String fileNamePrefix;
	
	public NoahBaseBackupSpec(String name, EntityBase base) {
		super(name, base);
	}
	
	/**
	 * Returns the stored prefix with an underscore appended; setFileNamePrefix stores it without
	 * one.
	 */
	public String getFileNamePrefix() {
		return fileNamePrefix + "_";
	}
	
	public void setFileNamePrefix(String prefix) {
		this.fileNamePrefix = prefix;
	}
	
	public File getTargetFolder() {
		return targetFolder;
	}
	
	public void setTargetFolder(File targetFolder) {
		this.targetFolder = targetFolder;
	}
	
	public String getTargetFileExtension() {
		return ".zip";
	}
	
	public DateFormat getDateFormatter() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss");
	}
	
	/**
	 * The name is prefix, underscore, local time as yyyyMMdd_HHmmss, then .zip, so two calls
	 * within the same second give the same file.
	 */
	public File getTargetFile() {
		String fileName = getFileNamePrefix() + getDateFormatter().format(new Date()) + getTargetFileExtension();
		return new File(targetFolder, fileName);
	}

}
