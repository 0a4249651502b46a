/*
 * Runs the server as a long-lived process. main starts the server with PTSServer's shutdown hook
 * turned off, then waits on a monitor. stop shuts the server down, sets the stopped flag and wakes
 * that wait, after which main exits the JVM.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.medical.apps.pacs.startup.PTSServer;

public class PTSServerService {

	static volatile Object running;

	/**
	 * Read and written only while holding the lock on running.
	 */
	private static boolean stopped;

	public static void main(String[] args) {
		PTSServer.useShutdownHook = false;
		PTSServerLauncher.main(args);
		running = new Object();
		try {
			synchronized (running) {
				while (!stopped) {
					running.wait();
				}
			}
		} catch (Throwable ex) {
		}
		System.exit(0);
	}

	public static void stop() {
		try {
			PTSServer.server.shutDown();
		} catch (Throwable e) {
		}
		try {
			synchronized (running) {
				stopped = true;
				running.notifyAll();
			}
		} catch (Throwable e) {
			System.exit(0);
		}
	}
}
