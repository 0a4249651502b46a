/*
 * Supplies the noah ReportConnector with a context. It initializes PTS under a server-enterprise
 * license, then returns the shared static client's context, or null when client is unset.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.rich.view.report.ReportConnector;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;

public class PtsReportConnector implements ReportConnector {
	
	public static ApplicationClient client = null;
	
	/**
	 * Runs initialization on every call, after pointing FileTools at the working directory. Any
	 * Throwable, errors included, is rethrown wrapped as a NoahException.
	 */
	protected ApplicationClient getClient() throws NoahException {
		try {
			FileTools.setUserDir(new File(System.getProperty("user.dir")));
			PTSInitializer.initialize("PTS Report Connector", null, new PTSLicense(PTSLicense.Edition.SERVER_ENTERPRISE, null));
			
			if ( client == null ) client = null;
			if ( client != null ) PTSInitializer.setupViews(client.getContext());
		} catch ( Throwable t ) {
			throw NoahException.toNoahException(t);
		}
		
		return client;
	}
	
	public NoahContext getContext() throws NoahException {
		ApplicationClient client = getClient();
		
		return ( client != null )? client.getContext() : null;
	}
}
