/*
 * Contract for a running application node. It exposes identity and configuration, debug mode,
 * status listeners, logging and exception handling keyed by a message filter, and access to the
 * node's services. NoahApplicationNode implements the identity, listener and logging parts on top
 * of an ApplicationNodeConfig.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.server.services.Service;
import com.elvovia.noah.server.services.client.ClientService;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.entities.ObjectSerializer;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.security.SecurityService;

import java.io.File;

public abstract interface ApplicationNode
{
  public abstract String getNodeName();

  public abstract String getNodeDescription();

  public abstract String getNodeVersion();

  /**
   * Listeners get nodeStatusChanged with this node when its status changes.
   */
  public abstract void addStatusListener(ApplicationNodeStatusListener listener);

  public abstract void removeStatusListener(ApplicationNodeStatusListener listener);

  public abstract boolean inDebugMode();

  public abstract void setDebugMode(boolean inDebugMode);

  public abstract ApplicationNodeCustomConfig getCustomConfig();

  public abstract File getHomeFolder();

  public abstract Logger getLogger();

  public abstract ObjectSerializer getObjectSerializer();

  public abstract ObjectSerializer getLocalObjectSerializer();

  /**
   * In NoahApplicationNode these overloads log and then always throw a NoahException, never
   * returning normally.
   */
  public abstract void handleException(String msgFilter, String key, String[] args)
    throws NoahException;

  public abstract void handleException(String msgFilter, String key)
    throws NoahException;

  public abstract void handleException(String msgFilter, String key, String[] args, Throwable exception)
    throws NoahException;

  public abstract void handleException(String msgFilter, Throwable exception)
    throws NoahException;

  /**
   * In NoahApplicationNode this returns one message, or two when a non-Noah cause is given: the
   * cause's message first, then the keyed error.
   */
  public abstract LogMessage[] logException(String msgFilter, String key, String[] args, Throwable exception);

  public abstract LogMessage logException(String msgFilter, Throwable exception);

  public abstract LogMessage logWarning(String msgFilter, String key, String[] args);

  public abstract LogMessage logInfo(String msgFilter, String key, String[] args);

  public abstract void log(String msgFilter, LogMessage message);

  public abstract EntitiesService getEntitiesService();

  public abstract SecurityService getSecurityService();

  public abstract ClientService getClientService();

  public abstract ProcessService getProcessService();

  /**
   * Looks up a service by name, alongside the typed getters above.
   */
  public abstract Service getService(String serviceName);

  public abstract double getPerformanceFactor();

  public abstract int getConnectionIdleTimeout();
}
