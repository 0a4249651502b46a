/*
 * Provides the console tab titled Main. The tab shows a JSystemProperties panel inside a splitter
 * built by the theme, and it passes refresh requests on to that panel after running its own
 * inherited refresh.
 */
package com.elvovia.noah.server.console;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.JServiceConsole;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class JMainConsole extends JServiceConsole {

	private static final long serialVersionUID = 7594892426259520042L;
	JSystemProperties systemProperties;
	JComponent mainSplitter;

	/** Initialize the local attributes. */
	public JMainConsole(ServerConsole container) {

		// Only the layout is prepared here. The child panels are built later in initialize,
		// because that needs the container's theme.
		super(container, null);

		setLayout(new BorderLayout());
	}

	@Override
	protected void initialize(NoahContext context) throws NoahException {

		ServerConsole container = getContainer();

		systemProperties = new JSystemProperties(container);

		// The splitter receives the HORIZONTAL_SPLIT orientation and a single component, the
		// system-properties panel, and is placed in the center of the border layout.
		mainSplitter = container.getTheme().createVerticalSplitter(
				JSplitPane.HORIZONTAL_SPLIT,
				new JComponent[] { systemProperties });

		add(mainSplitter, BorderLayout.CENTER);
	}

	/** Return the title. */
	public String getTitle() {
		return "Main";
	}

	/** Method to force a refresh. */
	public void refresh() {

		super.refresh();

		systemProperties.refresh();
	}

}
