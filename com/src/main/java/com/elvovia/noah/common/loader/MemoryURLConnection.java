/*
 * Serves an in-memory byte array through the URLConnection API. The first connect wraps the data
 * in a stream, and getInputStream connects on demand. Every call then returns that same stream, so
 * a second reader continues where the first stopped.
 */
package com.elvovia.noah.common.loader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MemoryURLConnection extends URLConnection {
    private final String name;

    private final byte[] data;

    private InputStream is;

    public MemoryURLConnection(URL url, String name, byte[] data) {
        super(url);
        this.name = name;
        this.data = data;
    }

    public void connect() throws IOException {
        // Guarding on connected keeps repeated calls from replacing a stream that is already
        // partly read.
        if (connected) return;
        is = new ByteArrayInputStream(data);
        connected = true;
    }

    public int getContentLength() {
        return data.length;
    }

    public String getContentType() {
        return URLConnection.guessContentTypeFromName(name);
    }

    public synchronized InputStream getInputStream() throws IOException {
        connect();
        return is;
    }
}
