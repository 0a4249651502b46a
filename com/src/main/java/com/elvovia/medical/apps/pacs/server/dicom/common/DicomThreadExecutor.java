/*
 * Supplies one shared dcm4che2 Executor that runs each submitted task on a cached thread pool,
 * naming every new thread from a fixed prefix and a counter.
 */
package com.elvovia.medical.apps.pacs.server.dicom.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.dcm4che2.net.Executor;

public class DicomThreadExecutor implements Executor {

	/**
	 * Static counter shared by all threads this class creates, so names continue "-1", "-2" and so
	 * on.
	 */
	private static int threadId = 0;

	private static DicomThreadExecutor executor = new DicomThreadExecutor("DicomServices");
	public static DicomThreadExecutor getInstance() {
		return executor;
	}

	private final ExecutorService _executorService;
	private final String _threadNamePrefix;

	/**
	 * The prefix is trimmed before storage; null throws NullPointerException and an all-blank
	 * prefix throws IllegalArgumentException.
	 */
	private DicomThreadExecutor(String threadNamePrefix) {
		if (threadNamePrefix == null)
			throw new NullPointerException("threadNamePrefix");

		threadNamePrefix = threadNamePrefix.trim();
		if (threadNamePrefix.length() == 0)
			throw new IllegalArgumentException("threadNamePrefix is empty.");

		_threadNamePrefix = threadNamePrefix;
		// A cached pool reuses idle threads and otherwise starts new ones without an upper bound.
		_executorService = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(r, _threadNamePrefix + "-" + nextThreadId());
			}
		});
	}

	/**
	 * Synchronized because pool threads may be created concurrently and the increment must not
	 * repeat a value.
	 */
	private static synchronized int nextThreadId() {
		return ++threadId;
	}

	public final String getThreadNamePrefix() {
		return _threadNamePrefix;
	}

	public void execute(Runnable command) {
		_executorService.execute(command);
	}
}
