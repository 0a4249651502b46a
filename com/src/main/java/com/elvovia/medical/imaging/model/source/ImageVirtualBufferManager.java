/*
 * Pools decoded pixel arrays in memory under two indexes: loadedBuffers maps a key made from
 * instance UID, pixel count and compression factor to the buffer in use, and availableBuffers
 * holds released buffers grouped by image type and byte size, so a later request of the same type
 * and size reuses one instead of allocating. createInstance builds the shared instance, wiping and
 * recreating the swap folder, and getInstance reads it. Creation runs through calculateSize,
 * getBufferList and allocateImageBuffer. disposeImageBuffer unregisters a buffer and may return it
 * to the pool or delete its swap file, while save and load write and read a buffer as a
 * gzip-compressed serialized object in a file named by its key.
 */
package com.elvovia.medical.imaging.model.source;

import com.elvovia.noah.common.tools.FileTools;
import com.sun.management.OperatingSystemMXBean;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ImageVirtualBufferManager {
	static final int MEMORY_THRESHOLD = 100000000;
	/**
	 * Null until createInstance runs, so getInstance returns null before then.
	 */
	static ImageVirtualBufferManager instance;
	
	File swapFilesRoot;
	HashMap<String, ImageBuffer> loadedBuffers;
	/**
	 * Starts false; while true, disposeImageBuffer also deletes the swap file named by the key.
	 */
	boolean permanentDispose;
	
	HashMap<Integer, HashMap<Integer, ArrayList<ImageBuffer>>> availableBuffers; // First level is the image type (uint8/16/32), second level is the size
	
	/**
	 * Each call replaces the shared instance and deletes everything already under the given
	 * folder.
	 */
	public static void createInstance(File swapFilesRoot) throws IOException {
		instance = new ImageVirtualBufferManager(swapFilesRoot);
	}
	
	public static ImageVirtualBufferManager getInstance() {
		return instance;
	}
	
	/**
	 * Deleting the old tree first means neither load nor the existence check in save sees files
	 * left in the folder from before.
	 */
	ImageVirtualBufferManager(File swapFilesRoot) throws IOException {
		if (swapFilesRoot.exists()) {
			FileTools.deleteTree(swapFilesRoot);
		}
		FileTools.ensureFolderExists(swapFilesRoot);
		this.swapFilesRoot = swapFilesRoot;
		loadedBuffers = new HashMap<String, ImageBuffer>();
		permanentDispose = false;
		availableBuffers = new HashMap<Integer, HashMap<Integer,ArrayList<ImageBuffer>>>();
		// Only these three types get a second-level map; makeBufferAvailable and getBufferList
		// call get on the first level without a null check, so any other type throws
		// NullPointerException there.
		availableBuffers.put(BufferedImage.TYPE_USHORT_GRAY, new HashMap<Integer, ArrayList<ImageBuffer>>());
		availableBuffers.put(BufferedImage.TYPE_BYTE_GRAY, new HashMap<Integer, ArrayList<ImageBuffer>>());
		availableBuffers.put(BufferedImage.TYPE_INT_RGB, new HashMap<Integer, ArrayList<ImageBuffer>>());
	}
	
	/**
	 * Returns the smaller of free heap (max minus used) and free physical memory, in bytes; getMax
	 * returns -1 when the heap maximum is undefined, which makes the heap figure negative.
	 */
	protected long getRemainingMemory() {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage usage = memoryBean.getHeapMemoryUsage();
		
		long heapMemoryRemainingMemory = usage.getMax() - usage.getUsed();
		OperatingSystemMXBean operatingSystemBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		long physicalRemainingMemory = operatingSystemBean.getFreePhysicalMemorySize();
		return Math.min(heapMemoryRemainingMemory, physicalRemainingMemory);
	}
	
	/**
	 * The parts are joined with dots, for example "1.2.3", 262144 and 0.5f give
	 * "1.2.3.262144.0.5".
	 */
	protected final String getKey(String instanceUID, int pixelCount, float compressionFactor) {
		return instanceUID + "." + pixelCount + "." + compressionFactor;
	}
	
	/**
	 * Appends under the availableBuffers lock, creating the list for this type and size on first
	 * use; the same buffer released twice is listed twice.
	 */
	protected void makeBufferAvailable(ImageBuffer imageBuffer) {
		synchronized (availableBuffers) {
			HashMap<Integer, ArrayList<ImageBuffer>> hash = availableBuffers.get(imageBuffer.imageType);
			ArrayList<ImageBuffer> sameSizeBuffers = hash.get(imageBuffer.size);
			if (sameSizeBuffers == null) {
				sameSizeBuffers = new ArrayList<ImageBuffer>();
				hash.put(imageBuffer.size, sameSizeBuffers);
			}
			sameSizeBuffers.add(imageBuffer);
		}
	}
	
	/**
	 * Bytes per pixel are 1, 2 or 4, so a 512x512 TYPE_USHORT_GRAY image gives 262144 * 2 =
	 * 524288; any other type gives 0, and the int product overflows above about 536 million pixels
	 * for TYPE_INT_RGB.
	 */
	protected int calculateSize(int imageType, int pixelCount) {
		int size = 0;
		switch (imageType) {
		case BufferedImage.TYPE_BYTE_GRAY:
			size = pixelCount;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			size = pixelCount * 2;
			break;
		case BufferedImage.TYPE_INT_RGB:
			size = pixelCount * 4;
			break;
		}
		return size;
	}
	
	/**
	 * Returns the live pooled list, or null if nothing of that size was ever released, so callers
	 * must change it only while holding the availableBuffers lock.
	 */
	protected ArrayList<ImageBuffer> getBufferList(int imageType, int size) {
		synchronized (availableBuffers) {
			return availableBuffers.get(imageType).get(size); 
		}
	}
	
	/**
	 * Each buffer's UID is the prefix plus its index, so prefix "1.2" with count 3 gives "1.20",
	 * "1.21" and "1.22".
	 */
	protected ImageBuffer[] createImageBuffers(int count, String instanceUIDPrefix, int imageType, int pixelCount, float compressionFactor, boolean skipSave) throws IOException {
		ImageBuffer[] ret = new ImageBuffer[count];
		int size = calculateSize(imageType, pixelCount);
		ArrayList<ImageBuffer> sameSizeBuffers = getBufferList(imageType, size);
		for (int j=0; j<count; j++) {
			ret[j] = allocateImageBuffer(sameSizeBuffers, instanceUIDPrefix + j, imageType, pixelCount, size, compressionFactor, skipSave);
		}
		return ret;
	}

	protected short[][] createImageBuffers16(int count, String instanceUIDPrefix,  int pixelCount, float compressionFactor, boolean skipSave) throws IOException {
		short[][] ret = new short[count][];
		int size = calculateSize(BufferedImage.TYPE_USHORT_GRAY, pixelCount);
		ArrayList<ImageBuffer> sameSizeBuffers = getBufferList(BufferedImage.TYPE_USHORT_GRAY, size);
		for (int j=0; j<count; j++) {
			ret[j] = (short[])allocateImageBuffer(sameSizeBuffers, instanceUIDPrefix + j, BufferedImage.TYPE_USHORT_GRAY, pixelCount, size, compressionFactor, skipSave).decodedBuffer;
		}
		return ret;
	}
	
	/**
	 * Rekeys a registered buffer under the loadedBuffers lock, keeping pixel count and compression
	 * factor; an unknown key does nothing.
	 */
	public void changeImageBufferID(String instanceUID, int pixelCount, float compressionFactor, String newInstanceUID) {
		synchronized (loadedBuffers) {
			String key = getKey(instanceUID, pixelCount, compressionFactor);
			ImageBuffer buffer = loadedBuffers.remove(key);
			if (buffer != null) {
				buffer.instanceUID = newInstanceUID;
				String newKey = getKey(newInstanceUID, pixelCount, compressionFactor);
				loadedBuffers.put(newKey, buffer);
			}
		}
	}
	
	/**
	 * Takes the oldest pooled buffer (index 0) first; a reused buffer keeps its old pixel data,
	 * pixel count and size, and only its UID and compression factor change. With nothing pooled a
	 * new array is made, and an unknown image type yields null with nothing registered.
	 * Registering overwrites any buffer already under the same key.
	 */
	protected ImageBuffer allocateImageBuffer(ArrayList<ImageBuffer> sameSizeBuffers, String instanceUID, int imageType, int pixelCount, int size, float compressionFactor, boolean skipSave) {
		Object decodedBuffer = null;
		ImageBuffer imageBuffer = null;
		synchronized (availableBuffers) {
			if (sameSizeBuffers != null && !sameSizeBuffers.isEmpty()) {
				imageBuffer = sameSizeBuffers.remove(0);
				imageBuffer.instanceUID = instanceUID;
				imageBuffer.compressionFactor = compressionFactor;
			}
		}
		if (imageBuffer == null) {
			switch (imageType) {
			case BufferedImage.TYPE_BYTE_GRAY:
				decodedBuffer = new byte[pixelCount];
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				decodedBuffer = new short[pixelCount];
				break;
			case BufferedImage.TYPE_INT_RGB:
				decodedBuffer = new int[pixelCount];
				break;
			}
			if (decodedBuffer != null) {
				imageBuffer = new ImageBuffer(instanceUID, imageType, decodedBuffer, pixelCount, size, compressionFactor);
			}
		}
		if (imageBuffer != null) {
			synchronized (loadedBuffers) {
				String key = getKey(instanceUID, pixelCount, compressionFactor);
				loadedBuffers.put(key, imageBuffer);
	        }
		}
        return imageBuffer;
	}
	
	public synchronized ImageBuffer createImageBuffer(String instanceUID, int imageType, int pixelCount, float compressionFactor, boolean skipSave) throws IOException {
		int size = calculateSize(imageType, pixelCount);
		ArrayList<ImageBuffer> sameSizeBuffers = getBufferList(imageType, size);
		return allocateImageBuffer(sameSizeBuffers, instanceUID, imageType, pixelCount, size, compressionFactor, skipSave);
	}

	/**
	 * Once decrementReferences returns zero or less, or no buffer is registered under the key, the
	 * entry is removed and the swap file may be deleted, with delete errors ignored. With skipSave
	 * true the buffer is dropped instead of pooled.
	 */
	public synchronized void disposeImageBuffer(String instanceUID, int pixelCount, float compressionFactor, boolean skipSave) {
		String key = getKey(instanceUID, pixelCount, compressionFactor);
		synchronized (loadedBuffers) {
			ImageBuffer imageBuffer = loadedBuffers.get(key);
			if (imageBuffer == null || imageBuffer.decrementReferences() <= 0) {
				if (imageBuffer != null) {
					loadedBuffers.remove(key);
				}
				try {
					if (permanentDispose && swapFilesRoot != null) {
						File swapFile = new File(swapFilesRoot, key);
						swapFile.delete();
					}
				}
				catch (Exception e) {
				}
				if (imageBuffer != null && !skipSave) {
					makeBufferAvailable(imageBuffer);
				}
			}
		}
	}

	/**
	 * Looks only at the in-memory map and never calls load, so a buffer that is not registered
	 * gives null.
	 */
	public synchronized ImageBuffer getImageBuffer(String instanceUID, int pixelCount, float compressionFactor) throws IOException {
		String key = getKey(instanceUID, pixelCount, compressionFactor);
		synchronized (loadedBuffers) {
			return loadedBuffers.get(key);
		}
	}
	
	/**
	 * Writes only when no file with this key exists yet, so an existing swap file is left as it
	 * is; the stream is closed in finally even if writing fails.
	 */
	protected void save(ImageBuffer value) throws IOException {
		if (swapFilesRoot == null) {
			return;
		}
		String key = getKey(value.instanceUID, value.pixelCount, value.compressionFactor);
		File swapFile = new File(swapFilesRoot, key);
		if (!swapFile.exists()) {
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(swapFile))));
			try {
				out.writeObject(value);
				out.flush();
			}
			finally {
				out.close();
			}
		}
	}
	
	/**
	 * Returns null when there is no root folder or no file; ClassNotFoundException and other
	 * non-IO failures come back wrapped in IOException.
	 */
	protected ImageBuffer load(String key) throws IOException {
		if (swapFilesRoot == null) {
			return null;
		}
		File swapFile = new File(swapFilesRoot, key);
		if (!swapFile.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(swapFile))));
		ImageBuffer ret = null;
		try {
			ret = (ImageBuffer)in.readObject();
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			in.close();
		}
		return ret;
	}

	public boolean getPermanentDispose() {
		return permanentDispose;
	}

	/**
	 * Affects only later disposeImageBuffer calls.
	 */
	public void setPermanentDispose(boolean permanentDispose) {
		this.permanentDispose = permanentDispose;
	}
	
}
