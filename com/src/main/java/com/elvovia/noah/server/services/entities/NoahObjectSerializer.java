package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.tools.FileTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes serializable objects to files, optionally gzip-compressed, either at once or through a
 * queue drained by a background thread. Every access to the queue holds its monitor.
 */
public class NoahObjectSerializer implements ObjectSerializer, Runnable {

	protected static final String SERIALIZER_CONTEXT = "serializer";

	ApplicationNode node;
	LinkedList<ObjectRecord> queue; // objects waiting to be saved
	LogMessage lastMessage;
	Thread savingThread;

	static final int DEFAULT_BUFFER_SIZE = 131072;

	byte[] defaultBuffer;

	public NoahObjectSerializer() {
		this(null);
	}

	public NoahObjectSerializer(ApplicationNode node) {
		this.node = node;
		this.queue = new LinkedList<ObjectRecord>();
		savingThread = null;
	}

	/**
	 * Calling this more than once has no further effect. Compressed saves with buffer sizes up to
	 * 131072 use the buffer allocated here, so they need start first.
	 */
	public void start() {
		if (savingThread != null)
			return;
		defaultBuffer = new byte[DEFAULT_BUFFER_SIZE];
		savingThread = new Thread(this, "ObjectSerializer");
		savingThread.start();
	}

	public void stop() {
		if (savingThread == null)
			return;

		// Clearing the field ends the worker loop. The queue is also drained on the calling
		// thread, so queued records are written even if the worker has already exited.
		savingThread.interrupt();
		savingThread = null;
		synchronized (queue) {
			processQueue();
		}
	}

	/**
	 * Queues the object so that it is saved to disk in the saver thread and
	 * the caller does not have to wait.
	 */
	public void saveLater(Object object, File file, boolean compression, int bufferSize) throws NoahException {
		if (object == null)
			return;
		// Checked here rather than in the worker so that the caller sees the error. Null objects
		// are ignored.
		if (!Serializable.class.isAssignableFrom(object.getClass()))
			throw new NoahException("object is not serializable");
		synchronized (queue) {
			queue.addLast(new ObjectRecord(file, compression, object, bufferSize));
			// Wakes the worker before its 2 s wait times out.
			queue.notify();// will wake up serializer thread
		}
	}

	public synchronized void save(Object object, File file, boolean compress, int bufSize) throws NoahException {
		if (object == null)
			return;

		FileOutputStream fileOut = null;
		try {
			FileTools.ensurePathToFileExists(file);

			fileOut = new FileOutputStream(file);
			OutputStream out;
			GZIPOutputStream gz;

			if (compress) {
				gz = new GZIPOutputStream(fileOut);

				// Sizes up to 131072 reuse the preallocated buffer. Larger sizes allocate their
				// own. Uncompressed saves need bufSize above 0, which BufferedOutputStream
				// requires.
				if (bufSize <= NoahObjectSerializer.DEFAULT_BUFFER_SIZE) {
					// reuse the preallocated default buffer
					out = new StaticBufferedOutputStream(gz, defaultBuffer);
				} else
					out = new BufferedOutputStream(gz, bufSize);
			} else {
				gz = null;
				out = new BufferedOutputStream(fileOut, bufSize);
			}

			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(object);
			// Closing the outer stream flushes its buffer, finishes the gzip data and closes the
			// streams beneath it.
			out.close();

			if (compress)
				gz.close();

			fileOut.flush();
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
		}
	}

	/**
	 * Swaps the buffer allocated by the superclass for the given array, whose length becomes the
	 * buffer size.
	 */
	static class StaticBufferedOutputStream extends BufferedOutputStream {
		public StaticBufferedOutputStream(OutputStream out, byte[] buf) {
			super(out);
			this.buf = buf;
		}
	};

	/**
	 * bufSize must be above 0, as BufferedInputStream requires. The compressed flag must match how
	 * the file was saved.
	 */
	public Object load(File file, boolean compressed, int bufSize) throws NoahException {
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
			InputStream in;
			GZIPInputStream gz;

			if (compressed) {
				gz = new GZIPInputStream(fileIn);
				in = new BufferedInputStream(gz, bufSize);
			} else {
				gz = null;
				in = new BufferedInputStream(fileIn, bufSize);
			}

			ObjectInputStream objIn = new ObjectInputStream(in);
			Object result = objIn.readObject();
			in.close();

			if (compressed)
				gz.close();

			return result;
		} catch (Exception e) {
			throw NoahException.toNoahException(e);
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					// nothing more to release
				}
			}
		}
	}

	/**
	 * Delete is also supported with the idea in mind that it is possible that
	 * the file is 'waiting to be saved to disk'. To prevent this we first
	 * remove the 'wanted-object' of the queue.
	 */
	public void delete(File file) throws NoahException {
		// Removes every queued record for this file. The file is then deleted whether or
		// not a record was queued.
		synchronized (queue) {
			int count = queue.size();
			if (count > 0) {
				for (int i = count - 1; i >= 0; i--) {
					ObjectRecord rec = queue.get(i);
					if (rec.file.equals(file)) {
						queue.remove(i);
					}
				}
			}
		}
		file.delete();
	}

	/**
	 * Main loop of saver thread
	 */
	public void run() {
		// Each round waits up to 2 s for a notify, writes everything queued, then sleeps 2 s
		// without the lock so callers can enqueue. A notify sent during the sleep is missed, so a
		// record can wait about 4 s. An interrupt in either wait ends the loop.
		while (savingThread != null) {
			synchronized (queue) {
				try {
					queue.wait(2000);
					processQueue();
				} catch (InterruptedException e) {
					break; // while
				}
			}
			try {
				Thread.sleep(2000); // pause between rounds
			} catch (InterruptedException e) {
				break; // while
			}
		}
		// during shutdown
		synchronized (queue) {
			processQueue();
		}
	}

	/**
	 * Save objects in serialization queue to file
	 */
	protected final void processQueue() {
		// The count is read once. Callers hold the queue lock, so nothing is added during the
		// loop. A failed save is logged only when node is set, and the record is not queued again.
		int count = queue.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				ObjectRecord record = queue.removeFirst();
				try {
					save(record.object, record.file, record.compressed, record.bufferSize);
				} catch (Exception e) {
					if (node != null) {
						node.logException(SERIALIZER_CONTEXT, e);
					}
				}
			}
		}
	}

	static class ObjectRecord {
		File file;
		boolean compressed;
		Object object;
		int bufferSize;

		ObjectRecord(File file, boolean compressed, Object object, int bufferSize) {
			this.file = file;
			this.compressed = compressed;
			this.object = object;
			this.bufferSize = bufferSize;
		}
	}
}
