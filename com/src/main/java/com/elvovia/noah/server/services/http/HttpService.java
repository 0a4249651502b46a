/*
 * Contract of the server's HTTP service: registering servlets and static folders by context path,
 * reporting the port, session timeout, document root and performance, and changing the port.
 */
package com.elvovia.noah.server.services.http;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.Service;

import java.io.File;

public interface HttpService extends Service {

  /**
   * Servlet context attribute names under which the implementation publishes the service itself
   * and the connector's request and response buffer sizes.
   */
  String HTTP_SERVICE_ATTR      = "jfx_httpservice";
  String HTTP_REQUEST_BUFFER_SIZE = "jfx_requestbuffersize";
  String HTTP_RESPONSE_BUFFER_SIZE = "jfx_responsebuffersize";

  void registerServlet(String contextName, Class servletClass);
  void registerStaticAlias(String alias, String rootFolder);

  int getListeningPort();

  long getSessionTimeout();
  File getDocumentRoot();

  HttpPerformance getPerformance();

  int getPort();
  void setPort(int port) throws NoahException;
}
