package com.elvovia.noah.common.loader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implements a <code>ClassLoader</code> that loads classes and resources
 * from entries held in memory.
 */
public class MemoryClassLoader extends ClassLoader {
	/**
	 * All the <code>JAR</code> entries.
	 */
	private final Map<String, byte[]> entries;

	/**
	 * The standard constructor for the <code>MemoryClassLoader</code> class.
	 *
	 * @param parent The parent <code>ClassLoader</code>.
	 */
	public MemoryClassLoader(final ClassLoader parent) {
		super(parent);
		// Keys are JAR entry names with '/' separators, such as "a/b/C.class". Not synchronized;
		// entries are only filled while loading.
		entries = new HashMap<String, byte[]>();
	}

	/**
	 * Puts the <code>JAR</code> entry with the specified data.
	 *
	 * @param name The unique name of the entry.
	 * @param data The corresponding data.
	 */
	protected void put(final String name, final byte[] data) {
		assert name != null;
		assert data != null;
		entries.put(name, data);
	}

	/**
	 * Gets the data for the <code>JAR</code> entry with the specified name.
	 *
	 * @param name The unique name of the entry.
	 *
	 * @return The corresponding entry data.
	 */
	protected byte[] get(final String name) {
		return entries.get(name);
	}

	/**
	 * Gets the flag that indicates if this class loader is empty
	 * (does not contain any entries).
	 *
	 * @return The flag that indicates if this class loader is empty.
	 */
	protected boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Loads the specified class data.
	 *
	 * @param className The name of the class to load.
	 * @return The class data.
	 */
	private byte[] loadClassData(final String className) {
		System.out.println("loading " + className + "...");
		// Turns a binary name into an entry name: "a.b.C" becomes "a/b/C.class". The lookup is
		// printed on every call, found or not.
		return get(className.replace('.', '/') + ".class");
	}

	/**
	 * Defines the specified class from the in-memory entries.
	 *
	 * @param className The name to look for.
	 * @return The class, or <code>null</code> if there is no such entry.
	 */
	protected Class<?> memoryFindClass(final String className) throws ClassNotFoundException {
		final byte[] classBytes = loadClassData(className);
		if (classBytes != null) {
			// Runs only for names not yet defined here, because loadClass checks findLoadedClass
			// first; defining the same name twice throws LinkageError.
			return defineClass(className, classBytes, 0, classBytes.length);
		}
		return null;
	}

	/**
	 * Loads the specified class.
	 *
	 * @param name The name of the class.
	 * @param resolve <code>true</code> if the class should be resolved; <code>false</code> otherwise.
	 *
	 * @return class that was loaded.
	 *
	 * @throws ClassNotFoundException If the class cannot be located.
	 */
	@Override
	protected synchronized Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
		// First, check if the class has already been loaded
		Class<?> c = findLoadedClass(name);
		// Memory is searched before the parent, the reverse of the usual parent-first order, so
		// in-memory classes shadow the parent's copies.
		if (c == null) {
			c = memoryFindClass(name);
		}
		if (c == null) {
			// Reached only when no in-memory entry exists.
			c = super.loadClass(name, resolve);
		}

		return c;
	}

	/**
	 * Loads the specified data as an <code>URL</code>.
	 *
	 * @param name The name of the entry.
	 *
	 * @return The corresponding <code>URL</code>.
	 */
	@Override
	public URL getResource(final String name) {
		final byte[] data = entries.get(name);
		// In-memory data takes precedence; otherwise the usual parent lookup runs.
		if (data == null) return super.getResource(name);

		// A new URL is built on every call.
		return MemoryURL.create(name, data);
	}

	/**
	 * Finds all the resources with the specified name.
	 *
	 * @param name The resource name.
	 *
	 * @return The corresponding resources.
	 *
	 * @throws IOException If some unexpected I/O exception occurs.
	 */
	@Override
	public Enumeration<URL> getResources(final String name) throws IOException {
		final byte[] data = entries.get(name);
		final URL resource = data == null ? null : MemoryURL.create(name, data);
		if (resource != null) {
			return new Enumeration<URL>() {
				/**
				 * The flag that indicates if there are more resources.
				 */
				private boolean hasMore = true;

				/**
				 * Determines if there are more elements.
				 *
				 * @return <code>true</code> if there are more elements; <code>false</code> otherwise.
				 */
				public boolean hasMoreElements() {
					return hasMore;
				}

				/**
				 * Returns the next element.
				 *
				 * @return The next element.
				 */
				public URL nextElement() {
					// Yields the single resource once; any further call throws
					// NoSuchElementException as Enumeration requires.
					if (hasMore) {
						hasMore = false;
						return resource;
					}
					throw new NoSuchElementException();
				}
			};
		}
		return super.getResources(name);
	}
}
