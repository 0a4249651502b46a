package com.elvovia.noah.common.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Builds URLs for in-memory data. Not instantiable.
 */
public final class MemoryURL {
	/**
	 * Creates an <code>URL</code> with the specified data.
	 *
	 * @param name The name of the entry.
	 * @param data The entry data.
	 *
	 * @return The corresponding <code>URL</code>.
	 */
	public static final URL create(final String name, final byte[] data) {
		assert name != null;
		assert data != null;
		try {
			// Supplying the handler directly lets the "memory" protocol work without any
			// registered URLStreamHandler, which the URL constructor would otherwise reject as
			// unknown.
			return new URL("memory", null, -1, name, new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(final URL url) throws IOException {
					return new MemoryURLConnection(url, name, data);
				}
			});
		} catch (Exception e) {
			 // Any failure is rethrown unchecked, so callers need no checked exception.
			 throw new IllegalStateException("Failed to create memory url [" + name + "].", e);
		}
	}

	/**
	 * Creates a new instance of the <code>MemoryURL</code> class.
	 */
	private MemoryURL() {
		// nop
	}
}
