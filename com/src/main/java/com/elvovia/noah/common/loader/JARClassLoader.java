package com.elvovia.noah.common.loader;

import com.elvovia.noah.common.tools.StreamTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarInputStream;

/**
 * Implements a <code>ClassLoader</code> that can load all the
 * classes from the specified <code>JAR</code> file.
 * All classes are load in memory so this class loader should be used with
 * small <code>JAR</code> files.
 */
public class JARClassLoader extends MemoryClassLoader {


	/**
	 * The standard constructor for the <code>JARClassLoader</code> class.
	 * Loads every <code>JAR</code> of the class path, then the fixed PTS library if it exists.
	 */
	public JARClassLoader() throws IOException {
		// Entries found in the loaded JARs are defined here before the system class loader is
		// asked, because MemoryClassLoader looks in memory first.
		super(getSystemClassLoader());

		String path = System.getProperty("java.class.path");
		String [] paths = path.split(System.getProperty("path.separator"));

		// Only ".jar" entries are read; class path directories are left to the parent. A later JAR
		// replaces same-named entries, so the file loaded last wins.
		for (String classpath : paths) {
			if(classpath.endsWith(".jar")) {
				load(new FileInputStream(classpath));
			}
		}

		File ptsJar = new File("C:\\Projects\\evorad\\PTS\\lib\\pts.jar");
		if (ptsJar.isFile()) load(new FileInputStream(ptsJar));
	}

	/**
	 * The standard constructor for the <code>JARClassLoader</code> class.
	 *
	 * @param source The source of the <code>JAR</code>.
	 * @param parent The parent <code>ClassLoader</code>.
	 */
	public JARClassLoader(URL source, ClassLoader parent) throws IOException {
		super(parent);
		load(source);
		// Directory entries are skipped, so a JAR holding only directories also counts as empty.
		if (isEmpty()) throw new JarException("JAR '" + source + "' does not contain any entries.");
	}

	protected byte [] readEntry(InputStream is, JarEntry entry) throws IOException {
		// The size comes from the entry header, where ZipEntry reports -1 if none is stored.
		return StreamTools.read(is, (int)entry.getSize());
	}

	protected void load(URL source) throws IOException {
		load(source.openStream());
	}

	/**
	 * Closes the given stream even when reading fails; a close error is dropped so it cannot hide
	 * the read error.
	 */
	protected void load(InputStream open) throws IOException {
		try {
			JarInputStream jis = new JarInputStream(open);
			JarEntry entry = null;
			while ((entry = jis.getNextJarEntry()) != null) {
				if (!entry.isDirectory()) put(entry.getName(), readEntry(jis, entry));
			}
		} finally {
			try {
				open.close();
			} catch (IOException ignore) {
			}
		}
	}
}
