package com.elvovia.noah.server;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.services.Service;
import com.elvovia.noah.server.services.client.ClientService;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.security.SecurityService;

import java.util.Timer;

import javax.servlet.ServletContextListener;

/**
 * Server component of the application.
 */
public interface ApplicationServer extends ApplicationNode, ServletContextListener
{
	/**
	 * Lifecycle states in the order NoahApplicationServer moves through them: NOT_STARTED,
	 * STARTING_UP, STARTED, SHUTING_DOWN, SHUT_DOWN. The implementation only tests them for
	 * equality, so the gaps between the values carry no meaning there. startUp acts only from
	 * NOT_STARTED, and shutDown ignores any call once SHUTING_DOWN or SHUT_DOWN is reached, so a
	 * server that has shut down cannot be started again.
	 */
	public static final int NOT_STARTED = 0;
	public static final int STARTING_UP = 10;
	public static final int STARTED = 15;
	public static final int SHUTING_DOWN = 20;
	public static final int SHUT_DOWN = 25;

	/**
	 * Sets server into the debug mode.
	 *
	 * @param flag True to swith debug mode on
	 */
	public void setDebugMode(boolean flag);

	/**
	 * Checks if the server currently runs in the debug mode.
	 *
	 * @return
	 */
	public boolean inDebugMode();

	/**
	 * Returns current overall server status.
	 *
	 * @return
	 */
	public int getStatus();

	/**
	 * Returns server timer.
	 *
	 * @return
	 */
	public Timer getTimer();

	/**
	 * Returns entities service.
	 *
	 * @return
	 */
	public EntitiesService getEntitiesService();

	/**
	 * Returns server security service.
	 *
	 * @return
	 */
	public SecurityService getSecurityService();

	/**
	 * Returns server http service.
	 *
	 * @return
	 */
	public HttpService getHttpService();

	/**
	 * Returns client service.
	 *
	 * @return
	 */
	public ClientService getClientService();

	/**
	 * Registers application specific service.
	 */
	public void registerService(Class<?> klass) throws NoahException;

	/**
	 * Checks if instance of the specified service is already registered.
	 *
	 * @param service
	 * @return
	 */
	public boolean isServiceRegistered(Service service);

	/**
	 * Returns service by its name or null if there is no sich service
	 * registered.
	 *
	 * @param serviceName
	 * @return
	 */
	public Service getService(String serviceName);

	/**
	 * Returns array of names of registered services.
	 *
	 * @return
	 */
	public String[] getServiceNames();

	/**
	 * Returns current system base.
	 *
	 * @param ctx
	 * @return
	 * @throws NoahException
	 */
	public EntityBase getSystemBase(NoahContext ctx) throws NoahException;

	/**
	 * Checks if this server is local server instance.
	 *
	 * @return
	 */
	public boolean isLocal();

	/**
	 * Initializes server.
	 *
	 * @param progressView
	 * @throws NoahException
	 */
	public void startUp(ProgressReporter progressView) throws NoahException;

	/**
	 * Shuts down server.
	 *
	 * @throws NoahException
	 */
	public void shutDown() throws NoahException;
}
