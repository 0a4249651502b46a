/*
 * Describes one client file by relative name and timestamp, parsed from a filename|timestamp spec,
 * and brings the local copy up to date over HTTP. updateFile first checks that the target stays
 * inside the given directory. It skips files that exist and whose logged timestamp matches, and
 * otherwise downloads the gzip-compressed body and writes it uncompressed. It then records the
 * timestamp in the log and as the file's modification time. The log changes only in memory here,
 * so the caller has to save it.
 */
package com.elvovia.medical.apps.pacs.launch;

import com.elvovia.noah.client.rich.task.ProgressReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class ClientFileSpec {

	String filename;
	long timestamp;

	protected ClientFileSpec() {

	}

	public ClientFileSpec(String spec) {
		// format of spec is:
		// filename | timestamp

		int p = spec.indexOf('|');
		// A '%' in the spec stands for '/', so lib%a.jar|123 gives filename lib/a.jar and
		// timestamp 123. A spec without '|' makes indexOf return -1, and substring then throws.
		filename = spec.substring(0, p).replace('%', '/');

		timestamp = Long.valueOf(spec.substring(p + 1));
	}

	public String getFilename() {
		return filename;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean updateFile(HttpClient client, String linkUrl, File dir, ClientFileUpdateLog log,
			ProgressReporter reporter) throws IOException {
		File file = new File(dir, filename);
		// Canonical paths resolve .. segments and links, so a name such as ../x is rejected before
		// anything is created or written.
		if (!isInsideDirectory(dir, file))
			throw new IOException("File " + filename + " lies outside of " + dir);

		long lastUpdate = log.getLastUpdateTimestamp(filename);
		// Returns false with no network access when nothing changed; a missing file is downloaded
		// even when the logged timestamp matches.
		if (lastUpdate == timestamp && file.exists())
			// no update since last run.
			return false;

		// Backslashes become forward slashes and spaces become %20; every other character passes
		// through as is.
		String downloadUrl = linkUrl + "&file=" + filename.replace('\\', '/').replace(" ", "%20");
		if (!file.exists())
			ensurePathToFileExists(file);

		GetMethod get = new GetMethod(downloadUrl);
		try {
			int status = client.executeMethod(get);
			if (status == HttpStatus.SC_OK) {
				byte buffer[] = new byte[8192];

				int nBufferSize = 8192;
				InputStream is = get.getResponseBodyAsStream();
				try {
					is = new GZIPInputStream(is);
					is = new BufferedInputStream(is, nBufferSize);
					FileOutputStream os = new FileOutputStream(file);
					try {
						int totalWrite = 0;
						int read;
						// Only the 0% and 100% messages are sent, with no intermediate progress.
						reporter.reportSubProgressMessage("0%");
						while ((read = is.read(buffer)) > 0) {
							os.write(buffer, 0, read);
							totalWrite += read;
						}
						reporter.reportSubProgressMessage("100%");

						// Forces the written bytes to disk before the log entry and modification
						// time are updated.
						os.getFD().sync();
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			} else {
				throw new IOException("Download of " + filename + " failed with status " + status);
			}
		} finally {
			get.releaseConnection();
		}

		log.setLastUpdateTimestamp(filename, timestamp);
		file.setLastModified(timestamp);
		return true;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		// The trailing separator keeps a directory such as /data/app from also matching a sibling
		// like /data/app2.
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	protected void ensurePathToFileExists(File file) throws IOException {
		// Collects every ancestor and then creates them from the root down, because mkdir makes
		// only one level at a time.
		Stack<File> dirs = new Stack<File>();
		File dir = file.getParentFile();
		while (dir != null) {
			dirs.push(dir);
			dir = dir.getParentFile();
		}
		while (!dirs.isEmpty()) {
			dir = dirs.pop();
			if (!dir.exists())
				dir.mkdir();
		}
	}

	public String toString() {
		return filename + " (" + new Date(timestamp) + ")";
	}

}
