package com.elvovia.noah.server.services;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ApplicationServer;

import javax.swing.Icon;

/**
 * Base implementation of a server (application server node) service
 */

public abstract class AbstractService implements Service{

	/**
	 * The parent (node). The node is used during runtime.
	 */
	private ApplicationServer server;

	/**
	 * UID of the service
	 */
	private long uid;

	@Override
	public abstract void start(ProgressReporter reporter) throws NoahException;

	@Override
	public abstract void stop() throws NoahException;

	/**
	 * Required constructor, given parent to which the created service belongs
	 *
	 * @param server the parent appserver
	 * @param serviceUID the service UID
	 */
	public AbstractService(ApplicationServer server, long serviceUID) {
		this.server = server;
		this.uid = serviceUID;
	}

	@Override
	public abstract String getName();

	/**
	 * Returns the parent (server)
	 *
	 * @return ApplicationServer
	 */

	@Override
	public ApplicationServer getServer() {
		return this.server;
	}

	/**
	 * Returns the service UID
	 *
	 * @return long
	 */
	@Override
	public long getUID() {
		return this.uid;
	}

	/**
	 * Creates a service context for this service through the security service
	 *
	 * @return NoahContext
	 */
	protected final NoahContext createServiceContext() {
		return getServer().getSecurityService().createServiceContext(this);
	}

	/**
	 * If the specific service has a console available, this returns the
	 * console class name; null by default.
	 */
	@Override
	public String getConsoleClassName() {
		return null;
	}

	/**
	 * To be overridden by subclasses if the service has an icon
	 */
	public Icon getIcon() {
		return null;
	}

}
