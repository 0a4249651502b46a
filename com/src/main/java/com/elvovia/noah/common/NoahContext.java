/*
 * Per-call context handed through Noah code. It gives the current user, node and server,
 * server-side or client-side placement, running server tasks, entity-session state and a JDBC
 * connection. Its logging and exception methods mirror ApplicationNode's without the
 * message-filter argument. close ends the context and may throw.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.UserProfile;

import java.sql.Connection;

public abstract interface NoahContext
{
  public abstract long getUID();

  public abstract UserProfile getUser()
    throws NoahException;

  public abstract ApplicationNode getNode();

  public abstract ApplicationServer getServer();

  public abstract String getServerName();

  public abstract boolean isServerSide();

  public abstract boolean isClientSide();

  /**
   * Runs the task through the server and returns its result.
   */
  public abstract Object executeServerTask(ApplicationServerTask task)
    throws NoahException;

  public abstract boolean inEntitySession()
    throws NoahException;

  /**
   * Returns the JDBC connection that this context provides.
   */
  public abstract Connection getConnection()
    throws NoahException;

  public abstract void handleException(String key, String[] args)
    throws NoahException;

  public abstract void handleException(String key)
    throws NoahException;

  public abstract void handleException(String key, String[] args, Throwable exception)
    throws NoahException;

  public abstract void handleException(Throwable exception)
    throws NoahException;

  public abstract LogMessage[] logException(String key, String[] args, Throwable exception);

  public abstract LogMessage logException(Throwable exception);

  public abstract LogMessage logWarning(String key, String[] args);

  public abstract LogMessage logInfo(String key, String[] args);

  public abstract void log(LogMessage message);

  /**
   * Discards messages the context has collected, either all of them or those under one key.
   */
  public abstract void clearMessages();

  public abstract void clearMessage(String key);

  public abstract void close()
    throws NoahException;
}
