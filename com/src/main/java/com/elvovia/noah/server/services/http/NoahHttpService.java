/*
 * Runs an embedded Jetty server for the application server, assembled at start from servlets and
 * static folders registered by context path. The constructor registers the message servlet and the
 * www folder at the root path. start resolves the port, creates one socket connector, and installs
 * a handler collection. That collection holds web-app contexts for the aliases, session-enabled
 * servlet contexts carrying this service and the buffer sizes as attributes, and four fixed web
 * applications; then start launches Jetty. Registrations only take effect if made before start,
 * since the maps are read only while the server is assembled.
 */
package com.elvovia.noah.server.services.http;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.messages.NoahMessageServlet;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.security.NoahSecurityService;

import java.io.File;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;

public class NoahHttpService extends AbstractService implements HttpService {

  Server httpServer;
  File documentRoot;
  /**
   * -1 means unset, and start then builds no server; 0 asks start to probe for a free port; a
   * positive value is used as given.
   */
  int port = -1;

  public NoahHttpService(ApplicationServer server, long uid) {
    super(server, uid);
    // Each map must exist before its first register call, which would otherwise hit a null field.
    servlets = new LinkedHashMap();
    registerServlet("/NoahMessageService", NoahMessageServlet.class);
    aliases = new LinkedHashMap();
    // The www folder under the user directory is served as a web application at the root path.
    registerStaticAlias("/", FileTools.getUserDirFolderSpec("/www").getAbsolutePath());
  }

  public String getName() {
    return "HttpServer";
  }

  /**
   * LinkedHashMap keeps registration order, which is the order contexts are added; registering a
   * key again replaces its value but keeps its first position.
   */
  LinkedHashMap<String, Class> servlets;
  LinkedHashMap<String, String> aliases;

  public void registerServlet(String contextName, Class servletClass) {
    servlets.put(contextName, servletClass);
  }

  public void registerStaticAlias(String alias, String rootFolder) {
    aliases.put(alias, rootFolder);
  }

  /**
   * Requires httpServer to exist already; the connector's buffer sizes are read here so servlets
   * can find them as context attributes.
   */
  protected void setContexts(Connector connector) {
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    httpServer.setHandler(contexts);

    //Setup the aliases for Static Content
    for (Map.Entry<String, String> object : aliases.entrySet()) {
      WebAppContext context = new WebAppContext();

      context.setContextPath(object.getKey());
      context.setWar(object.getValue());
      contexts.addHandler(context);
    }

    int requestBufferSize = connector.getRequestBufferSize();
    int responseBufferSize = connector.getResponseBufferSize();

    //Setup the servlets (e.g. NoahMessageServlet)
    for (Map.Entry<String, Class> object : servlets.entrySet()) {
      Context context = new Context(contexts, object.getKey(), Context.SESSIONS);
      context.addServlet(new ServletHolder(object.getValue()), "/*");
      context.setAttribute(HTTP_SERVICE_ATTR, this);
      context.setAttribute(HTTP_REQUEST_BUFFER_SIZE, requestBufferSize);
      context.setAttribute(HTTP_RESPONSE_BUFFER_SIZE, responseBufferSize);
    }

    setupBIServer(contexts);
  }

  /**
   * Adds four web applications at fixed context paths, one from an unpacked folder and three from
   * war files under www, each given the same explicit list of configuration classes.
   */
  protected void setupBIServer(ContextHandlerCollection contexts) {
    ContextHandler context;

    context = new WebAppContext();
    context.setContextPath("/pentaho");
    ((WebAppContext)context).setConfigurationClasses(new String[] {
                               "org.mortbay.jetty.webapp.WebInfConfiguration",
                               "org.mortbay.jetty.plus.webapp.EnvConfiguration",
                               "org.mortbay.jetty.plus.webapp.Configuration",
                               "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
                               "org.mortbay.jetty.webapp.TagLibConfiguration"
                           });
    ((WebAppContext)context).setWar(FileTools.getUserDirFolderSpec("/www").getAbsolutePath()+"/pentaho");
    contexts.addHandler(context);

    context = new WebAppContext();
    context.setContextPath("/pentaho-portal-layout");
    ((WebAppContext)context).setConfigurationClasses(new String[] {
                               "org.mortbay.jetty.webapp.WebInfConfiguration",
                               "org.mortbay.jetty.plus.webapp.EnvConfiguration",
                               "org.mortbay.jetty.plus.webapp.Configuration",
                               "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
                               "org.mortbay.jetty.webapp.TagLibConfiguration"
                           });
    ((WebAppContext)context).setWar(FileTools.getUserDirFolderSpec("/www").getAbsolutePath()+"/pentaho-portal-layout.war");
    contexts.addHandler(context);

    context = new WebAppContext();
    context.setContextPath("/pentaho-style");
    ((WebAppContext)context).setConfigurationClasses(new String[] {
                               "org.mortbay.jetty.webapp.WebInfConfiguration",
                               "org.mortbay.jetty.plus.webapp.EnvConfiguration",
                               "org.mortbay.jetty.plus.webapp.Configuration",
                               "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
                               "org.mortbay.jetty.webapp.TagLibConfiguration"
                           });
    ((WebAppContext)context).setWar(FileTools.getUserDirFolderSpec("/www").getAbsolutePath()+"/pentaho-style.war");
    contexts.addHandler(context);

    context = new WebAppContext();
    context.setContextPath("/sw-style");
    ((WebAppContext)context).setConfigurationClasses(new String[] {
                               "org.mortbay.jetty.webapp.WebInfConfiguration",
                               "org.mortbay.jetty.plus.webapp.EnvConfiguration",
                               "org.mortbay.jetty.plus.webapp.Configuration",
                               "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
                               "org.mortbay.jetty.webapp.TagLibConfiguration"
                           });
    ((WebAppContext)context).setWar(FileTools.getUserDirFolderSpec("/www").getAbsolutePath()+"/sw-style.war");
    contexts.addHandler(context);

  }

  public void start(ProgressReporter progressReporter) throws NoahException {
    int port2use = 0;
    try {
      // Port 0 is replaced by a probed free port before the positive-port branch runs, e.g. 0 with
      // port 80 busy and 8080 free becomes 8080.
      if (port == 0) {
        setPort(0);
      }
      if (port > 0) {
        // For a port that is already positive, setPort only stores it again.
        setPort(port);
        port2use = port;
      }
      // With the port still unset (-1), no server is created and start returns without error.
      if (port2use > 0) {
        httpServer = new Server();

        Connector connector = new SocketConnector();
        connector.setPort(port2use);

        httpServer.setConnectors(new Connector[]{connector});
        setContexts(connector);

        httpServer.start();
      }
    } catch (Exception ex) {
      // Failures in port probing, context setup or Jetty startup are all rethrown wrapped with
      // code HTS0001.
      throw new NoahException("HTS0001", null, ex);
    }
  }

  public int getListeningPort() {
    return port;
  }

  /**
   * Tries port 80, then 8080 through 8089, and returns the first one a ServerSocket can bind,
   * closing the probe socket first; e.g. 80 and 8080 busy with 8081 free returns 8081. If none
   * binds, it throws HTS0004.
   */
  protected int getAvailablePort() throws NoahException {
    int testPort = 80;
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(testPort);
    } catch (Exception ex) {
      serverSocket = null;
    }
    if (serverSocket == null) {
      testPort = 8080;
      // The loop stops before 8090, so ten ports are tried after 80.
      while ((testPort < 8090) && (serverSocket == null)) {
        try {
          serverSocket = new ServerSocket(testPort);
        } catch (Exception ex) {
          serverSocket = null;
        }
        if (serverSocket == null) {
          testPort++;
        }
      }
    }
    if (serverSocket != null) {
      try {
        serverSocket.close();
        return testPort;
      } catch (Exception ex) {
        throw NoahException.toNoahException(ex);
      }
    } else {
      throw new NoahException("HTS0004");
    }
  }

  /**
   * Converts the security configuration's maximum inactivity in seconds to milliseconds, e.g. 1800
   * becomes 1800000. If the lookup or cast fails, the error is logged and 0 is returned. The
   * service context is closed in every case, and errors from closing it are ignored.
   */
  public long getSessionTimeout() {
    long timeout = 0;
    NoahContext context = createServiceContext();
    try {
      NoahSecurityService service = (NoahSecurityService) getServer().getSecurityService();
      timeout = service.getConfiguration(context).getMaxUserInactivitySecs() * 1000;
    } catch (Exception ex) {
      context.logException(ex);
    } finally {
      try {
        context.close();
      } catch (Exception ex) {
      }
    }
    return timeout;
  }

  public File getDocumentRoot() {
    return documentRoot;
  }

  /**
   * If start never built a server, only the service context is opened and closed; a failure while
   * stopping is logged, not thrown.
   */
  public void stop() throws NoahException {
    NoahContext context = createServiceContext();
    try {
      if (httpServer != null) {
        httpServer.stop();
      }
    } catch (Exception ex) {
      context.logException(ex);
    } finally {
      try {
        context.close();
      } catch (Exception ex) {
      }
    }
  }

  public HttpPerformance getPerformance() {
    return null;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) throws NoahException {
    // Only 0 is replaced with a probed free port; any other value, negative included, is stored
    // unchanged.
    if (port == 0) {
      port = this.getAvailablePort();
    }
    this.port = port;
  }

  public void setMaxThreads(int maxThreads) {
  }
}
