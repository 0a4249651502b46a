/*
 * Serves rich client updates over HTTP GET, driven by the node and file parameters. node=client
 * with a file streams that file gzip-compressed; node=client without a file lists update files and
 * files in update directories with their modification times; node=version returns the node
 * version. Lists and version sit between [@@@@ and @@@@] markers in a minimal HTML page, and the
 * servlet context must hold the HTTP service under jfx_httpservice.
 */
package com.elvovia.noah.server.services.client;

import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.services.http.HttpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP servlet facilitating the delivery of rich client update jars. An
 * initial version or an updated version.
 */

public class ClientUpdateServlet extends HttpServlet {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -5991336980034713985L;

	/**
	 * Default URL path prefix for servlet
	 */
	protected static final String PREFIX = "/update";

	protected static final String SLASH = "/";

	protected static final String METHOD_GET = "GET";

	/**
	 * Default GET request
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException if any servlet error occurs
	 * @throws IOException if any I/O exception occurs
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		if (request.getMethod().equals(METHOD_GET)) {
			String node = request.getParameter("node");
			String file = request.getParameter("file");
			// Any other or missing node value writes nothing.
			if ("client".equals(node)) {
				if (file != null) {
					returnClientFile(file, request.getSession(), response);
				}
				else {
					returnClientFileList(response);
				}
			}
			else if ("version".equals(node)) {
				returnVersion(response);
			}
		}
	}

	/**
	 * Returns the client update file that has been specified, gzip compressed
	 */
	protected void returnClientFile(String file, HttpSession sc, HttpServletResponse response)
	throws IOException {
		// The split treats /, backslash and % as separators, % being what appendDirectoryFileList
		// puts in place of /; any '..' segment gets a 404 before the file is resolved.
		file = file.replace("%20", " ");
		for (String part : file.split("[/\\\\%]")) {
			if (part.equals("..")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		File specFile = FileTools.getUserDirFileSpec(file);
		if (specFile.exists() && specFile.canRead()) {
			String fname = specFile.getName();
			fname.substring(fname.lastIndexOf('.') + 1);
			response.setContentType("application/octet-stream");
			FileInputStream is = new FileInputStream(specFile);
			try {
				OutputStream ros = new GZIPOutputStream(response.getOutputStream());
				// The buffer size comes from the jfx_responsebuffersize servlet context attribute;
				// a missing attribute throws here while unboxing.
				byte[] buf = new byte[((Integer)sc.getServletContext().
					getAttribute("jfx_responsebuffersize")).intValue()];
				int numRead;
				// A zero-size buffer makes read return 0, ending the loop at once with an empty
				// gzip body.
				while ((numRead = is.read(buf)) > 0) {
					ros.write(buf, 0, numRead);
				}
				ros.flush();
				// Closing the gzip stream writes its trailer, without which the body cannot be
				// fully decompressed.
				ros.close();
			}
			finally {
				is.close();
			}
		}
		else {
			System.out.println("oops!");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected void appendFileList(ArrayList<String> fileList, Writer writer) throws IOException {
		for (String file : fileList) {
			File specFile = FileTools.getUserDirFileSpec(file);
			// Each entry is written as !name|lastModified, the leading ! being the only separator;
			// a missing file reports lastModified 0.
			writer.append('!');
			writer.append(file).append('|');
			writer.append(String.valueOf(specFile.lastModified()));
		}
	}

	protected void appendDirectoryFileList(ArrayList<String> folderList, Writer writer) throws IOException {
		for (String folder : folderList) {
			File[] specFiles = FileTools.getUserDirFolderSpec(folder).listFiles();
			// missing or unreadable folders contribute no files
			if (specFiles == null) {
				continue;
			}
			// Folders are sent with % for / plus a trailing %, e.g. lib/ext becomes lib%ext% and
			// its file a.jar is listed as !lib%ext%a.jar|time; only plain files directly in the
			// folder are listed.
			String prefix = folder.replace('/', '%');
			if (!prefix.endsWith("%")) {
				prefix += "%";
			}
			for (File fn : specFiles) {
				if (fn.isFile()) {
					writer.append('!');
					writer.append(prefix).append(fn.getName()).append('|');
					writer.append(String.valueOf(fn.lastModified()));
				}
			}
		}
	}

	/**
	 * Returns the client files available for update
	 */
	protected void returnClientFileList(HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();
		try {
			writer.append("<html>");
			writer.append("<head>").append("<title>Client File List</title>").append("</head>");
			writer.append("<body>");
			writer.append("[@@@@");
			HttpService service = (HttpService)getServletContext().getAttribute("jfx_httpservice");
			NoahClientService clientService = (NoahClientService)service.getServer().getClientService();
			appendFileList(clientService.getClientUpdateFiles(), writer);
			appendDirectoryFileList(clientService.getClientUpdateDirectories(), writer);
			writer.append("@@@@]");
			writer.append("</body>");
			writer.append("</html>");
		}
		catch (Exception e) {
			// Any failure, including a missing service attribute, reaches the container as an
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Returns the version of the server node.
	 */
	protected void returnVersion(HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();
		try {
			writer.append("<html>");
			// Uses the same wrapper and title as the file list page; only the text between the
			// markers differs.
			writer.append("<head>").append("<title>Client File List</title>").append("</head>");
			writer.append("<body>");
			writer.append("[@@@@");
			HttpService service = (HttpService)getServletContext().getAttribute("jfx_httpservice");
			writer.append(service.getServer().getNodeVersion());
			writer.append("@@@@]");
			writer.append("</body>");
			writer.append("</html>");
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}
}
