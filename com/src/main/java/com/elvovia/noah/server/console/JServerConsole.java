/*
 * Builds the top-level administration window for an application server. After a successful login
 * it asks the server, through GetServerInfoTask, for its description and the class names of its
 * service consoles. It then titles the window and fills a tabbed pane with a Main tab, a scripts
 * tab and one tab per reflected service class. Selection changes go to stateChanged, which
 * notifies the chosen tab and makes its view container current, while refresh fans out to every
 * tab. The Maintenance menu offers refresh and a shutdown that runs a server task on its own
 * thread and then exits the local JVM.
 */
package com.elvovia.noah.server.console;

import com.elvovia.noah.client.rich.JInfoViewFrame;
import com.elvovia.noah.client.rich.LoginDialog;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.NoahApplicationServer;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.script.JScriptsConsole;
import com.elvovia.noah.server.services.JServiceConsole;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JServerConsole extends JInfoViewFrame implements ServerConsole,
		ChangeListener {

	private static final long serialVersionUID = -2414169363730882643L;
	/**
	 * Created in applySpec, so it stays null until a successful login, which is why refresh checks
	 * it.
	 */
	JTabbedPane tabs;
	/**
	 * Element 0 of the server info; it is shown in the window title and in the shutdown
	 * confirmation.
	 */
	String serverName;

	public JServerConsole(UITheme theme, LoginDialog loginDialog)
			throws NoahException {

		super(null, theme, null, loginDialog);
	}

	public void shutDown(NoahContext context) {

		// The server name fills the placeholder of the confirmation text; declining returns
		// without doing anything.
		if (!confirm("Label.servermonitor.ShutDown", new String[] { serverName })) {
			return;
		}

		try {

			// Runs on its own thread, so the blocking server call and the exit do not run on the
			// event thread that invoked the menu action.
			new ShutdownThread(this).start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/** Log in, then build the console or close it on failure. */
	public int login(NoahClientFrameContext frameContext, boolean silent) {

		int status = super.login(frameContext, silent);

		// Only LOGGED_IN builds the console. Any other status hides the window after login has
		// returned.
		if (status == LoginDialog.LOGGED_IN) {
			applySpec();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onClose(true);
				}
			});
		}

		return status;
	}

	/** Initialize this application. */
	protected void applySpec() {

		UITheme theme = getTheme();
		NoahContext context = frameContext.getClient().getContext();
		Object[] serverInfo;
		String[] services = null;

		try {

			// Blocks until the server returns a two-element array: index 0 is the node description
			// and index 1 the service console class names.
			serverInfo = (Object[]) context
					.executeServerTask(new GetServerInfoTask());
			serverName = (String) serverInfo[0];
			services = (String[]) serverInfo[1];
		} catch (Throwable e) {

			alert(e.getMessage(), null);

			context.logException(e);

			onClose(true);
		}

		StringBuffer title = new StringBuffer();

		title.append(serverName).append(" Administration");

		setTitle(title.toString());

		setBounds(10, 10, 1024, 768);

		getContentPane().setLayout(new BorderLayout());

		theme.getStyle(1,
				"infoview.panel.scroll.viewport").apply(
				(JComponent) getContentPane());

		if (getJMenuBar() != null) {
			theme.getStyle(1, "menu.bar").apply(
					getJMenuBar());
		}

		// The field must be set before addTabs, which reads this.tabs rather than taking a
		// parameter.
		tabs = createTabs();

		addTabs(services);

		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	/** Create the default menu for the application. */
	protected void createDefaultMenu(UITheme theme) {

		JMenuBar menuBar;
		JMenuItem menuItem;
		JMenu menu;

		menuBar = getJMenuBar();

		menu = theme.createMenu();
		menu.setText("Maintenance");
		menu.setMnemonic((int) 'M');
		menu.setDisplayedMnemonicIndex(0);
		menuBar.add(menu);

		menuItem = theme.createMenuItem();
		// Refresh fans out to every tab through refresh below.
		menuItem.setAction(new AbstractAction("Refresh") {

			private static final long serialVersionUID = 1248968632751537903L;

			public void actionPerformed(ActionEvent e) {

				refresh();
			}
		});
		menu.add(menuItem);

		menuItem = theme.createMenuItem();
		// Goes through shutDown, which asks for confirmation before anything is sent to the
		// server.
		menuItem.setAction(new AbstractAction("Shut Down") {

			private static final long serialVersionUID = 1248968632751537903L;

			public void actionPerformed(ActionEvent e) {

				shutDown(frameContext.getClient().getContext());
			}
		});
		menu.add(menuItem);
	}

	// Methods that implement ServerConsole

	public void applyTableStyle(JTable table) {

		// Every styling hook uses style level 1 of the theme, the same level applySpec uses for
		// the window's content pane.
		getTheme().applyTableStyle(table, 1);
	}

	public void applyPanelStyle(JPanel panel) {

		getTheme().getStyle(1,
				"infoview.panel.scroll.viewport").apply(panel);
	}

	public void applyScrollerStyle(JScrollPane scroller) {

		getTheme().applyScrollPaneStyle(scroller, 1);
	}

	public JTabbedPane createTabs() {

		UITheme theme = getTheme();
		// WRAP_TAB_LAYOUT wraps tabs onto extra rows instead of scrolling when there are many
		// services.
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP,
				JTabbedPane.WRAP_TAB_LAYOUT);

		theme.getStyle(1, "entityview.details.tabs")
				.apply(tabs);

		return tabs;
	}

	public String formatTabTitle(String title) {

		// For example, the title Main becomes the key Label.service.Main; if the dictionary lacks
		// it, the result is <html><b>Main</b></html>, which Swing renders as bold text.
		StringDictionary dict = StringDictionary.getInstance();
		String key = "Label.service." + title;

		if (dict.stringExists(key)) {
			title = dict.getString(key);
		}

		return "<html><b>" + title + "</b></html>";
	}

	/**
	 * The change listener is attached only after every tab is added, so the selection of the first
	 * tab during the adds is never reported; Main is therefore shown explicitly at the end.
	 */
	protected void addTabs(String[] services) {

		// A null list, which is also what applySpec passes when the info task fails, adds no tabs
		// at all, not even Main and Scripts.
		if (services == null) return;

		JTabbedPane tabs = this.tabs;
		// Main and Scripts are always the first two tabs, in that order, ahead of the
		// server-supplied services.
		JMainConsole mainConsole = new JMainConsole(this);

		tabs.add(formatTabTitle(mainConsole.getTitle()), mainConsole);

		JScriptsConsole scriptsConsole = new JScriptsConsole(this);

		tabs.add(formatTabTitle(scriptsConsole.getTitle()), scriptsConsole);

		NoahContext context = frameContext.getClient().getContext();
		JServiceConsole service;

		try {

			// Each name must denote a class with a public constructor taking a ServerConsole. The
			// loop sits inside the try, so the first class that fails to load or construct is
			// logged and every later service is skipped.
			for (String className : services) {

				service = (JServiceConsole) Class.forName(className)
						.getConstructor(
								new Class[] { com.elvovia.noah.server.ServerConsole.class })
						.newInstance(new Object[] { this });
				tabs.add(formatTabTitle(service.getTitle()), service);
			}
		} catch (Throwable e) {

			context.logException(e);
		}

		// Ensure that we know when a tab has been selected

		tabs.getModel().addChangeListener(this);

		// Signal the currently selected tab as selected

		mainConsole.onShow();
	}

	/** Methods that implement ChangeListener. */
	public void stateChanged(ChangeEvent e) {

		JServiceConsole service;

		// Every tab must be a JServiceConsole, because the selected component is cast without a
		// check.
		service = (JServiceConsole) (tabs.getSelectedComponent());
		service.onShow();

		// Makes the selected tab's view container the frame context's current one.
		frameContext.setViewContainer((JInfoViewContainer) service
				.getInfoViewContainer());
	}

	public NoahContext getContext() {

		return frameContext.getClient().getContext();
	}

	/** Send a refresh request to all tabs. */
	public void refresh() {

		JServiceConsole service;

		// Before a successful login there is no tab pane, so refresh does nothing.
		if (tabs == null) return;

		for (int i = 0, n = tabs.getTabCount(); i < n; i++) {

			service = (JServiceConsole) (tabs.getComponentAt(i));
			service.refresh();
		}
	}

	/** Close the application window. */
	protected void onClose(boolean confirm) {

		// Only hides the window; the confirm flag is not consulted here.
		setVisible(false);
	}

	/** Create a shutdown thread that will exit the JVM if possible */
	protected static class ShutdownThread extends Thread {

		JServerConsole monitor;

		public ShutdownThread(JServerConsole monitor) {
			this.monitor = monitor;
		}

		public void run() {

			// The client context sends the shutdown task to the server.
			NoahContext clientContext = monitor.getClientContext();

			try {

				clientContext.executeServerTask(new ShutServerDownTask());

				// Reached only if the server task returned without throwing; the local console
				// process then ends.
				System.exit(0);
			} catch (Exception e) {

				// On failure the console keeps running, and the error is shown and logged.
				monitor.alert(e.getMessage(), null);
				clientContext.logException(e);
			}
		}
	}

	/** Task to shut down a server. */
	protected static class ShutServerDownTask implements ApplicationServerTask {

		private static final long serialVersionUID = 8369707201020627226L;

		public Object execute(NoahContext context) throws NoahException {

			// Must run where the context node is a NoahApplicationServer, otherwise the cast
			// throws.
			NoahApplicationServer server = (NoahApplicationServer) (context
					.getNode());
			// The shutdown runs on a new thread so execute can return the status to the caller
			// first. The finally block exits that JVM whether shutDown succeeds or throws, since
			// the return in catch still runs finally.
			Thread t = new Thread() {
				public void run() {
					try {
						server.shutDown();
					} catch (Exception e) {
						return;
					} finally {
						System.exit(0);
					}
				}
			};

			t.start();

			// The status is read right after the thread starts, so it may reflect a moment before,
			// during or after the shutdown.
			return server.getStatus();
		}

		/** Return the maximum number of seconds to wait for this task to finish. */
		public int getExecutionTimeoutSecs() {
			// ServerTaskMessage reports this value as its send timeout.
			return 0;
		}

	}

	/** Task to obtain server info. */
	protected static class GetServerInfoTask implements ApplicationServerTask {

		private static final long serialVersionUID = 8369707201020627226L;

		public Object execute(NoahContext context) throws NoahException {

			NoahApplicationServer server = (NoahApplicationServer) (context
					.getNode());

			// Index 0 is the node description and index 1 the service console class names, the
			// layout applySpec reads.
			return new Object[] { server.getNodeDescription(),
					server.getServiceConsoleClassNames() };
		}

		/** Return the maximum number of seconds to wait for this task to finish. */
		public int getExecutionTimeoutSecs() {
			return 0;
		}

	}

}
