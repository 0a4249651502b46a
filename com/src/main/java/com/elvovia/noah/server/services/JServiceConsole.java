/*
 * Base Swing panel for a service console inside the server console. The container styles the panel
 * on construction and supplies the client context. onShow asks the server for its status through a
 * serializable task and runs the initialize hook only after the server reports STARTED.
 */
package com.elvovia.noah.server.services;

import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.ServerConsole;

import javax.swing.JPanel;

public abstract class JServiceConsole extends JPanel {

	ServerConsole container;
	String title;
	protected boolean initialized;

	public JServiceConsole(ServerConsole container, String title) {
		this.container = container;
		this.title = title;
		container.applyPanelStyle(this);
		this.initialized = false;
	}

	public ServerConsole getContainer() {
		return this.container;
	}

	public String getTitle() {
		return this.title;
	}

	public void refresh() {
	}

	public InfoViewContainer getInfoViewContainer() {
		return null;
	}

	protected void initialize(NoahContext context)throws NoahException {
	}

	public void onShow() {
		NoahContext context = this.container.getClientContext();

		try {
			// Initialization is retried on each show until it succeeds; if the server is not
			// started or initialize throws, the flag stays false.
			if (!this.initialized) {
				Integer stat = (Integer)context.executeServerTask(new GetServerStatusTask());
				if ((stat != null) && (stat.intValue() == ApplicationServer.STARTED)) {
					initialize(context);
					this.initialized = true;
				}
			}
		}
		catch (Throwable t) {
			// Failures, including a status that is not an Integer, are logged through the context
			// and not passed to the caller.
			context.logException(t);
		}
	}

	protected static class GetServerStatusTask implements ApplicationServerTask {
		private static final long serialVersionUID = 8369707201020627226L;

		@Override
		public int getExecutionTimeoutSecs() {
			return 0;
		}

		@Override
		public Object execute(NoahContext context) throws NoahException {
			ApplicationServer as = (ApplicationServer)context.getNode();
			return as.getStatus();
		}

	}
}
