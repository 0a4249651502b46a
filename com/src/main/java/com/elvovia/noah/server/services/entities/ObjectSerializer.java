/*
 * Saves, defers saving, loads and deletes objects held in files, with compression and buffer size
 * options; failures are reported as NoahException.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.NoahException;

import java.io.File;

/**
 * Serializes objects to disk.
 * 
 */
public interface ObjectSerializer {
	public void saveLater(Object o, File file, boolean compress, int bufferSize) throws NoahException;
	public void save(Object o, File file, boolean compress, int bufferSize) throws NoahException;
	public Object load(File file, boolean compress, int bufferSize) throws NoahException;
	public void delete(File file) throws NoahException;
}
