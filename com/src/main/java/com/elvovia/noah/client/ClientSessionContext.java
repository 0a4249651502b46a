/*
 * Holds one client's session with a remote server over HTTP: each message is serialized into a
 * shared buffer, posted to the server's NoahMessageService path through a lazily built HttpClient,
 * and the reply is deserialized, its log messages merged and any exception reply processed.
 * sendMessage lets one message through at a time behind a lock, waiting at most the idle timeout
 * for it. sendMessageImpl logs in first whenever getUID() returns Long.MAX_VALUE. A successful
 * login binds a user profile to the server's session UID and, for remote non-debug clients, starts
 * a keep-alive timer that pings after a quiet spell of half the server's inactivity limit. The
 * status field goes IDLE, OPENING, OPEN during login and CLOSING, CLOSED during close; a failed
 * send outside debug mode closes the context and asks the client to update its status.
 */
package com.elvovia.noah.client;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.Noah;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.ObjectToolsZip;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.ServerTaskMessage;
import com.elvovia.noah.server.messages.NoahExceptionMessage;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.messages.PingMessage;
import com.elvovia.noah.server.messages.PongMessage;
import com.elvovia.noah.server.services.security.messages.AuthenticatedMessage;
import com.elvovia.noah.server.services.security.messages.LoginMessage;
import com.elvovia.noah.server.services.security.messages.LogoutMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * The context of client objects.<br>
 * 
 */
public class ClientSessionContext extends NodeContext
{
    /**
     * Values of status: login moves it to OPENING, then OPEN, or back to IDLE on failure; close
     * moves it to CLOSING, then CLOSED.
     */
    protected static final int IDLE = 0;
    protected static final int OPENING = 1;
    protected static final int OPEN = 2;
    protected static final int CLOSING = 3;
    protected static final int CLOSED = 4;

    /**
     * The proxy used to use the Noah client
     */
    String proxyHost;
    /**
     * connectionIdleTimeout is in milliseconds: it bounds the wait for the send lock and the
     * connect time, and is the lower bound of the socket read timeout.
     */
    int proxyPort, connectionIdleTimeout;

    /**
     * Only the first of the URLs given to the constructor; cleared on close, after which
     * sendMessage refuses to send.
     */
    private URL serverURL;
    private String userName;
    /**
     * Sent in every LoginMessage and dropped on close.
     */
    private char[] userPassword;
    /**
     * Built on the first getConnection call and reused by every request afterwards.
     */
    private HttpClient httpClient;

    /**
     * The name of the server (gathered during login)
     */
    String serverName;

    /**
     * Used to compute connection speed
     */
    double connectionSpeedsSum;
    /**
     * Divisor for connectionSpeedsSum in getConnectionSpeed; a zero count yields a zero speed.
     */
    int messageCount;

    /**
     * Timing of keep alive messages
     */
    long lastMessageTime, keepAlivePeriod;
    /**
     * Created by setupKeepAlive on the Swing thread; cancelled and cleared in onClose.
     */
    Timer keepAliveTimer;

    /**
     * Written by login and close without holding sendLock; volatile makes each write visible to
     * other threads.
     */
    volatile int status;
    /**
     * True while sendMessageImpl runs; ping reads it to skip keep-alive pings during a send.
     */
    AtomicBoolean sendingMessage;

    /**
     * Lets one message be in flight at a time, which the shared messageBuffer needs. It must stay
     * reentrant, because login calls sendMessage from inside sendMessageImpl while the lock is
     * already held.
     */
    Lock sendLock;

    /**
     * Reusable buffer for message serialization
     */
    byte[] messageBuffer;

    /**
     * Constructor
     */
    protected ClientSessionContext(final ApplicationClient client,
				   long uid,
				   URL[] serverURLs,
				   String proxyHost,
				   int proxyPort,
				   String userName, char[] userPassword)
	throws NoahException
    {
	super(client);
	this.proxyHost = proxyHost;
	this.proxyPort = proxyPort;
	// Debug clients take the idle timeout from the global debug setting instead of the client's
	// own.
	if (client.inDebugMode())
	{
	    connectionIdleTimeout = Noah.getConnectionIdleTimeoutDebug();
	}
	else
	    connectionIdleTimeout = client.getConnectionIdleTimeout();

	// An empty array throws ArrayIndexOutOfBoundsException here.
	this.serverURL = serverURLs[0];
	this.userName = userName;
	this.userPassword = userPassword;
	httpClient = null;
	connectionSpeedsSum = 0.0;
	messageCount = 0;
	lastMessageTime = 0;
	keepAlivePeriod = 0;
	status = IDLE;
	sendingMessage = new AtomicBoolean(false);
	sendLock = new ReentrantLock();
	// 32 KB buffer handed to a new BufferOutputStream on each send; it is shared, so sends must
	// stay under sendLock.
	messageBuffer = new byte[1024 * 32];
    }

    /**
     * Gets the clients connectionSpeed
     */
    public String getConnectionSpeed()
    {
	// Mean speed per message, e.g. a sum of 300000 over 3 messages gives 100000; the cast to long
	// drops any fraction.
	final double av = messageCount > 0 ? connectionSpeedsSum / messageCount : 0;
	return FileTools.sizeToBytes((long) av) + "/sec";
    }

    /**
     * Executes a server task remotely
     * 
     * @param task
     * The task to be remotely executed
     * @return the outcome of the task
     * @throws NoahException
     */
    public Object executeServerTask(final ApplicationServerTask task)
	throws NoahException
    {
	// Wraps the task in a ServerTaskMessage and unwraps the return value; a reply that is not a
	// ServerTaskMessage fails the cast.
	return ((ServerTaskMessage) sendMessage(ServerTaskMessage
	    .msgExecuteServerTask(task))).getReturnValue();
    }

    /**
     * Tries to cleanly reconnect the client
     */
    protected void forceReconnect()
    {
	// Errors from close are ignored so that the status update always runs.
	try
	{
	    close();
	}
	catch (final Throwable e)
	{
	}
	((NoahApplicationClient) node).updateStatus();
    }

    /**
     * Perform an HTTP GET operation on a specific noah server
     */
    public Object perfomHttpGet(String path, ApplicationClient.HttpResponseHandler handler, int timeoutSecs)
	throws NoahException
    {
	Object result = null;
	GetMethod getMethod = null;
	try
	{
	    // getConnection raises the socket read timeout to timeoutSecs when that exceeds the idle
	    // timeout.
	    final HttpClient httpClient = getConnection(timeoutSecs);
	    getMethod = new GetMethod(getServerURLPrefix() + path);
	    final int statusCode = httpClient.executeMethod(getMethod);
	    // Any status other than 200 becomes an IOException, which the catch turns into a
	    // NoahException like every other failure.
	    if (statusCode != HttpStatus.SC_OK)
		throw new IOException("HTTP Error " + statusCode);

	    // Buffers at least 16 KB, or the connection manager's receive buffer size when that is
	    // larger.
	    final int bufferSize = Math.max(httpClient
		.getHttpConnectionManager().getParams().getReceiveBufferSize(),
		1024 * 16);
	    // The handler must finish with the stream before returning, because the connection is
	    // released in finally right afterwards.
	    result = handler.handle(this, new BufferedInputStream(
		getMethod.getResponseBodyAsStream(), bufferSize));
	}
	catch (final Exception e)
	{
	    throw NoahException.toNoahException(e);
	}
	finally
	{
	    // Null when getConnection or the GetMethod constructor threw, so there is nothing to
	    // release.
	    if (getMethod != null)
		getMethod.releaseConnection();
	}
	return result;
    }

    /**
     * Perform an HTTP POST operation on a specific noah server
     */
    public Object perfomHttpPost(String path,
				 InputStream stream,
				 int length,
				 ApplicationClient.HttpResponseHandler handler,
				 int timeoutSecs)
	throws NoahException
    {
	PostMethod httpPost = null;
	Object result = null;
	try
	{
	    final HttpClient httpClient = getConnection(timeoutSecs);
	    httpPost = new PostMethod(getServerURLPrefix() + path);
	    // The body is read from the caller's stream, and length is declared as its size.
	    httpPost.setRequestEntity(new InputStreamRequestEntity(stream, length,
		"application/octet-stream"));
	    final int statusCode = httpClient.executeMethod(httpPost);
	    // Without a handler the whole body is returned as a String; with one, the handler's result
	    // is returned.
	    if (statusCode != HttpStatus.SC_OK)
		throw new IOException("HTTP Error " + statusCode);
	    else if (handler == null)
		result = httpPost.getResponseBodyAsString();
	    else
	    {
		final int bufferSize = Math.max(httpClient
		    .getHttpConnectionManager().getParams().getReceiveBufferSize(),
		    1024 * 16);
		result = handler.handle(this, new BufferedInputStream(
		    httpPost.getResponseBodyAsStream(), bufferSize));
	    }
	}
	catch (final Exception e)
	{
	    throw NoahException.toNoahException(e);
	}
	finally
	{
	    if (httpPost != null)
		httpPost.releaseConnection();
	}
	return result;
    }

    /**
     * Sends a message to the current server
     * 
     * @param message
     * The message to be sent
     * @throws NoahException
     */
    public NoahMessage sendMessage(NoahMessage message)
	throws NoahException
    {
	// serverURL is null after onClose, so a closed context refuses to send.
	if (serverURL == null)
	    throw new NoahException("CLI0014");
	NoahMessage value = null;
	boolean gotIt = false;
	try
	{
	    // Waits at most connectionIdleTimeout ms for the send in progress; the assignment records
	    // whether an unlock is owed.
	    if (!(gotIt = sendLock.tryLock(connectionIdleTimeout, TimeUnit.MILLISECONDS)))
		throw new NoahException("CLI0007");
	    value = sendMessageImpl(message);
	}
	catch (final Exception e)
	{
	    // Failures, the lock timeout included, go to handleException; value stays null if that
	    // call returns.
	    handleException(e);
	}
	finally
	{
	    // A tryLock that timed out holds nothing, so only a successful acquire is released.
	    if (gotIt)
		sendLock.unlock();
	}
	return value;
    }

    /**
     * Return the appropriate server URL prefix
     */
    protected String getServerURLPrefix()
	throws Exception
    {
	String path = serverURL.toExternalForm();
	if (serverURL.getPort() == 80)
	    path = serverURL.getProtocol() + "://" + serverURL.getHost();

	return path;
    }

    /**
     * Sends a message to the current server
     * 
     * @param message
     * The message to be sent
     * @throws NoahException
     */
    protected NoahMessage sendMessageImpl(NoahMessage message)
	throws NoahException
    {
	NoahMessage response = null;
	final long startTime = System.currentTimeMillis();
	// Read before sending so that a Long.MAX_VALUE UID can trigger the login below.
	final long currentUID = getUID();
	// Keep-alive pings are skipped while this is set; finally clears it.
	sendingMessage.set(true);
	try
	{
	    // Other messages use 0, so the read timeout falls back to connectionIdleTimeout; task
	    // messages can raise it with their own send timeout.
	    int timeout = 0;
	    if (message instanceof ServerTaskMessage)
		timeout = Math.max(timeout,
		    ((ServerTaskMessage) message).getSendTimoutSecs());
	    final HttpClient httpClient = getConnection(timeout);
	    // LoginMessage is excluded because login sends one through this method; login reenters
	    // sendMessage, which the reentrant sendLock allows.
	    if (currentUID == Long.MAX_VALUE && !(message instanceof LoginMessage))
		login();

	    // getUID() is read again because login may have bound a new session UID.
	    message.setSessionUID(getUID());
	    // Set before posting so the keep-alive timer counts this send as activity.
	    lastMessageTime = System.currentTimeMillis();

	    final String prefix = getServerURLPrefix();
	    final PostMethod httpPost = new PostMethod(prefix + "/"
		+ "NoahMessageService" + "/");

	    try
	    {
		// Create the buffered stream
		final BufferOutputStream stream = new BufferOutputStream(
		    messageBuffer);
		// Serializes into the shared buffer; only the first stream.size() bytes are posted.
		ObjectToolsZip.objectToStream(message, stream, false);
		httpPost.setRequestEntity(new BufferRequestEntity(stream
		    .toByteArray(), 0, stream.size(), "application/octet-stream"));
		final int statusCode = httpClient.executeMethod(httpPost);
		// Any other status leaves response null, which becomes the invalid response IOException
		// below.
		if (statusCode == HttpStatus.SC_OK)
		    response = (NoahMessage) ObjectToolsZip.streamToObject(httpPost
			.getResponseBodyAsStream(), false);
	    }
	    finally
	    {
		httpPost.releaseConnection();
	    }

	    if (response == null)
		throw new IOException("invalid response");
	}
	catch (final Throwable e)
	{
	    // Skipped while status is CLOSING, so a logout that fails during close does not close the
	    // context again.
	    if (!((ApplicationClient) node).inDebugMode() && status != CLOSING)
		forceReconnect();

	    handleException("CLI0014", null, e);
	}
	finally
	{
	    sendingMessage.set(false);
	}

	// Eventually dump log messages
	addMessages(response.getWarnings());
	// Server warnings and infos are added to this context before any exception reply is processed.
	addMessages(response.getInfos());

	// At this stage record the elapsed time
	response.setPerceivedServerTime(System.currentTimeMillis() - startTime);

	// Exception replies are processed only after the elapsed time is set; for the invalid-session
	// code the context is closed first.
	if (response instanceof NoahExceptionMessage)
	{
	    final String code = ((NoahExceptionMessage) response).getMessageCode();
	    if (code != null && code.equals("SEC0006"))
	    {
		// invalid session
		forceReconnect();
	    }
	    response.process(this);
	}
	// Return
	return response;
    }

    /**
     * A null array is ignored; otherwise each message is added in order.
     */
    protected void addMessages(LogMessage[] messages)
    {
	if (messages == null)
	    return;
	for (int i = 0; i < messages.length; i++)
	    addMessage(messages[i]);
    }

    /**
     * Tries to login to the current server
     * 
     * @exception NoahException
     * in case of issue
     */
    protected void login()
	throws NoahException
    {
	// OPENING while the handshake runs; any failure resets it to IDLE and rethrows a
	// NoahException.
	status = OPENING;
	try
	{
	    final LoginMessage loginMessage = new LoginMessage(userName, userPassword);
	    logInfo("CLI0003", new String[]{userName});
	    // Since this is a LoginMessage, the reentrant send does not trigger another login.
	    final NoahMessage response = sendMessage(loginMessage);
	    // Any other reply is handed to its own process method instead.
	    if (response instanceof AuthenticatedMessage)
	    {
		// Binds the user profile under the UID issued by the server; keep-alive then starts only
		// for non-debug clients without a local server.
		final AuthenticatedMessage am = (AuthenticatedMessage) response;
		// Create a user context for the user
		bind(am.getSessionUID(), new UserProfileProxy(this, userName,
		    am.getRoleNames(),
		    am.getPersonRef(), am.getGroupsInfo(),
		    am.getSubordinates()));
		// Save server name
		serverName = am.getServerName();

		// Setup the keep alive for remote servers
		if (!getNode().inDebugMode() && ((ApplicationClient) getNode()).getLocalServer() == null)
		    setupKeepAlive(am.getMaxUserInactivitySecs());

		// Trace
		PtsAuditRecord.applicationAccess(this, 16);

		logInfo("CLI0004", new String[]{userName});
	    }
	    else
		response.process(this);
	    // Also reached when the reply was not an AuthenticatedMessage and its process call
	    // returned.
	    status = OPEN;
	}
	catch (NoahException ne)
	{
	    status = IDLE;
	    throw ne;
	}
	catch (final Throwable e)
	{
	    status = IDLE;
	    throw NoahException.toNoahException(e);
	}
    }

    /**
     * Setup the keep alive for remote servers
     * 
     * @param maxUserInactivitySecs
     * User inactivity in seconds
     */
    protected void setupKeepAlive(final int maxUserInactivitySecs)
    {
	// The timer is created later on the Swing event thread, so keepAliveTimer can still be null
	// just after login returns.
	SwingUtilities.invokeLater(new Runnable()
	{
	    public void run()
	    {
		// User inactivity is in seconds, keepAlive period in ms,
		// check at half of the period
		keepAlivePeriod = maxUserInactivitySecs * 1000 / 2;
		// E.g. 1800 s of allowed inactivity gives keepAlivePeriod 900000 ms; the timer fires first
		// after 450000 ms, then every 900000 ms.
		keepAliveTimer = new Timer("KeepAlive");
		keepAliveTimer.scheduleAtFixedRate(new TimerTask()
		{
		    public void run()
		    {
			// No ping when a message went out within the last period, e.g. 300000 ms ago against
			// 900000 ms.
			if (System.currentTimeMillis() - lastMessageTime < keepAlivePeriod)
			    return;

			try
			{
			    // Ping failures are swallowed so the timer thread keeps running.
			    ping();
			}
			catch (final Exception e)
			{
			}
		    }
		}, keepAlivePeriod / 2, keepAlivePeriod);
	    }
	});
    }

    /**
     * Gets the http client, configured with the given socket timeout in seconds
     */
    protected HttpClient getConnection(int timeoutSecs)
	throws NoahException
    {
	// The client, its connection manager and its proxy are created once, but the connection params
	// below are rebuilt on every call.
	if (httpClient == null)
	{
	    if (serverURL == null)
		throw new RuntimeException(new NoahException("CLI0002"));

	    // Create an http client
	    HttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
	    httpClient = new HttpClient(httpConnectionManager);
	    // Requests go through the proxy given at login, if any.
	    if (proxyHost != null)
		httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
	}

	// Setup connection
	final HttpConnectionManager httpConnectionManager = httpClient
	    .getHttpConnectionManager();
	// Fresh params replace the shared manager's, so the latest caller's timeout applies to later
	// requests of every caller.
	final HttpConnectionManagerParams params = new HttpConnectionManagerParams();
	// Allows 32 connections per host and 32 in total.
	params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, 32);
	params.setMaxTotalConnections(32);
	params.setConnectionTimeout(connectionIdleTimeout);
	// E.g. an idle timeout of 30000 ms with 60 s gives 60000 ms, and 0 s keeps 30000 ms.
	params.setSoTimeout(Math.max(connectionIdleTimeout, timeoutSecs * 1000));
	httpConnectionManager.setParams(params);

	return httpClient;
    }

    /**
     * Pings the current server and returns its node version
     */
    public String ping()
	throws NoahException
    {
	// Check is already sending a message
	if (sendingMessage.get())
	    return null;

	// Returns null without sending while another send is in flight, and null for any reply that is
	// not a PongMessage.
	NoahMessage resp = sendMessage(new PingMessage());
	if (resp instanceof PongMessage)
	    return ((PongMessage) resp).getNodeVersion();
	return null;
    }

    /**
     * Logs the current user out of the server
     * 
     * @exception NoahException
     * in case of issue
     */
    protected void logout()
	throws NoahException
    {
	// A logout is sent only when a user is bound, followed by the audit record and the log entry.
	if (getUser() != null)
	{
	    final String userName = getUser().getName();
	    sendMessage(new LogoutMessage(userName));
	    PtsAuditRecord.applicationAccess(this, 32);
	    logInfo("CLI0005", new String[]{userName});
	}
    }

    public URL getCurrentServerURL()
    {
	return serverURL;
    }

    public String getServerName()
    {
	return serverName;
    }

    public boolean isServerSide()
    {
	return false;
    }

    public boolean isClientSide()
    {
	return true;
    }

    protected void onClose()
	throws NoahException
    {
	// Logout failures are only logged, so the timer is still cancelled and the fields are cleared.
	try
	{
	    logout();
	}
	catch (final Exception e)
	{
	    logException(e);
	}
	if (keepAliveTimer != null)
	{
	    // cancel stops further pings, and purge removes the cancelled task from the timer queue.
	    keepAliveTimer.cancel();
	    keepAliveTimer.purge();
	    keepAliveTimer = null;
	}
	// Clearing serverURL makes later sendMessage calls fail with code CLI0014.
	proxyHost = null;
	serverURL = null;
	userName = null;
	userPassword = null;
	super.onClose();
    }

    public void close()
	throws NoahException
    {
	// Repeated or nested calls return at once, including the forceReconnect that a failing send
	// can trigger during close.
	if (status == CLOSING || status == CLOSED)
	    return;

	status = CLOSING;
	try
	{
	    super.close();
	}
	finally
	{
	    // Set in finally, so the context ends CLOSED even when super.close throws.
	    status = CLOSED;
	}
    }
}
