package com.elvovia.noah.server.messages;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.UserProfile;
import com.elvovia.noah.server.services.security.messages.LoginMessage;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet receiving, processing and answering NoahMessage instances
 */

public class NoahMessageServlet extends HttpServlet {

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -923378018124605689L;

	/**
	 * Default (singular) NoahMessage success response
	 */
	protected final static NoahMessage successResponse = new SuccessMessage();

	/**
	 * Default HTTP POST
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException if any servlet error occurs
	 * @throws IOException if any I/O exception occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		long startTime = System.currentTimeMillis();
		NoahMessage responseMessage = null;
		NodeContext appMessageContext = null;
		try {
			ServletContext sc = getServletContext();
			NoahMessage inboundMessage = (NoahMessage)ObjectToolsZip.streamToObject(request.getInputStream(), false);
			inboundMessage.setUserAddress(request.getRemoteAddr());
			HttpService hts = (HttpService)sc.getAttribute("jfx_httpservice");
			NoahSecurityService ss = (NoahSecurityService)hts.getServer().getSecurityService();
			if (inboundMessage instanceof LoginMessage) {
				responseMessage = ss.login((LoginMessage)inboundMessage);
			}
			else {
				UserProfile user = ss.getOnlineUser(inboundMessage.getSessionUID());
				user.ping();
				user.setInProcess(true);
				appMessageContext = (NodeContext)user.getSessionContext();
				appMessageContext.clearMessages();
				try {
					responseMessage = inboundMessage.process(appMessageContext);
				}
				finally {
					user.setInProcess(false);
					user.ping();
				}
				if (responseMessage == null) {
					// A new message per request, since the timestamp and app messages set below
					// are this request's.
					responseMessage = new SuccessMessage();
				}
			}
		}
		catch (Throwable t) {
			responseMessage = packException(t);
		}
		responseMessage.setTimestamp();
		if (appMessageContext != null) {
			responseMessage.setAppMessages(appMessageContext);
		}
		responseMessage.setActualServerTime(System.currentTimeMillis()-startTime);
		response.setContentType("application/octet-stream");
		ObjectToolsZip.objectToStream(responseMessage, response.getOutputStream(), false);
	}

	/**
	 * Packages an unknown thrown exception as a noah exception and creates a
	 * NoahExceptionMessage response to go back to the client
	 *
	 * @param t Throwable
	 * @return NoahExceptionMessage
	 */
	protected NoahExceptionMessage packException(Throwable t) {
		return new NoahExceptionMessage(NoahException.toNoahException(t));
	}

}
