/*
 * Starts a server with HTTP on a free port, logs in by posting a serialized login message to the
 * message service, then posts a server-task message that logs the same user off under that
 * session. A second test serializes objects with ObjectToolsZip and checks which of them the
 * reader accepts.
 */
package com.elvovia.noah.server.services.security.console;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.server.NoahApplicationServer;
import com.elvovia.noah.server.NoahServerJobsTest;
import com.elvovia.noah.server.ServerTaskMessage;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.messages.NoahExceptionMessage;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.messages.AuthenticatedMessage;
import com.elvovia.noah.server.services.security.messages.LoginMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A client logs in over HTTP at /NoahMessageService, and the admin console's LogOffUser ends
 * its session.
 */
public class RemoteLoginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static NoahMessage send(int port, NoahMessage message) throws Exception {
		// The trailing slash is part of the service path used by both tests' messages.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/NoahMessageService/").openConnection();
		// setDoOutput makes the connection send the serialized message as the request body; the
		// reply body is read back as a NoahMessage.
		c.setDoOutput(true);
		ObjectToolsZip.objectToStream(message, c.getOutputStream(), false);
		return (NoahMessage) ObjectToolsZip.streamToObject(c.getInputStream(), false);
	}

	@Test
	public void remoteLoginAndLogOff() throws Exception {
		// Loads the class for its static initialisation before the server starts.
		Class.forName("com.elvovia.noah.SetUp");
		// Binds port 0 to get a free port from the system, then closes it so the server can take
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		NoahApplicationServer server = NoahServerJobsTest.startServer(folder.getRoot(), port);
		try {
			NoahSecurityService security = (NoahSecurityService) server.getSecurityService();
			// The reply is an AuthenticatedMessage whose session UID the server must now list as
			// online.
			long session = ((AuthenticatedMessage) send(port, new LoginMessage("admin", "admin".toCharArray()))).getSessionUID();
			assertTrue(security.isUserOnline(session));

			NoahMessage logOff = ServerTaskMessage.msgExecuteServerTask(new JSecurityConsole.LogoutUsersTask(new ArrayList<String>(Collections.singleton("admin"))));
			// The task message carries the session UID, so the server runs it for the logged-in
			// user, whose own session it ends.
			logOff.setSessionUID(session);
			send(port, logOff);
			assertFalse(security.isUserOnline(session));
		} finally {
			server.shutDown();
		}
	}

	@Test
	public void messageReaderRefusesClassesOutsideTheMessages() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A list holding a URI: reading it back must fail with an IOException, since URI is not
		// one of the message classes.
		ObjectToolsZip.objectToStream(new ArrayList<Object>(Collections.singleton(URI.create("http://localhost/"))), body, false);
		assertThrows(IOException.class, () -> ObjectToolsZip.streamToObject(new ByteArrayInputStream(body.toByteArray()), false));
		// an error reply still reads with the exception that caused it
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		ObjectToolsZip.objectToStream(new NoahExceptionMessage(NoahException.toNoahException(new SocketTimeoutException())), reply, false);
		assertTrue(ObjectToolsZip.streamToObject(new ByteArrayInputStream(reply.toByteArray()), false) instanceof NoahExceptionMessage);
	}
}
