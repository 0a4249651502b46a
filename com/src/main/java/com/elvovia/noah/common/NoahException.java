/*
 * Checked exception that carries a LogMessage, so a code and description travel with it.
 * getMessage returns that description, getCode returns the message's code, and static helpers find
 * the nearest code in a cause chain and wrap foreign throwables without double-wrapping.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.log.LogMessage;

import java.io.Serializable;
import java.util.ArrayList;

public class NoahException extends Exception
  implements Serializable
{
  private static final long serialVersionUID = -6569899292392116659L;
  LogMessage message;

  /**
   * Walks the cause chain to the first NoahException and returns its code, or null if there is
   * none. For example, a RuntimeException caused by a NoahException with code "E1" yields "E1".
   */
  public static String noahExceptionCode(Throwable ex)
  {
    while ((ex != null) && (!(ex instanceof NoahException)))
      ex = ex.getCause();
    if ((ex != null) && ((ex instanceof NoahException)))
      return ((NoahException)ex).getCode();
    return null;
  }

  /**
   * A NoahException is returned as is; anything else, including null, is wrapped.
   */
  public static NoahException toNoahException(Throwable ex) {
    if ((ex instanceof NoahException)) {
      return (NoahException)ex;
    }
    return new NoahException(ex);
  }

  protected NoahException(Throwable ex)
  {
    super(ex);
    this.message = LogMessage.exceptionToLogMessage(ex);
  }

  public NoahException(LogMessage message) {
    super(message.getDescription());
    this.message = message;
  }

  /**
   * The stored message is rebuilt from the given message and the cause, so it may differ from the
   * argument.
   */
  public NoahException(LogMessage message, Throwable ex) {
    super(message.getDescription(), ex);
    this.message = LogMessage.exceptionToLogMessage(message, ex);
  }

  public NoahException(String key, String[] args) {
    this(new LogMessage(LogMessage.ERROR, key, args));
  }

  public NoahException(String key, String[] args, Throwable ex) {
    this(new LogMessage(LogMessage.ERROR, key, args), ex);
  }

  public NoahException(String key) {
    this(new LogMessage(LogMessage.ERROR, key));
  }

  public String getCode() {
    return this.message.getCode();
  }

  public LogMessage getLogMessage() {
    return this.message;
  }

  public String getMessage()
  {
    return this.message.getDescription();
  }

  /**
   * Produces one line per exception in the cause chain, with NoahExceptions prefixed by their
   * code. For example, code "E1" caused by an IOException "disk" gives "(E1) " plus the
   * description, then "disk".
   */
  public String[] getMessageStack() {
    ArrayList stack = new ArrayList(5);
    Throwable ex = this;
    while (ex != null) {
      StringBuffer message = new StringBuffer();
      if ((ex instanceof NoahException)) {
        message.append("(").append(((NoahException)ex).getCode()).append(") ");
      }
      message.append(ex.getMessage());
      stack.add(message.toString());
      ex = ex.getCause();
    }
    int numOfLines = stack.size();
    String[] lines = new String[numOfLines];
    for (int i = 0; i < numOfLines; i++) {
      lines[i] = ((String)stack.get(i));
    }
    return lines;
  }
}
