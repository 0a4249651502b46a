/*
 * Receives submitted user form data by GET or POST and passes the whole request parameter map to
 * the server's "Setup" service. A POST is answered with a PDF that the servlet fetches from this
 * same HTTP server by path and streams back to the client for inline display; a GET gets no body.
 */
package com.elvovia.medical.apps.pacs.server.http;

import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.http.HttpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserFormsServlet extends HttpServlet {
	
	private static final long serialVersionUID = 7317562084541253287L;

	public UserFormsServlet() {
		super();
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("Accepted form data through GET");
		
		req.getQueryString();
		
		// The HTTP service comes from a servlet context attribute, and the Setup service is looked
		// up by name on the server it returns.
		HttpService httpService = (HttpService) getServletContext().getAttribute("jfx_httpservice");
		ApplicationServer server = httpService.getServer();
		SetupService setupService = (SetupService) server.getService("Setup"); 
		setupService.submitUserForm(req.getParameterMap());
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("Accepted form data through POST");
		
		req.getQueryString();
		
		HttpService httpService = (HttpService) getServletContext().getAttribute("jfx_httpservice");
		ApplicationServer server = httpService.getServer();
		SetupService setupService = (SetupService) server.getService("Setup"); 
		setupService.submitUserForm(req.getParameterMap());
		
		// Just forward the server's own pdf (its configured port) to the client
		URL url = new URL("http", "localhost", httpService.getPort(), "/pdfs/thanks.pdf");
	    URLConnection con = url.openConnection();
	    InputStream in = con.getInputStream();
	    OutputStream out = resp.getOutputStream();
	 
	    // These headers are set before any byte is copied, because they can no longer change once
	    // the response is committed.
	    resp.setContentType("application/pdf");
	    resp.setHeader("Content-Disposition", "inline; filename=\"" + "thanks.pdf" + "\"");
	 
	    final byte[] buf = new byte[8192];
	    int bytesRead;
	    try {
	      // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
	      // bytes read, so a short final chunk is not padded.
	      while ((bytesRead = in.read(buf, 0, buf.length)) > 0) {
	        out.write(buf, 0, bytesRead);
	      }
	    } finally {
	      // Closed in finally so the fetched stream is released even if writing to the client
	      // fails.
	      in.close();
	    }
	 
	    out.flush();
	    out.close();
		
	}
}
