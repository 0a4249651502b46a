/*
 * Base node that takes identity and debug settings from a private copy of its config. It keeps an
 * ordered list of status listeners, and it turns logging and exception calls into LogMessages sent
 * to whatever logger the subclass supplies. handleException always logs through logException first
 * and then throws, so a message is recorded even when the caller lets the exception propagate. A
 * null logger turns logging into a no-op, but the messages are still built and returned.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.log.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

public abstract class NoahApplicationNode
  implements ApplicationNode
{
  protected ApplicationNodeConfig config;
  /**
   * Guarded by its own monitor in add, remove and fire.
   */
  private LinkedList<ApplicationNodeStatusListener> statusListeners;

  public NoahApplicationNode(ApplicationNodeConfig config)
  {
    // Cloning keeps later changes to the caller's config, such as debug mode, apart from this
    // node, though the custom config object is still shared.
    this.config = config.clone();
    this.statusListeners = new LinkedList();
  }

  public String getNodeName() {
    return this.config.getNodeName();
  }

  public String getNodeDescription() {
    return this.config.getNodeDescription();
  }

  public String getNodeVersion() {
    return this.config.getNodeVersion();
  }

  public String getNodeCopyright() {
    return this.config.getNodeCopyright();
  }

  public void setDebugMode(boolean inDebugMode) {
    this.config.setInDebugMode(inDebugMode);
  }

  public File getHomeFolder() {
    return this.config.getHomeFolder();
  }

  public boolean inDebugMode() {
    return this.config.isInDebugMode();
  }

  /**
   * Duplicates are ignored, and listeners are kept in the order they were added.
   */
  public void addStatusListener(ApplicationNodeStatusListener listener)
  {
    synchronized (this.statusListeners) {
      if (!this.statusListeners.contains(listener)) {
        this.statusListeners.addLast(listener);
      }
    }
  }

  public void removeStatusListener(ApplicationNodeStatusListener listener)
  {
    synchronized (this.statusListeners) {
      this.statusListeners.remove(listener);
    }
  }

  /**
   * Listeners run while the list lock is held and the list is being iterated. A listener must not
   * add or remove listeners from inside nodeStatusChanged, or iteration fails with
   * ConcurrentModificationException.
   */
  protected void fireStatusChangedEvent()
  {
    synchronized (this.statusListeners) {
      for (ApplicationNodeStatusListener listener : this.statusListeners) {
        listener.nodeStatusChanged(this);
      }
    }
  }

  /**
   * Unwraps exactly one level of InvocationTargetException, as thrown by reflective calls, so the
   * real cause is logged.
   */
  protected Throwable getActualException(Throwable exception) {
    if ((exception != null) && 
      ((exception instanceof InvocationTargetException))) {
      exception = ((InvocationTargetException)exception).getTargetException();
    }

    return exception;
  }

  public void handleException(String msgFilter, String key, String[] args)
    throws NoahException
  {
    handleException(msgFilter, key, args, null);
  }

  public void handleException(String msgFilter, String key)
    throws NoahException
  {
    handleException(msgFilter, key, null, null);
  }

  /**
   * When logException returns two messages, the first carries the unwrapped non-Noah cause, which
   * is attached to the thrown exception. With a single message the NoahException has no cause,
   * including when the given exception was itself a NoahException.
   */
  public void handleException(String msgFilter, String key, String[] args, Throwable exception)
    throws NoahException
  {
    LogMessage[] messages = logException(msgFilter, key, args, exception);

    LogMessage logMessage = null;
    Throwable throwable = null;
    if (messages.length == 2) {
      throwable = messages[0].getException();
      logMessage = messages[1];
    }
    else {
      logMessage = messages[0];
    }
    if (throwable != null)
      throw new NoahException(logMessage, throwable);
    throw new NoahException(logMessage);
  }

  /**
   * Returns quietly when there is no exception. Otherwise it rethrows it, passing a NoahException
   * through unchanged and wrapping anything else.
   */
  public void handleException(String msgFilter, Throwable exception)
    throws NoahException
  {
    LogMessage message = logException(msgFilter, exception);
    if (message == null) {
      return;
    }
    throw NoahException.toNoahException(message.getException());
  }

  /**
   * A NoahException cause is not logged as its own message here; only other causes are, each
   * before the keyed ERROR message.
   */
  public LogMessage[] logException(String msgFilter, String key, String[] args, Throwable exception)
  {
    Logger logger = getLogger();

    exception = getActualException(exception);
    LogMessage exceptionMessage = null;
    if ((exception != null) && (!(exception instanceof NoahException))) {
      exceptionMessage = LogMessage.exceptionToLogMessage(exception);
      if (logger != null) {
        logger.log(msgFilter, exceptionMessage);
      }

    }

    LogMessage logMessage = new LogMessage(LogMessage.ERROR, key, args);

    if (logger != null) {
      logger.log(msgFilter, logMessage);
    }
    if (exceptionMessage != null) {
      return new LogMessage[] { exceptionMessage, logMessage };
    }
    return new LogMessage[] { logMessage };
  }

  /**
   * Unlike the keyed overload, this logs a NoahException too; it returns null only for a null
   * exception.
   */
  public LogMessage logException(String msgFilter, Throwable exception)
  {
    exception = getActualException(exception);
    LogMessage exceptionMessage = null;
    if (exception != null) {
      exceptionMessage = LogMessage.exceptionToLogMessage(exception);
      Logger logger = getLogger();
      if (logger != null) {
        logger.log(msgFilter, exceptionMessage);
      }
    }
    return exceptionMessage;
  }

  public LogMessage logWarning(String msgFilter, String key, String[] args)
  {
    LogMessage logMessage = new LogMessage(LogMessage.WARNING, key, args);

    Logger logger = getLogger();
    if (logger != null) {
      logger.log(msgFilter, logMessage);
    }
    return logMessage;
  }

  public LogMessage logInfo(String msgFilter, String key, String[] args)
  {
    LogMessage logMessage = new LogMessage(LogMessage.INFORMATION, key, args);

    Logger logger = getLogger();
    if (logger != null) {
      logger.log(msgFilter, logMessage);
    }
    return logMessage;
  }

  public void log(String msgFilter, LogMessage message)
  {
    Logger logger = getLogger();
    if (logger != null)
      logger.log(msgFilter, message);
  }
}
