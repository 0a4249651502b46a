/*
 * Holds per-user state for one application node: the bound user and uid, a lazily opened JDBC
 * connection, a cache of entities read so far, and three stacks of logged messages split by
 * severity. Logging calls go to the node's logger with a "U(name)" prefix, drop earlier stacked
 * messages that share the new message's code, and then record the new messages. The
 * handleException variants log, record and rethrow as NoahException. onClose empties the cache,
 * unbinds the user and closes the connection, but it leaves the message stacks as they are.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.client.NoahApplicationClient;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.security.UserProfile;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Abstract class defining a context factoring common functionality for implementations defining a user context on a
 * specific node (client/server).
 */
public abstract class NodeContext implements NoahContext
{
	// user context state

	protected ApplicationNode node;
	protected UserProfile user;
	/**
	 * Long.MAX_VALUE means no user is bound; the constructor and onClose both reset it to that
	 * value.
	 */
	long uid;

	// collected messages by severity

	Stack<LogMessage> errors;
	Stack<LogMessage> warnings;
	Stack<LogMessage> infos;

	// store read entities for later retrieval

	HashMap<Long, HashMap<Long, Entity>> readCache;

	/**
	 * Opened on demand by getConnection, reused while open, and closed in onClose.
	 */
	Connection conn;

	public NodeContext(ApplicationNode node)
	{
		this.node = node;
		this.user = null;
		this.uid = Long.MAX_VALUE;
		errors = new Stack<LogMessage>();
		warnings = new Stack<LogMessage>();
		infos = new Stack<LogMessage>();
		readCache = new HashMap<Long, HashMap<Long, Entity>>();
	}

	/**
	 * Associate context with a user.
	 *
	 * @param uid  user identifier
	 * @param user user profile
	 */
	protected void bind(long uid, UserProfile user)
	{
		this.uid = uid;
		this.user = user;
	}

	public final long getUID()
	{
		return uid;
	}

	public UserProfile getUser() throws NoahException
	{
		// The user is null before bind is called and again after close.
		if (user == null) {
			throw new NoahException("CLI0006");
		}
		return user;
	}

	public ApplicationNode getNode()
	{
		return node;
	}

	public ApplicationServer getServer()
	{
		ApplicationNode n = getNode();
		// A server serves itself, and a client delegates to its local server; any other node type
		// yields null, so callers must check for it.
		if (n instanceof ApplicationServer) {
			return (ApplicationServer) n;
		}
		if (n instanceof NoahApplicationClient) {
			return ((NoahApplicationClient) n).getLocalServer();
		}
		return null;
	}

	public boolean inEntitySession() throws NoahException
	{
		boolean inSession = false;
		try {
			// If isClosed throws, handleException rethrows, so false here only ever means there is
			// no open connection.
			inSession = (conn != null && !conn.isClosed());
		}
		catch (Exception e) {
			handleException(e);
		}
		return inSession;
	}

	public Connection getConnection() throws NoahException
	{
		try {
			// A connection that is missing or was closed is replaced; when no server is reachable,
			// the field is returned unchanged.
			if (conn == null || conn.isClosed()) {
				ApplicationServer as = getServer();
				if (as != null) {
					conn = ((JdbcEntityBase)as.getSystemBase(this)).getConnection(this);
				}
			}
		}
		catch (Exception e) {
			handleException(e);
		}
		return conn;
	}

	protected Logger getLogger()
	{
		return getNode().getLogger();
	}

	protected String getLogContext()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("U(");
		try {
			// A failure in getName is swallowed so building the log prefix cannot throw; an
			// unbound context gives "U(?)".
			sb.append( (user != null)? user.getName() : "?" );
		}
		catch (Exception e) {}
		sb.append(")");
		return sb.toString();
	}

	public Entity getReadCache(JdbcEntityCollection collection, long uid) throws NoahException {
		EntityBase ebase = collection.getEntityBase(this);
		return getReadCache( ebase.getProviderUID(), ebase.getUID(), collection.getUID(), uid );
	}

	public Entity getReadCache(int providerID, long baseID, long collID, long uid) {
		// Folds the ids into one key: the low 16 bits of collID stay in bits 0 to 15, and the low
		// 12 bits of baseID move to bits 32 to 43. For example, base 5 and collection 7 give 7 |
		// (5 << 32), plus the provider term.
		long collUID = ((collID) & 65535l) | (((baseID & 4095l) << 32l) | (((providerID) & 15) << 56l));
		HashMap<Long, Entity> h = readCache.get( collUID );
		return (h != null)? h.get(uid) : null;
	}

	public Entity putReadCache(int providerID, long baseID, long collID, Entity entity) {
		// This must use the same packing as getReadCache, or stored entities will never be found.
		long collUID = ((collID) & 65535l) | (((baseID & 4095l) << 32l) | (((providerID) & 15) << 56l));
		HashMap<Long, Entity> h = readCache.get( collUID );
		if (h == null) {
			h = new HashMap<Long, Entity>();
			readCache.put(collUID, h);
		}
		// Keyed by the entity's own uid; the entity previously stored under that uid, or null, is
		// returned.
		return h.put( entity.getUID(), entity );
	}

	public void clearReadCache() {
		// Each inner map is emptied before the outer map is dropped.
		if (readCache != null && !readCache.isEmpty()) {
			Iterator<HashMap<Long, Entity>> i = readCache.values().iterator();
			while (i.hasNext()) {
				HashMap<Long, Entity> h = i.next();
				h.clear();
			}
			readCache.clear();
		}
	}

	public void handleException(String messageID, String[] args) throws NoahException
	{
		handleException(messageID, args, null);
	}

	public void handleException(String messageID) throws NoahException
	{
		handleException(messageID, null, null);
	}

	public void handleException(String messageID, String[] args, Throwable e) throws NoahException
	{
		LogMessage msg = null;
		LogMessage[] msgs = logException(messageID, args, e);
		// With two messages, the first carries the underlying exception and is recorded, and the
		// second becomes the message that is thrown.
		if (msgs.length == 2) {
			e = msgs[0].getException();
			addMessage( msgs[0] );
			msg = msgs[1];
		}
		else {
			msg = msgs[0];
		}
		// Keeps a single error per code on the stack.
		if (!containsErrorCode( msg.getCode() )) {
			addMessage( msg );
		}
		// Every path ends by throwing; the cause is attached when one exists.
		if (e != null) {
			throw new NoahException( msg, e );
		}
		else {
			throw new NoahException(msg);
		}
	}

	public void handleException(Throwable e) throws NoahException {
		LogMessage msg = logException(e);
		// When the node returns no message, there is nothing to report, and this is the only path
		// that returns without throwing.
		if (msg == null) {
			return;
		}
		if (!containsErrorCode( msg.getCode() )) {
			addMessage( msg );
		}
		// A NoahException is rethrown as it is, so its own message and stack trace are kept.
		if (e instanceof NoahException) {
			throw (NoahException) e;
		}
		else {
			throw new NoahException(msg);
		}
	}

	public LogMessage[] logException(String messageID, String[] args, Throwable e)
	{
		LogMessage[] msgs = getNode().logException( getLogContext(), messageID, args, e );
		// Stacked messages with the same code are dropped first, so logging a code again replaces
		// its old entry instead of piling up.
		for (int i = 0; i < msgs.length; i++) {
			LogMessage m = msgs[i];
			if (m.getCode() != null) {
				clearMessage( m.getCode() );
			}
		}
		return msgs;
	}

	public LogMessage logException(Throwable e)
	{
		LogMessage msg = getNode().logException( getLogContext(), e );
		if (msg != null && msg.getCode() != null) {
			clearMessage( msg.getCode() );
		}
		return msg;
	}

	public LogMessage logWarning(String messageID, String[] args)
	{
		LogMessage msg = getNode().logWarning( getLogContext(), messageID, args );
		if (msg != null) {
			addMessage(msg);
		}
		return msg;
	}

	public LogMessage logInfo(String messageID, String[] args)
	{
		LogMessage msg = getNode().logInfo( getLogContext(), messageID, args );
		if (msg != null) {
			addMessage(msg);
		}
		return msg;
	}

	public void log(LogMessage message)
	{
		getNode().log( getLogContext(), message );
		addMessage(message);
	}

	public void clearMessages()
	{
		errors.removeAllElements();
		warnings.removeAllElements();
		infos.removeAllElements();
	}

	public void clearMessage(String messageID)
	{
		Iterator i;

		// Iterator.remove lets matches be deleted during the scan; all three severities are
		// searched.
		for (i = errors.iterator(); i.hasNext();) {
			String mid = ((LogMessage) i.next()).getCode();
			if (mid != null && mid.equals(messageID)) {
				i.remove();
			}
		}
		for (i = warnings.iterator(); i.hasNext();) {
			String mid = ((LogMessage) i.next()).getCode();
			if (mid != null && mid.equals(messageID)) {
				i.remove();
			}
		}
		for (i = infos.iterator(); i.hasNext();) {
			String mid = ((LogMessage) i.next()).getCode();
			if (mid != null && mid.equals(messageID)) {
				i.remove();
			}
		}
	}

	protected void addMessage(LogMessage msg)
	{
		LogMessage[] lms;
		// A message with details is split apart. The parts are pushed last to first, so the
		// getters, which return the newest first, list messages of one severity in extraction
		// order.
		if (msg.getDetailMessage() != null) {
			lms = msg.extractDetails();
			for (int i = lms.length - 1; i >= 0; i--) {
				LogMessage lm = lms[i];
				// type 1 is an error; errors are not added twice
				if (lm.getType() != LogMessage.ERROR || (lm.getType() == LogMessage.ERROR && !containsErrorCode( lm.getCode() ))) {
					addMessageImpl( lm );
				}
			}
		}
		else {
			addMessageImpl(msg);
		}
	}

	protected void addMessageImpl(LogMessage msg) {
		switch (msg.getType()) {
			case LogMessage.ERROR: // error
				errors.push(msg);
				break;
			case LogMessage.WARNING: // warning
				warnings.push(msg);
				break;
			case LogMessage.INFORMATION: // info
				infos.push(msg);
				break;
			// Any unrecognised type is treated as an error.
			default:
				errors.push(msg);
		}
	}

	public LogMessage[] getErrors()
	{
		int size = errors.size();
		LogMessage[] msgs = new LogMessage[size];
		// Returns the newest first: pushing A, B, C yields [C, B, A].
		for (int i = 0; i < size; i++) {
			msgs[i] = errors.get(size - i - 1);
		}
		return msgs;
	}

	public LogMessage[] getWarnings()
	{
		int size = warnings.size();
		LogMessage[] msgs = new LogMessage[size];
		for (int i = 0; i < size; i++) {
			msgs[i] = warnings.get(size - i - 1);
		}
		return msgs;
	}

	public LogMessage[] getInfos()
	{
		int size = infos.size();
		LogMessage[] msgs = new LogMessage[size];
		for (int i = 0; i < size; i++) {
			msgs[i] = infos.get(size - i - 1);
		}
		return msgs;
	}

	protected boolean containsErrorCode(String messageID)
	{
		int size = errors.size();
		for (int i = 0; i < size; i++) {
			// Scans from the newest message; a null messageID never matches.
			String mid = errors.get(size - i - 1).getCode();
			if (mid != null && mid.equals(messageID)) {
				return true;
			}
		}
		return false;
	}

	protected void onClose() throws NoahException
	{
		clearReadCache();
		this.user = null;
		uid = Long.MAX_VALUE;
		// Close failures are ignored; the field stays set, but getConnection reopens it because
		// isClosed reports true.
		if (conn != null) {
			try {
				conn.close();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Subclasses extend closing by overriding onClose.
	 */
	public void close() throws NoahException
	{
		onClose();
	}

}
