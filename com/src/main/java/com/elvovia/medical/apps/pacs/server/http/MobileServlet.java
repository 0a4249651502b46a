/*
 * Writes a plain HTML page with a login form and, once a user name arrives, that user's pending
 * examinations as short comma-separated rows. Only requests whose query string begins with
 * "worklist" get a body. appendWorkListApplet picks the form or the list and wraps either one
 * between appendHeader and appendFooter. The list comes from a client built against the local
 * application server with the submitted credentials, and that client is closed once the rows are
 * written.
 */
package com.elvovia.medical.apps.pacs.server.http;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PendingExamsFilter;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileServlet extends HttpServlet {
	
	private static final long serialVersionUID = -5289633953754988354L;

	public MobileServlet() {
		super();
	}
	
	/**
	 * Requests whose query is missing or starts differently end here with no content written.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html; charset=iso-8859-7");
		
		String query = req.getQueryString();
		// Form submissions add user and password after the leading field, so only the prefix is
		// checked.
		if ((query != null) && query.startsWith("worklist")) {
			appendWorkListApplet(req, resp);	
		}
	}
	
	protected void appendWorkListApplet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		PrintWriter writer = resp.getWriter();
		
		String user = req.getParameter("user");
		// A missing user parameter means the login form; an empty one still leads to a login
		// attempt.
		if (user == null) {
			appendHeader(writer, StringDictionary.getInstance().getString("Messages.Notify.Entry"));
			appendLogin(writer, req.getContextPath());
		}
		else {
			// The user name comes straight from the request and is escaped before it appears in
			// the heading.
			appendHeader(writer, StringDictionary.getInstance().getString("Messages.Notify.LooseEnds")+" <"+escapeHtml(user)+">");
			appendWorkList(writer, user, req.getParameter("password"));
		}
		appendFooter(writer);
	}
	
	protected void appendLogin(Writer writer, String context) throws IOException {
		writer.append("<form action=\""+context+"\" target=\"_self\">");
		// As the form's first input, this field makes the submitted query start with "worklist",
		// the prefix doGet looks for.
		writer.append("<input type=hidden name=worklist>");
		writer.append("<p>"+StringDictionary.getInstance().getString("Messages.Notify.User")+" <input type=text name=user></p>");
		writer.append("<p>"+StringDictionary.getInstance().getString("Collection.noah.security.UserProfiles.password")+" <input type=password name=password></p>");
		writer.append("<p><input type=submit value=\""+StringDictionary.getInstance().getString("Messages.Notify.Connection")+"\"></p>");
		writer.append("</form>");
	}
	
	protected void appendWorkList(final Writer writer, String user, String password) throws IOException {
		// The servlet context attribute holds the HTTP service, through which the running
		// application server is reached and passed to the client config as its local server.
		HttpService httpService = (HttpService) getServletContext().getAttribute("jfx_httpservice");
		ApplicationServer server = httpService.getServer();
		
		ApplicationClient srvClient = null;
		try
		{
			LocalClientConfig config = new LocalClientConfig(null);
			config.setNodeDescription("Console Client");
			config.setNodeVersion(PTSVersion.getVersionInfo());
			config.setHomeFolder(server.getHomeFolder());
			config.setLocalServer(server);
			config.setUserName(user);
			// a request without a password fails here and, like a failed login, lists nothing
			config.setUserPassword(password.toCharArray());
			config.setInDebugMode(server.inDebugMode());
			
			// The client is created with the submitted name and password, and its context carries
			// the user profile that the pending-exam filter uses.
			srvClient = Noah.createApplicationClient(config);
			NoahContext ctx = srvClient.getContext();
			
			UserProfile usr = ctx.getUser();
				
			EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
	
			EntityFindConstraints filter = (new PendingExamsFilter()).getFilter(ctx, exams, usr);
			
			// Each match of the pending filter is read as these four fields only.
			ValuesFindSet workList = exams.findValues(ctx, new String[] {"date", "time", "category.name", "state.name"}, filter, 20);
	
			int nWork = workList.getSize();
			SimpleDateFormat ft1 = new SimpleDateFormat ("dd/MM/yy");
			SimpleDateFormat ft2 = new SimpleDateFormat ("HH:mm");
			// getValuesAt is called with positions 1 through getSize().
			for (int i=1; i<=nWork; i++) {
				Values exam = workList.getValuesAt(ctx, i);
				
				writer.append("<hr>");
				writer.append(ft1.format(exam.getValue("date"))).append(",");			
				writer.append(ft2.format(exam.getValue("time"))).append(",");
				// A row shows the date as dd/MM/yy, the time as HH:mm, characters 5 to 8 of the
				// state name and the first four of the category name; for a category "CT", part
				// gives all of "CT".
				writer.append(part((String) exam.getValue("state.name"), 5, 9)).append(",");
				writer.append(part((String) exam.getValue("category.name"), 0, 4)).append(".");
			}
			
			writer.append("<hr>");
		}
		catch (Exception e) {
			return;
		}
		finally {
			// Closed whether the listing succeeded or not, provided creation got that far.
			if (srvClient != null)
				srvClient.close();
		}
			
	}
	
	/**
	 * Leaves html, body and a font element open for appendFooter to close; the heading is not
	 * escaped here, so request text must be escaped before it is passed in.
	 */
	protected void appendHeader(final Writer writer, String heading) throws IOException {
		writer.append("<html>");
		writer.append("<head>")
			.append("<title>PTS</title>")
			.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=iso-8859-7\" >")
			.append("</head>");
		writer.append("<body>");
		writer.append("<font face=\"Arial\">");
		writer.append("<p>PTS "+heading+"</p>");
	}

	protected void appendFooter(final Writer writer) throws IOException {
		writer.append("</font>");
		writer.append("</body>");
		writer.append("</html>");
	}

	// The characters from..to of a name, as many of them as it has
	private static String part(String name, int from, int to) {
		// Clamping both ends to the length avoids an index error: from 5 to 9 on "Done" becomes
		// substring(4, 4), an empty string.
		return name == null ? "" : name.substring(Math.min(from, name.length()), Math.min(to, name.length()));
	}

	// Escapes request-supplied text before it is written into the page
	private static String escapeHtml(String text) {
		// "&" is replaced before the others so the entities they produce are not escaped a second
		// time; "x>y" becomes "x&gt;y".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
