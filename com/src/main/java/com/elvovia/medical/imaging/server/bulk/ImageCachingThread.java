/*
 * Writes decoded image frames and optional attribute lists to per-image cache files, either on the
 * caller's thread through save or later on one shared low-priority worker through saveLater.
 * getInstance lazily creates and starts the single worker. saveLater puts entries on a concurrent
 * queue and wakes the worker, and run drains the queue in FIFO order through processEntry. Cache
 * file locations come from ImageStreamServlet.getCacheFiles, with index 0 for frames and 1 for
 * attributes. Write failures are logged through the context and not rethrown.
 */
package com.elvovia.medical.imaging.server.bulk;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageCachingThread extends Thread {

	/**
	 * Holds the arguments of one saveLater call until the worker writes them; the lists are kept
	 * by reference, not copied.
	 */
	static class Entry {
		long entityBaseUID;
		long imageUID;
		float compressionFactor;
		ArrayList<ImageAttributes> attributes;
		ArrayList<ImageModel> frames;
	}

	NoahContext ctx;
	Queue<Entry> queue;
	static ImageCachingThread instance;

	/**
	 * Synchronized so that concurrent first calls create and start only one thread; the ctx of any
	 * later call is ignored.
	 */
	public static synchronized ImageCachingThread getInstance(NoahContext ctx) {
		if (instance == null) {
			instance = new ImageCachingThread(ctx);
			instance.start();
		}
		return instance;
	}

	ImageCachingThread(NoahContext ctx) {
		super("ImageCaching");
		setPriority(Thread.MIN_PRIORITY);
		this.ctx = ctx;
		this.queue = new ConcurrentLinkedQueue<Entry>();
	}

	/**
	 * Unlike processEntry, this encodes each frame's source before the single write of the whole
	 * list. It then records the cache files on every frame and disposes its buffer, but only after
	 * that write has returned.
	 */
	public void save(long entityUID, long imageUID, float compressionFactor, ArrayList<ImageAttributes> attributes,
			ArrayList<ImageModel> frames) {
		File[] files = ImageStreamServlet.getCacheFiles(entityUID, imageUID, compressionFactor);
		try {
			File framesCacheFile = files[0];
			File attrCacheFile = files[1];

			int frameCount = frames.size();
			FileTools.ensurePathToFileExists(framesCacheFile);
			if (attributes != null)
				ObjectTools.objectToStream(attributes, new BufferedOutputStream(new FileOutputStream(attrCacheFile)));
			for (int i = 0; i < frameCount; i++) {
				DicomImageModel frame = (DicomImageModel) frames.get(i);
				frame.getSource().encodeBuffer();
			}
			ObjectTools.objectToStream(frames, new BufferedOutputStream(new FileOutputStream(framesCacheFile), 65536));
			for (int i = 0; i < frameCount; i++) {
				DicomImageModel frame = (DicomImageModel) frames.get(i);
				// Reached only if every earlier step succeeded; an exception leaves all frames
				// without cached files set and with buffers intact.
				frame.setCachedFiles(files);
				frame.disposeBuffer(false);
			}
		} catch (Exception e) {
			ctx.logException(e);
		}
	}

	public void saveLater(long entityUID, long imageUID, float compressionFactor, ArrayList<ImageAttributes> attributes,
			ArrayList<ImageModel> frames) {
		Entry entry = new Entry();
		entry.entityBaseUID = entityUID;
		entry.imageUID = imageUID;
		entry.compressionFactor = compressionFactor;
		entry.attributes = attributes;
		entry.frames = frames;
		// The add happens outside the lock, but run checks isEmpty and waits while holding the
		// same monitor. A notify can therefore only run once the worker is already waiting or has
		// not yet checked, so no entry is missed.
		queue.add(entry);
		synchronized (queue) {
			queue.notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				synchronized (queue) {
					if (queue.isEmpty())
						queue.wait();
				}
			} catch (InterruptedException e) {
			}
			// Counts entries drained in this pass so the worker yields after every tenth one, for
			// example after entries 10 and 20.
			int pc = 0;
			while (!queue.isEmpty()) {
				processEntry(queue.remove());
				pc++;
				if (pc % 10 == 0)
					yield();
			}
			yield();
		}
	}

	/**
	 * Writes the entry as given, without encoding sources or touching frame buffers.
	 */
	protected void processEntry(Entry o) {
		try {
			File[] files = ImageStreamServlet.getCacheFiles(o.entityBaseUID, o.imageUID, o.compressionFactor);
			File framesCacheFile = files[0];
			File attrCacheFile = files[1];
			FileTools.ensurePathToFileExists(framesCacheFile);
			if (o.attributes != null)
				ObjectTools.objectToStream(o.attributes, new BufferedOutputStream(new FileOutputStream(attrCacheFile)));
			ObjectTools.objectToStream(o.frames,
					new BufferedOutputStream(new FileOutputStream(framesCacheFile), 65536));
		} catch (Exception e) {
			ctx.logException(e);
		}
	}
}
