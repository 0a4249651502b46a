/*
 * Defines what each server service exposes: start with a progress reporter, stop, a name, a UID,
 * the owning ApplicationServer and a console class name.
 */
package com.elvovia.noah.server.services;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ApplicationServer;

/**
 * The server (application server node) UI-less core service
 */

public interface Service {

	public abstract void start(ProgressReporter reporter) throws NoahException;

	public abstract void stop() throws NoahException;

	public abstract String getName();

	public abstract long getUID();

	public abstract ApplicationServer getServer();

	public abstract String getConsoleClassName();

}
