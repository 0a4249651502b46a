/*
 * Static helpers for starting the application: look and feel, a splash screen, a reachability
 * check through the system ping command, and two ways to start a main class from the jars in the
 * user directory's lib folder. launch loads the class through a new URLClassLoader and calls its
 * main in this JVM. launchExternal starts a separate javaw from the bundled jre with memory and
 * classpath options, and exits this process ten seconds later. Memory figures are in kilobytes,
 * the unit getSystemMemory returns.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class PTSLauncher {

	/**
	 * Set by openSplashScreen and null until then, which is why close checks it before closing.
	 */
	static SplashScreenDriver splashDriver;

	public static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// ignore. we will just go with the default which may look
			// different, but works.
		}
	}

	protected static void openSplashScreen(String params) {
		splashDriver = new SplashScreenDriver(params);
	}

	protected static void openSplashScreen() {
		splashDriver = new SplashScreenDriver(null);
	}

	public static void close(boolean exit) {
		if (splashDriver != null)
			splashDriver.close();
		if (exit)
			System.exit(0);
	}

	/**
	 * Returns true only when the platform's ping output shows success; other operating systems and
	 * any exception give false.
	 */
	public static boolean ping(String url) {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows") >= 0) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "ping", "-n", "1", "-w", "4000", url });
				java.io.InputStreamReader reader = new java.io.InputStreamReader(p.getInputStream());
				LineNumberReader input = new LineNumberReader(reader);
				String line = input.readLine();

				// Ping statistics for host:
				// Packets: Sent = 4, Received = 4, Lost = 0 (0% loss),
				// Approximate round trip times in milli-seconds:
				// Minimum = 0ms, Maximum = 10ms, Average = 2ms
				int index, index3;
				index = -1;

				while (line != null) {
					index = line.toLowerCase().indexOf("packets:");
					if (index >= 0)
						break;
					line = input.readLine();
				}
				// On Windows success means the text after lost = on the Packets: line starts with
				// 0, as in Lost = 0 (0% loss).
				if (index >= 0) {
					// check that no packets were lost.
					int lostIndex = "lost = ".length();
					index3 = line.toLowerCase().indexOf("lost = ");
					if (index3 >= 0) {
						String l = line.substring(index3 + lostIndex);
						if (l.startsWith("0"))
							return true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		} else if (os.indexOf("sunos") >= 0 || os.indexOf("linux") >= 0) {
			try {
				Process p = Runtime.getRuntime().exec(os.indexOf("linux") >= 0 ? new String[] { "ping", "-c", "1", url }
						: new String[] { "ping", url });
				java.io.InputStreamReader reader = new java.io.InputStreamReader(p.getInputStream());
				LineNumberReader input = new LineNumberReader(reader);
				String line = input.readLine();

				int index = -1;

				while (line != null) {
					index = line.toLowerCase().indexOf("is alive");
					if (index >= 0)
						break;
					line = input.readLine();
				}
				// On Solaris or Linux, an is alive line or an exit status of 0 from the ping
				// process counts as reachable.
				if (index >= 0 || p.waitFor() == 0)
					return true;
			} catch (Exception e) {
				// ignore
			}
		}
		return false;
	}

	protected static void launch(String name, final String className, final String[] params,
			long minimumMemoryRequired, long availableMemory) throws IOException {

		File dir = FileTools.getUserDir();
		final String base = "file://" + dir + "/lib/";

		String[] libraries = getLibraries();
		int l = libraries.length;
		URL[] urls = new URL[l];
		for (int i = 0; i < l; i++)
			urls[i] = new URL(base + libraries[i]);

		try {
			// URLClassLoader built from an array alone uses the system class loader as parent, so
			// classes visible there resolve before the lib jars.
			Class<?> c = new java.net.URLClassLoader(urls).loadClass(className);
			// main is static, so the target is null, and params is wrapped in an Object array so
			// it arrives as the single String[] argument.
			c.getMethod("main", new Class<?>[] { String[].class }).invoke(null, new Object[] { params });
		} catch (Exception e) {
			e.printStackTrace();
			// Any reflection failure, including an exception thrown by main itself, reaches the
			// caller as an IOException that keeps only the message.
			throw new IOException(e.getMessage());
		}
	}

	protected static void launchExternal(String title, String appClassName, String[] params,
			long minimumMemoryRequired, long requestedMemory) throws IOException {
		ArrayList<String> list = new ArrayList<String>(3);
		addVMarguments(title, list, minimumMemoryRequired, requestedMemory);
		addClasspath(list);
		list.add(appClassName);

		StringBuffer args = new StringBuffer();
		File dir = FileTools.getUserDir();
		args.append(dir + "/jre/bin/javaw");
		for (String s : list) {
			args.append(" ").append(s);
		}

		Runtime.getRuntime().exec(args.toString());
		// Whether or not the child JVM started, close(true) ends this JVM after ten seconds.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
					// ignore
				}
				close(true);
			}
		}).start();
	}

	protected static String[] getLibraries() {
		File dir = FileTools.getUserDir();
		// Only names ending in .jar are returned, in the order File.list gives them; if the lib
		// folder is missing, list yields null.
		return new File(dir, "/lib").list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
	}

	protected static void addClasspath(ArrayList<String> args) {
		String[] libraries = getLibraries();
		StringBuffer b = new StringBuffer();
		b.append("-classpath ");
		int l = libraries.length;
		for (int i = 0; i < l; i++) {
			b.append("lib/").append(libraries[i]);
			// Entries are prefixed with lib/ and joined by ';', as in -classpath
			// lib/a.jar;lib/b.jar.
			if (i < l - 1)
				b.append(";");
		}

		args.add(b.toString());
	}

	protected static void addVMarguments(String title, ArrayList<String> args, long minimumMemoryRequired,
			long availableMemory) {
		long maxMem;
		long initMem;

		// A non-positive availableMemory means sizing from getSystemMemory. Below 150000 KB both
		// sizes are 64 MB, and below 300000 KB the sizes are 64 MB initial and 128 MB max. A
		// result of 0 from getSystemMemory lands in the first case.
		if (availableMemory <= 0) {
			long allocateMemory = 0;
			long availMemory = getSystemMemory();
			if (availMemory < 150000) {
				maxMem = 64 * 1024;
				initMem = 64 * 1024;
			} else if (availMemory < 300000) {
				maxMem = 128 * 1024;
				initMem = 64 * 1024;
			} else {
				// Leaves 150000 KB free: 1000000 KB available gives a max of 850000 and an initial
				// size of 425000.
				allocateMemory = availMemory - 150000;
				maxMem = allocateMemory;
				initMem = allocateMemory / 2;
			}
			// Exits with status 1 when even the computed maximum is below the required minimum.
			if (maxMem < minimumMemoryRequired) {
				JOptionPane.showMessageDialog(null, "Not enough memory", title,
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		} else {
			// With an explicit figure, the larger of the two values becomes the max and the
			// smaller the initial size: 500000 and 200000 give 200000 initial and 500000 max.
			maxMem = Math.max(availableMemory, minimumMemoryRequired);
			initMem = Math.min(availableMemory, minimumMemoryRequired);
		}

		// Integer division runs before 0.5 is added, so the cast truncates: 850000 KB gives
		// -Xmx830m and 425000 KB gives -Xms415m.
		args.add("-Xms" + (int) ((initMem / 1024) + 0.5) + "m");
		args.add("-Xmx" + (int) ((maxMem / 1024) + 0.5) + "m");
		if (maxMem > 300000)
			// only on server VM
			args.add("-server");
	}

	/**
	 * Determines the amount of memory that the current computer's OS will
	 * recognize.
	 */
	public static long getSystemMemory() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows") >= 0) {
			try {
				// Reads the total line of the mem command: 1022454 bytes total contiguous extended
				// memory gives 1022454 / 1024 = 998 KB. Other systems, or a line that is not found
				// or cannot be parsed, give 0.
				Process p = Runtime.getRuntime().exec("cmd /C mem");
				java.io.InputStreamReader reader = new java.io.InputStreamReader(p.getInputStream());
				LineNumberReader input = new LineNumberReader(reader);
				String line = input.readLine();

				// 1022454 bytes total contiguous extended memory
				// 1022208 bytes available contiguous extended memory
				int index = -1;

				while (line != null) {
					index = line.toLowerCase().indexOf("bytes total contiguous extended memory");
					if (index >= 0)
						break;
					line = input.readLine();
				}
				if (index > 0)
					return Long.parseLong(line.substring(0, index - 1).trim()) / 1024;
			} catch (Exception e) {
				// ignore
			}
		}
		return 0;
	}

}
