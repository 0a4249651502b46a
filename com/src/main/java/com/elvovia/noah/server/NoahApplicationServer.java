package com.elvovia.noah.server;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.ApplicationNodeCustomConfig;
import com.elvovia.noah.common.NoahApplicationNode;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.log.Logger;
import com.elvovia.noah.common.log.NoahLogger;
import com.elvovia.noah.common.tools.MathTools;
import com.elvovia.noah.common.uid.TempUIDGenerator;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.server.services.Service;
import com.elvovia.noah.server.services.client.ClientService;
import com.elvovia.noah.server.services.client.NoahClientService;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.entities.LocalEntitiesService;
import com.elvovia.noah.server.services.entities.NoahObjectSerializer;
import com.elvovia.noah.server.services.entities.ObjectSerializer;
import com.elvovia.noah.server.services.http.HttpService;
import com.elvovia.noah.server.services.http.NoahHttpService;
import com.elvovia.noah.server.services.process.NoahProcessService;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.SecurityService;
import com.elvovia.noah.server.services.security.console.SecurityConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import javax.servlet.ServletContextEvent;

/**
 * Default server node. Services start in registration order, with HTTP held back to the end, and
 * stop in reverse registration order. An instance goes through the lifecycle only once.
 */
public class NoahApplicationServer extends NoahApplicationNode implements ApplicationServer
{
	public static final String LOGGER_CONTEXT = "server";

	String serverName;
	int status;
	Timer timer;
	Logger logger;
	NoahObjectSerializer serializer;
	SecurityService security;
	LocalEntitiesService entities;
	ClientService clients;
	HttpService http;
	ProcessService process;
	ArrayList<Service> services;
	HashMap<String, Service> servicesIndex;    // index of registered services
	protected TempUIDGenerator uidGenerator;

	double refPerfIndex;
	double perfIndex;

	HashMap<String, String> debugTraceSections;

	NoahEntityBase systemBase;
	int connectionIdleTimeout;
	boolean useShutdownHook;
	Thread shutDownHook;
	boolean isLocal;

	public NoahApplicationServer(ApplicationServerConfig config) throws NoahException
	{
		super(config);

		connectionIdleTimeout = config.getConnectionIdleTimeout();

		status = NOT_STARTED;
		// Daemon timer, so pending timer tasks never keep the JVM alive. It is cancelled in
		// cleanUp.
		timer = new Timer("Timer-ApplicationServer", true);

		// create server log
		File mainLogFile = new File(config.getHomeFolder(), getLogFilename());
		// getLogFilename is an overridable call made from the constructor. A subclass override
		// runs before the subclass's own fields are initialized, so it must not depend on them.
		logger = new NoahLogger("Server", mainLogFile.getAbsolutePath());
		logger.start();
		logger.registerSystemContext(LOGGER_CONTEXT);

		serializer = new NoahObjectSerializer(this);
		serializer.start();

		services = new ArrayList<Service>();
		servicesIndex = new HashMap<String, Service>();

		// create internal id generator
		uidGenerator = new TempUIDGenerator();

		refPerfIndex = 0;

		// default performance impex
		perfIndex = 1.0;

		debugTraceSections = new HashMap<String, String>();

		// create security service
		SecurityConfig securityConfig = new SecurityConfig(null, null);
		securityConfig.setLdapServerUrl(config.getLdapServerUrl());
		securityConfig.setLdapDomain(config.getLdapDomain());
		// Local servers never expire idle users: the inactivity limit is Integer.MAX_VALUE.
		if (config.isLocalServer())
		{
			securityConfig.setMaxUserInactivitySecs(Integer.MAX_VALUE);
		}

		// Each service takes its own id from uidGenerator. Security is created first so it exists
		// early, but it is registered after entities.
		security = new NoahSecurityService(this, uidGenerator.getNextUID(), securityConfig);

		// create entities service
		entities = new LocalEntitiesService(this, uidGenerator.getNextUID());
		// Registration order is start order. Entities goes first so the system base exists before
		// any other service starts.
		registerService(entities);

		registerService(security);

		// create http service
		http = new NoahHttpService(this, uidGenerator.getNextUID());
		((NoahHttpService)http).setMaxThreads(config.getMaxHttpThreads());
		registerService(http);

		// create clients service
		clients = new NoahClientService(this, uidGenerator.getNextUID());
		registerService(clients);

		// create server process service
		process = new NoahProcessService(this, uidGenerator.getNextUID());
		((NoahProcessService)process).setMaxThreads(config.getMaxProcessThreads());
		registerService(process);

		useShutdownHook = config.useShutdownHook();
		isLocal = config.isLocalServer();
	}

	/**
	 * Sets reference performance factor. This is a processing performance index
	 * for a reference server.
	 *
	 * @param factor
	 */
	protected void setReferencePerfIndex(double factor)
	{
		this.refPerfIndex = factor;
	}

	/**
	 * Calculates relative performance index for this server.
	 */
	protected void calcPerformance()
	{
		perfIndex = 1.0;
	}

	/**
	 * Returns relative performance factor for the server.
	 *
	 * @return
	 */
	public double getPerformanceFactor()
	{
		// A reference index of 0 means none was set. Returning 1.0 here also avoids dividing by
		// zero.
		if (refPerfIndex == 0)
		{
			return 1.0;
		}

		return perfIndex / refPerfIndex;
	}

	public int getConnectionIdleTimeout()
	{
		return connectionIdleTimeout;
	}

	/**
	 * Adds trace section to the list of debug aware trace sections.
	 *
	 * @param section
	 */
	public final void addTraceSection(String section)
	{
		// Sections are only recorded while in debug mode. A section added with debug off is
		// dropped and stays absent after debug is switched on.
		if (inDebugMode() == false)
		{
			return;
		}

		// The map is used as a set; only the key matters.
		debugTraceSections.put(section, null);
	}

	/**
	 * Removes trace section from the list of a debug aware trace sections.
	 *
	 * @param section
	 */
	public final void removeTraceSection(String section)
	{
		if (inDebugMode() == false)
		{
			return;
		}

		debugTraceSections.remove(section);
	}

	/**
	 * Checks if specified trace section registered.
	 *
	 * @param section
	 * @return
	 */
	public final boolean isTraceEnabled(String section)
	{
		if (inDebugMode() == false)
		{
			return false;
		}

		return debugTraceSections.containsKey(section);
	}

	/**
	 * Performs node clean up operations.
	 */
	protected void cleanUp()
	{
		// After this, the service fields and lists are null, so the getters return null and
		// registerService must not be called. The status guard in shutDown keeps a second call
		// from reaching these fields.
		timer.cancel();

		logger = null;
		serializer = null;
		security = null;
		entities = null;
		http = null;
		services.clear();
		services = null;
		servicesIndex.clear();
		servicesIndex = null;
		uidGenerator = null;
	}

	/**
	 * Returns current system base.
	 *
	 * @param ctx
	 * @return
	 * @throws NoahException
	 */
	public EntityBase getSystemBase(NoahContext ctx) throws NoahException
	{
		return systemBase;
	}

	/**
	 * Returns current overall server status.
	 *
	 * @return
	 */
	public int getStatus()
	{
		return status;
	}

	public String getName()
	{
		return serverName;
	}

	/**
	 * Returns server timer.
	 *
	 * @return
	 */
	public Timer getTimer()
	{
		return timer;
	}

	/**
	 * Returns application logger.
	 *
	 * @return
	 */
	public final Logger getLogger()
	{
		return logger;
	}

	/**
	 * Returns object serializer instance. The serializer is responsible for
	 * all object serialization activities within the server. The ObjectSerializer
	 * interface provides a set of methods for loading/reloading/storing/deleting
	 * to/from/in the database object fields.
	 *
	 * @return
	 */
	public final ObjectSerializer getObjectSerializer()
	{
		return serializer;
	}

	public final ObjectSerializer getLocalObjectSerializer()
	{
		return serializer;
	}

	/**
	 * Returns entities service.
	 *
	 * @return
	 */
	public final EntitiesService getEntitiesService()
	{
		return entities;
	}

	/**
	 * Returns security service.
	 *
	 * @return
	 */
	public final SecurityService getSecurityService()
	{
		return security;
	}

	/**
	 * Returns http service.
	 *
	 * @return
	 */
	public final HttpService getHttpService()
	{
		return http;
	}

	/**
	 * Returns server client service.
	 *
	 * @return
	 */
	public final ClientService getClientService()
	{
		return clients;
	}

	/**
	 * Returns server process service.
	 *
	 * @return
	 */
	public final ProcessService getProcessService()
	{
		return process;
	}

	/**
	 * Registers application specific service.
	 *
	 * @param service
	 */
	protected void registerService(Service service)
	{
		// Names are unique keys. A later service with an already registered name is silently
		// ignored, and the first one stays.
		if (servicesIndex.get(service.getName()) != null)
		{
			return;
		}

		services.add(service);
		servicesIndex.put(service.getName(), service);
	}

	/**
	 * Registers service instance of the specified class.
	 *
	 * @param serviceClass
	 */
	public void registerService(Class<?> serviceClass) throws NoahException
	{
		Constructor constr;

		try
		{
			// The class needs a public constructor taking (ApplicationServer, long). The long
			// receives a fresh id.
			constr = serviceClass.getConstructor(new Class[]{ApplicationServer.class, long.class});

			Service service = (Service)constr.newInstance(new Object[]{this, new Long(uidGenerator.
					getNextUID())});

			registerService(service);
		}
		catch (Exception ex)
		{
			// Any failure, including a missing constructor or a class that is not a Service, is
			// only logged. Nothing is thrown to the caller and nothing is registered.
			LogMessage msg = LogMessage.exceptionToLogMessage(ex);

			logger.log(LOGGER_CONTEXT, msg);
		}
	}

	/**
	 * Checks if instance of the specified service is already registered.
	 *
	 * @param service
	 * @return
	 */
	public boolean isServiceRegistered(Service service)
	{
		// Matches by equals on the list, unlike getService, which looks up by name.
		return services.contains(service);
	}

	/**
	 * Returns service by its name or null if there is no sich service registered.
	 *
	 * @param serviceName
	 * @return
	 */
	public Service getService(String serviceName)
	{
		return servicesIndex.get(serviceName);
	}

	/**
	 * Returns array of console class names of registered services.
	 *
	 * @return
	 */
	public String[] getServiceConsoleClassNames()
	{
		ArrayList classNames = new ArrayList(services.size());

		Iterator<Service> it = services.iterator();
		while (it.hasNext())
		{
			String className = it.next().getConsoleClassName();
			// Services without a console class are left out, so the array can be shorter than the
			// service list.
			if (className != null)
			{
				classNames.add(className);
			}
		}

		return (String[])classNames.toArray(new String[classNames.size()]);
	}

	protected String getLogFilename()
	{
		return LOGGER_CONTEXT;
	}

	/**
	 * Starts specific service and logs its start up time.
	 */
	protected void startService(Service service, ProgressReporter progressView) throws NoahException
	{
		getLogger().logInfo(service.getName(), service.getName() + " service: starting...");

		long t = System.currentTimeMillis();
		service.start(progressView);

		// Elapsed milliseconds as seconds, e.g. 1234 ms gives 1.234 before rounding to 2 places.
		double secs = (System.currentTimeMillis() - t) / 1000.0;
		getLogger().logInfo(service.getName(), service.getName() + " service: started (" + MathTools.round(
				secs, 2) + " sec).");
	}

	/**
	 * Initializes server.
	 *
	 * @param progressView
	 * @throws NoahException
	 */
	public void startUp(ProgressReporter progressView) throws NoahException
	{
		// Without a reporter, a console reporter is used. It prints status, sub-progress and
		// percent messages to standard output and ignores the rest, and it never reports cancel or
		// failure.
		if (progressView == null) // dummy progress view
		{
			progressView = new ProgressReporter()
			{
				public void reportCounter(int total)
				{
				}

				public void reportCounterDelta(int totalDelta)
				{
				}

				public void reportCounterMax(int counterMax)
				{
				}

				public void reportDataSize(long totalDocs)
				{
				}

				public void reportDataSizeDelta(long totalDelta)
				{
				}

				public void reportSubCounter(int subCounter)
				{
				}

				public void reportFailed(String errorMessage)
				{
				}

				public void reportSubCounterDelta(int subCounterDelta)
				{
				}

				public void reportSubCounterMax(int subCounterMax)
				{
				}

				public void reportSubCounterMaxDelta(int subCounterMaxDelta)
				{
				}

				public boolean hasFailed()
				{
					return false;
				}

				public boolean cancelRequested()
				{
					return false;
				}

				public void reportClose()
				{
				}

				public void reportSubProgressMessage(String message)
				{
					System.out.println(message);
				}

				public void reportOpen()
				{
				}

				public void reportStatusMessage(String message)
				{
					System.out.println(message);
				}

				public void reportPercentComplete(float percentComplete)
				{
					System.out.println(percentComplete + "%");
				}

				public void reportPercentCompleteDelta(float percentCompleteDelta)
				{
					System.out.println("+" + percentCompleteDelta + "%");
				}

                public void reportTitle(String title)
                {
                }

                public void reportCancel()
                {
                    
                }
            };
		}

		// Only a never-started server starts; any later call returns without doing anything.
		if (status != NOT_STARTED)
		{
			return;
		}

		status = STARTING_UP;
		fireStatusChangedEvent();

		logger.logInfo(LOGGER_CONTEXT, "============================================================");
		logger.logInfo(LOGGER_CONTEXT, getNodeDescription() + " " + getNodeVersion());
		if (getNodeCopyright() != null)
		{
			logger.logInfo(LOGGER_CONTEXT, getNodeCopyright());
		}

		logger.logInfo(LOGGER_CONTEXT, "Starting up server...");
		logger.logInfo(LOGGER_CONTEXT, "");

		long t = System.currentTimeMillis(); // start up timestamp

		int n = services.size();
		ArrayList activeServices = new ArrayList();
		try
		{
			double dp = 100.0 / n;
			for (int i = 0; i < n; i++)
			{
				Service service = services.get(i);
				progressView.reportStatusMessage("Starting service: " + service.getName());

				// HTTP is skipped here and started after the loop, so it comes up only once every
				// other service has started.
				if (service != http)
				{
					startService(service, progressView);
				}

				if (service == entities)
				{
					// The system base is built right after the entities service starts, using the
					// node config cast to ApplicationServerConfig.
					systemBase = entities.createSystemBase((ApplicationServerConfig)config);
				}

				activeServices.add(service);
				// Reports i * dp after each service, e.g. with 5 services dp is 20, giving 0, 20,
				// 40, 60, 80 and then 100 at the end.
				progressView.reportPercentComplete((int)Math.round(i * dp));
			}

			// start http service last
			startService(http, progressView);
		}
		catch (Throwable ex)
		{
			// A start up failure is logged, and the services reached so far are stopped in reverse
			// order. The exception is not rethrown. A non-local server then exits the JVM, while a
			// local one returns with status SHUT_DOWN.
			NoahLogger.getStartUpLogger().log(ex);

			logException(LOGGER_CONTEXT, ex);

			try
			{
				shutDown(activeServices);
			}
			finally
			{
				if (!isLocal)
				{
					System.exit(0);
				}
			}

			return;
		}

		// register shut down hook
		if (useShutdownHook == true)
		{
			// Registered only after a successful start. The hook calls shutDown while the JVM exits
			// (System.exit inside a hook would block the exit forever).
			shutDownHook = new Thread()
			{
				public void run()
				{
					try
					{
						NoahApplicationServer.this.shutDown();
					}
					catch (Exception ex)
					{
						if (NoahApplicationServer.this.logger != null)
						{
							NoahApplicationServer.this.logger
									.logInfo(LOGGER_CONTEXT, "Shutdown Hook: " + ex.toString());
						}
					}
				}
			};

			Runtime.getRuntime().addShutdownHook(shutDownHook);
		}

		double secs = (System.currentTimeMillis() - t) / 1000.0;

		logger.logInfo(LOGGER_CONTEXT, "Server up and running (" + MathTools.round(secs, 2) + " sec).");
		progressView.reportPercentComplete(100);

		status = STARTED;
		fireStatusChangedEvent();
	}

	/**
	 * Returns array of names of all registered services.
	 */
	public String[] getServiceNames()
	{
		int n = services.size();
		String[] serviceNames = new String[n];

		for (int i = 0; i < n; i++)
		{
			Service service = services.get(i);
			serviceNames[i] = service.getName();
		}

		return serviceNames;
	}

	/**
	 * Shuts down server.
	 */
	public void shutDown() throws NoahException
	{
		shutDown(null);
	}

	protected void shutDown(ArrayList<Service> activeServices) throws NoahException
	{
		// Makes shutDown run at most once. This check must stay first because cleanUp nulls the
		// service lists.
		if (status == SHUTING_DOWN || status == SHUT_DOWN)
		{
			return;
		}

		status = SHUTING_DOWN;
		fireStatusChangedEvent();

		if (logger != null)
		{
			logger.logInfo(LOGGER_CONTEXT, "Shutting down server...");
		}

		// Null means all registered services; otherwise only those reached during a failed start
		// up.
		int n = (activeServices == null) ? services.size() : activeServices.size();

		// shut down services in reverse order
		for (int i = n - 1; i >= 0; i--)
		{
			Service service = (activeServices == null) ? services.get(i) :
					activeServices.get(i);
			// A failing stop is logged and the loop goes on, so the remaining services are still
			// stopped.
			try
			{
				getLogger().logInfo(service.getName(), service.getName() + " service: stopping...");

				long t = System.currentTimeMillis();
				service.stop();

				double secs = (System.currentTimeMillis() - t) / 1000.0;
				if (logger != null)
				{
					logger.logInfo(service.getName(), service.getName() + " service: stopped (" +
							MathTools.round(secs, 2) + " sec).");
				}
			}
			catch (Throwable ex)
			{
				LogMessage msg = LogMessage.exceptionToLogMessage(ex);
				if (logger != null)
				{
					logger.log(LOGGER_CONTEXT, msg);
				}
			}
		}

		if (logger != null)
		{
			logger.logInfo(LOGGER_CONTEXT, "Server shut down.");
		}

		status = SHUT_DOWN;
		fireStatusChangedEvent();

		// stop object serializer
		if (serializer != null)
		{
			// Serializer and logger are stopped only after all services, so the services' stop
			// messages are still logged.
			serializer.stop();
		}

		if (logger != null)
		{
			logger.stop(); // stop logger
		}

		cleanUp();

		// Remove the shutdown hook
		if (shutDownHook != null)
		{
			Runtime.getRuntime().removeShutdownHook(shutDownHook);
		}
	}

	public void contextDestroyed(ServletContextEvent evt)
	{
		System.out.println("contextDestroyed");
	}

	public void contextInitialized(ServletContextEvent evt)
	{
		System.out.println("contextInitialized");
	}

	public String toString()
	{
		String statusText = "Unknown";

		// Any status outside the five constants is shown as Unknown.
		switch (status)
		{
			case NOT_STARTED:
				statusText = "Not Started";
				break;
			case STARTING_UP:
				statusText = "Starting Up";
				break;
			case STARTED:
				statusText = "Started";
				break;
			case SHUTING_DOWN:
				statusText = "Shutting down";
				break;
			case SHUT_DOWN:
				statusText = "Shut down";
				break;
		}

		return getNodeDescription() + " (" + statusText + ")";
	}

	/**
	 * Checks if this server is local server instance.
	 * @return
	 */
	public boolean isLocal()
	{
		return isLocal;
	}

	/**
	 * Returns application custom config data.
	 * @return
	 */
	public ApplicationNodeCustomConfig getCustomConfig()
	{
		return config.getCustomConfig();
	}
}
