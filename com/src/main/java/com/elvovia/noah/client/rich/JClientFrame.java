/*
 * Main Swing window of a client that, after a successful login, builds itself from a client spec.
 * The spec supplies a menu bar, an optional toolbar, and a main panel with a switch bar on the
 * left and an info-view container in the center; the status bar sits at the end of the menu bar.
 * login guards against re-entry with the inLogin flag, sets the spec edition from the server,
 * registers the frame as status listener and calls applySpec. setFrameContext switches
 * connections, reusing the components stored in a context that already has a client. The frame
 * also handles menu actions, resizes that hide the switch bar on narrow windows, and uncaught
 * exceptions from every thread.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.view.load.JImageLoaderManager;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.ApplicationClientStatus;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.navigate.InfoViewSpecRef;
import com.elvovia.noah.client.spec.navigate.MenuBarSpec;
import com.elvovia.noah.client.spec.navigate.MenuItemSpec;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.client.spec.navigate.SwitchBarSectionSpec;
import com.elvovia.noah.client.spec.navigate.ToolBarSpec;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.ApplicationNodeStatusListener;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.security.UserProfile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class JClientFrame extends JInfoViewFrame implements ActionListener, ApplicationNodeStatusListener,
		HierarchyBoundsListener, Thread.UncaughtExceptionHandler {
	private static final long serialVersionUID = -5651314002706218807L;

	/**
	 * Action commands and component names of the fixed application-menu items; actionPerformed
	 * tests for these before looking in the menu spec map, so a spec item using one of these names
	 * would never reach its own action.
	 */
	static final String EXIT_MENUITEM = "noah.ExitApplication";
	static final String PREFERENCES_MENUITEM = "noah.SetPreferences";
	static final String LOGOUT_MENUITEM = "noah.LogoutSession";
	static final String ADMIN_MENUITEM = "noah.ServerAdministration";

	/**
	 * Dictionary key, not display text; generateTitle looks it up to get the application name.
	 */
	String name;
	/**
	 * Created by the first buildMenuBar call and kept across rebuilds; it stays null until a login
	 * has built the menu bar, which is why several methods check it.
	 */
	JStatusBar statusBar;

	/**
	 * Volatile so a login call on another thread sees one already running and returns LOGGING_IN
	 * instead of starting a second.
	 */
	volatile boolean inLogin;

	// current server admin console
	ServerConsole serverAdminConsole;
	/**
	 * Keys are one-character strings; convertCandidate upper-cases a label character before
	 * looking it up here.
	 */
	protected static HashMap<String, String> latinCharMap = new HashMap<String, String>();

	// Greek capital letters mapped to latin letters for menu mnemonics
	static {
		latinCharMap.put("\u0391", "A");
		latinCharMap.put("\u0392", "B");
		latinCharMap.put("\u0393", "G");
		latinCharMap.put("\u0394", "D");
		latinCharMap.put("\u0395", "E");
		latinCharMap.put("\u0396", "Z");
		latinCharMap.put("\u0397", "H");
		latinCharMap.put("\u0398", "U");
		latinCharMap.put("\u0399", "I");
		latinCharMap.put("\u039a", "K");
		latinCharMap.put("\u039b", "L");
		latinCharMap.put("\u039c", "M");
		latinCharMap.put("\u039d", "N");
		latinCharMap.put("\u039e", "J");
		latinCharMap.put("\u039f", "O");
		latinCharMap.put("\u03a0", "P");
		latinCharMap.put("\u03a1", "R");
		latinCharMap.put("\u03a3", "S");
		latinCharMap.put("\u03a4", "T");
		latinCharMap.put("\u03a5", "Y");
		latinCharMap.put("\u03a6", "F");
		latinCharMap.put("\u03a7", "X");
		latinCharMap.put("\u03a8", "C");
		latinCharMap.put("\u03a9", "V");
	}

	public JClientFrame(String name, String title, UITheme theme, LoginDialog loginDialog, LoginDialog remoteLoginDialog)
			throws NoahException {
		super(title, theme, loginDialog, remoteLoginDialog);
		this.name = name;
		this.setMinimumSize(new Dimension(640, 480));
		// This replaces the handler for the whole JVM, not just the event thread, so every
		// thread's uncaught exceptions end in uncaughtException.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		ApplicationClient client = frameContext.getClient();
		ClientSpec clientSpec = frameContext.getSpec();

		// Deferred until after the frame is shown. The status bar exists only after a login that
		// built the menu bar; after a failed one there is nothing to choose from.
		if (statusBar == null)
			return;
		// Queued on the event thread rather than run here, so the connection choice happens after
		// this show call has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JClientFrame.this.statusBar.chooseInitialConnection();
			}
		});
	}

	/**
	 * Valid only once buildMenuBar has created the status bar; before that statusBar is null.
	 */
	public JImageLoaderManager getImageLoaderManagerUI() {
		return statusBar.getImageLoaderManagerUI();
	}

	protected String getUserName(NoahContext context) throws NoahException {
		UserProfile profile = context.getUser();
		if (profile == null) {
			return "?";
		}
		return profile.getName();
	}

	/**
	 * Example: the dictionary maps name to "Viewer" and the user has no full name but the login
	 * "admin", giving "Viewer - [admin]". With no user the result is "Viewer - ?"; an empty full
	 * name leaves just "Viewer".
	 */
	protected String generateTitle(NoahContext context) throws NoahException {
		String appName = StringDictionary.getInstance().getString(name);
		String userFullName = null;
		UserProfile user = context.getUser();
		if (user == null) {
			userFullName = "?";
		} else {
			userFullName = user.getFullName(context);
			if (userFullName == null) {
				userFullName = "[" + user.getName() + "]";
			}
		}

		// Add the logged on username to the site name
		if (userFullName != null && !userFullName.equals("")) {
			appName += " - " + userFullName;
		}

		return appName;
	}

	/**
	 * With reuseComponents the toolbar, switch bar and view container come from the frame context,
	 * and any that are null are skipped. Without it new ones are built and stored back into the
	 * context. The menu bar is always rebuilt.
	 */
	protected void applySpec(boolean reuseComponents) {
		ClientSpec spec = frameContext.getSpec();
		boolean initialBoot = getContentPane().getComponentCount() == 0;

		// Set initial bounds (10,10 empty border)
		if (initialBoot) {
			// Size is clamped to the screen, and the 10-pixel offset is kept only if the window
			// still fits. Example: a 1280x1024 spec on a 1920x1080 screen gives x=10 and y=10; on
			// a 1280x1024 screen 1290 is not below 1280, so x=0 and y=0.
			int width = Math.min(spec.getInitialWidth(), getScreenWidth());
			int height = Math.min(spec.getInitialHeight(), getScreenHeight());
			setBounds(width + 10 < getScreenWidth() ? 10 : 0, height + 10 < getScreenHeight() ? 10 : 0, width, height);
		} else {
			// Clearing the pane lets the stored components of another context be added in place of
			// the current ones.
			getContentPane().removeAll();
			getContentPane().validate();
		}

		// Set menubar
		buildMenuBar(spec.getMenuBar());

		// Set toolbar
		if (reuseComponents) {
			JToolBar toolbar = frameContext.getToolBar();
			if (toolbar != null) {
				getContentPane().add(toolbar, BorderLayout.NORTH);
			}
		} else {
			JToolBar toolbar = buildToolBar(spec.getToolBar());
			if (toolbar != null) {
				getContentPane().add(toolbar, BorderLayout.NORTH);
				frameContext.setToolBar(toolbar);
			}
		}

		// Add main panel to show infoviews
		JPanel mainPanel = new JPanel();
		// setBorder below replaces any border the style may have set on the panel.
		theme.getStyle(1, "infoview.container.panel").apply(mainPanel);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(3, 3, 3, 3));

		// Add switch bar
		JSwitchBar switchBar = null;
		if (reuseComponents) {
			switchBar = frameContext.getSwitchBar();
			if (switchBar != null) {
				mainPanel.add(switchBar, BorderLayout.WEST);
			}
		} else {
			switchBar = new JSwitchBar(this, spec.getSwitchBar());
			mainPanel.add(switchBar, BorderLayout.WEST);
			frameContext.setSwitchBar(switchBar);
		}

		// Add view container
		JInfoViewContainer viewContainer = null;
		if (reuseComponents) {
			viewContainer = frameContext.getViewContainer();
			if (viewContainer != null)
				mainPanel.add(viewContainer, BorderLayout.CENTER);
		} else {
			viewContainer = new JInfoViewContainer(this, 1);
			mainPanel.add(viewContainer, BorderLayout.CENTER);
			frameContext.setViewContainer(viewContainer);
		}

		// Relayout a rebuilt frame and select the first section
		if (!initialBoot) {
			// Only a rebuild relayouts and selects a section here; on first boot the frame is not
			// yet laid out.
			this.validate();
			if (switchBar != null) {
				switchBar.selectFirstSection();
			}
		}

		// Track resizes to show or hide the switch bar
		if (viewContainer != null) {
			// Removing first keeps a reused container from holding this frame as a listener twice
			// after repeated applySpec calls.
			viewContainer.removeHierarchyBoundsListener(this);
			viewContainer.addHierarchyBoundsListener(this);
		}
	}

	public ClientFrameContext chooseConnection(String target) {
		return statusBar.chooseConnection(target);
	}

	/**
	 * A context that already has a client is adopted at once and rebuilt from its stored
	 * components. Otherwise success depends on a full login reaching LOGGED_IN.
	 */
	public boolean setFrameContext(NoahClientFrameContext frameContext) {
		if (this.frameContext == frameContext) {
			return true;
		}
		ApplicationClient client = frameContext.getClient();
		if (client != null) {
			this.frameContext = frameContext;
			applySpec(true);
			if (statusBar != null)
				statusBar.update(client != null ? client.getStatus() : null);
			return true;
		}
		return login(frameContext, false) == LoginDialog.LOGGED_IN;
	}

	/**
	 * Returns LOGGING_IN without doing anything while another login is running, otherwise the result of
	 * super.login; only a result of LOGGED_IN goes on to set up the frame.
	 */
	public int login(NoahClientFrameContext frameContext, boolean suppressInitialization) {
		if (inLogin)
			return LoginDialog.LOGGING_IN;
		final int MAX_RETRIES = 3;
		int loginResult = -1;
		try {
			// Wait mode is left in the inner finally and again in the outer one, so it ends
			// whether super.login throws or the setup below does.
			enterWaitMode(true);
			try {
				inLogin = true;
				loginResult = super.login(frameContext, suppressInitialization);
			} finally {
				exitWaitMode(); // Just in case an exception happened
				inLogin = false;
			}
			if (loginResult == LoginDialog.LOGGED_IN) {
				ApplicationClient client = frameContext.getClient();
				ClientSpec spec = frameContext.getSpec();
				ApplicationServer server = client.getClientService().getServer();
				// A local server uses the edition of the locally installed license; a remote or
				// absent server gets SERVER_STANDARD. This is set before the client spec is
				// fetched and applied below.
				ClientSpecRepository.getInstance().setEdition(
						server != null && server.isLocal() ? PTSInitializer.getLicense().getEdition()
								: PTSLicense.Edition.SERVER_STANDARD);
				NoahContext context = client.getContext();
				try {
					// From here nodeStatusChanged receives this client's status changes, and a
					// lost connection triggers another login.
					client.addStatusListener(this);
					setTitle(generateTitle(context));

					// System setup
					if (spec == null) {
						ClientSpec clientSpec = client.getClientSpec();
						frameContext.setSpec(clientSpec);
						// Without a spec the frame is not built; the user is alerted by name and
						// the window shrinks to 100x100 at 10,10.
						if (clientSpec == null) {
							alert("Label.clientframe.NoClientSpecFound", new String[] { getUserName(context) });
							setBounds(10, 10, 100, 100);
						} else {
							// Assigned before applySpec, which reads the spec and stores the new
							// components through this.frameContext.
							this.frameContext = frameContext;
							applySpec(false);
						}
					}
				} catch (Exception x) {
					// Setup failures are logged, not rethrown; the caller still gets the login
					// result.
					context.logException(x);
				}
			}
			if (statusBar != null) {
				// Reads this.frameContext, which may still be the previous context if no spec was
				// applied above.
				ApplicationClient client = this.frameContext.getClient();
				statusBar.update(client != null ? client.getStatus() : null);
			}
		} finally {
			exitWaitMode();
		}
		return loginResult;
	}

	/**
	 * Builds one top menu per switch-bar section, titled from the dictionary key
	 * "Button.<section>.label", holding one item per info-view ref that navigates to that section
	 * and view. The items are added to menuSpec itself, so they stay in the spec. Example: section
	 * "study" with refs "list" and "viewer" yields one menu with two items, leading to study/list
	 * and study/viewer.
	 */
	protected void addDefaultMenus(MenuBarSpec menuSpec) {
		ClientSpec spec = frameContext.getSpec();
		StringDictionary dictionary = StringDictionary.getInstance();
		SwitchBarSectionSpec[] sectionSpecs = spec.getSwitchBar().getSections();
		for (int i = 0, max = sectionSpecs.length; i < max; i++) {
			String sectionName = sectionSpecs[i].getName();
			String sectionTitle = dictionary.getString("Button." + sectionName + ".label");
			MenuItemSpec itemSpec = new MenuItemSpec(sectionName, sectionTitle, null);
			menuSpec.addTopMenu(itemSpec);
			InfoViewSpecRef[] infoRefs = sectionSpecs[i].getInfoViewRefs();
			for (int j = 0, jMax = infoRefs.length; j < jMax; j++) {
				String infoViewRefName = infoRefs[j].getName();
				String infoViewRefTitle = dictionary.getString("Button." + infoViewRefName + ".label");
				MenuItemSpec subSpec = new MenuItemSpec(infoViewRefName, infoViewRefTitle, infoRefs[j].getIcon());
				subSpec.setAction(new NavigationPathSpec(sectionName, infoViewRefName));
				itemSpec.addSubMenuItem(subSpec);
			}
		}
	}

	protected void buildMenuBar(MenuBarSpec menuSpec) {
		StringDictionary sd = StringDictionary.getInstance();

		JMenuBar menuBar = getJMenuBar();
		if (menuBar == null) {
			menuBar = theme.createMenuBar();
			setJMenuBar(menuBar);
		} else {
			menuBar.removeAll();
		}

		HashMap<String, MenuItemSpec> dict = frameContext.getMenuSpecMap();
		MenuItemSpec[] menus = menuSpec.getTopMenus();
		int itemsNo = menus.length;
		// A spec with no top menus gets the section-based defaults.
		if (itemsNo == 0) { // add user switch menu items
			addDefaultMenus(menuSpec);
			menus = menuSpec.getTopMenus();
			itemsNo = menus.length;
		}
		HashMap<Integer, Object> mnemos = new HashMap<Integer, Object>();
		JMenu topMenu = new JMenu(sd.getString("Label.ApplicationMenu"));

		// The admin and logout items appear only for a remote context whose menu spec enables the
		// admin console; preferences and exit are always present.
		if (frameContext.isRemote() && menuSpec.showAdminConsole()) {
			JMenuItem subItem = theme.createMenuItem();
			subItem.setText(sd.getString("Label.ApplicationMenu.admin"));
			subItem.setName(ADMIN_MENUITEM);
			subItem.setActionCommand(ADMIN_MENUITEM);
			subItem.addActionListener(this);
			topMenu.add(subItem);

			subItem = theme.createMenuItem();
			subItem.setText(sd.getString("Label.ApplicationMenu.logout"));
			subItem.setName(LOGOUT_MENUITEM);
			subItem.setActionCommand(LOGOUT_MENUITEM);
			subItem.addActionListener(this);
			topMenu.add(subItem);
			topMenu.addSeparator();
		}

		JMenuItem subItem = theme.createMenuItem();
		subItem.setText(StringDictionary.getInstance().getString("Label.ApplicationMenu.preferences"));
		subItem.setName(PREFERENCES_MENUITEM);
		subItem.setActionCommand(PREFERENCES_MENUITEM);
		subItem.addActionListener(this);
		topMenu.add(subItem);
		topMenu.addSeparator();

		subItem = theme.createMenuItem();
		subItem.setText(StringDictionary.getInstance().getString("Label.ApplicationMenu.exit"));
		subItem.setName(EXIT_MENUITEM);
		subItem.setActionCommand(EXIT_MENUITEM);
		subItem.addActionListener(this);
		topMenu.add(subItem);

		menuBar.add(topMenu);
		for (int i = 0; i < itemsNo; i++) {
			// generateItems receives the menu spec map and this frame as listener, which is how
			// actionPerformed later resolves the commands. Only results that are JMenu instances
			// go on the bar.
			JMenuItem item = menus[i].generateItems(theme, dict, this);
			if (item instanceof JMenu) {
				topMenu = (JMenu) item;
				setMnemonic(topMenu, mnemos);
				menuBar.add(topMenu);
			}
		}

		if (statusBar == null) {
			statusBar = new JStatusBar(this);
		}

		// The same status bar instance is added last on each rebuild, after the old bar contents
		// were removed.
		menuBar.add(statusBar);
	}

	/**
	 * Returns a key code equal to the uppercase Latin letter, or 0 when no mnemonic fits. Example:
	 * 'n' gives 'N' (78); a lowercase Greek alpha is upper-cased to U+0391, mapped to "A" and
	 * gives 65. Digits and spaces give 0.
	 */
	protected int convertCandidate(char candidate) {
		char c = Character.toUpperCase(candidate);
		if (c >= 'A' && c <= 'Z') {
			return (int) 'A' + (c - 'A');
		}
		String sc = "" + c;
		if (latinCharMap.containsKey(sc)) {
			return (int) 'A' + (latinCharMap.get(sc).charAt(0) - 'A');
		}
		return 0;
	}

	/**
	 * Takes the first label character whose key is not yet used by an earlier top menu. Example:
	 * "File" then "Find": File takes F, and Find skips F and takes I. If every character is taken
	 * or unmappable, the menu gets no mnemonic.
	 */
	protected void setMnemonic(JMenu topMenu, HashMap<Integer, Object> mnemos) {
		String label = topMenu.getText();
		int max = label.length();
		for (int i = 0; i < max; i++) {
			int vk = convertCandidate(label.charAt(i));
			if (vk != 0 && !mnemos.containsKey(new Integer(vk))) {
				topMenu.setMnemonic(vk);
				topMenu.setDisplayedMnemonicIndex(i);
				mnemos.put(new Integer(vk), null);
				break;
			}
		}
	}

	protected JToolBar buildToolBar(ToolBarSpec spec) {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		return null;
	}

	/**
	 * Events from any node other than the current context's client are ignored. A reconnect
	 * attempt passes suppressInitialization, and returns at once if a login is already running.
	 */
	public void nodeStatusChanged(ApplicationNode node) {
		ApplicationClient client = frameContext.getClient();
		if (node == client && statusBar != null) {
			ApplicationClientStatus status = client.getStatus();
			statusBar.update(status);

			if (!status.isConnected())
				login(frameContext, true);
		}
	}

	/**
	 * The console is created once and then only refreshed. Failures are logged to the client
	 * context instead of reaching the menu action.
	 */
	protected void openServerAdminConsole() {
		try {
			if (serverAdminConsole == null) {
				serverAdminConsole = Noah.createServerConsole(theme, remoteLoginDialog);
			} else {
				serverAdminConsole.refresh();
			}
			serverAdminConsole.setVisible(true);
		} catch (Exception nEx) {
			getClientContext().logException(nEx);
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof JMenuItem) {
			String commandName = ((JMenuItem) event.getSource()).getActionCommand();
			if (commandName.equals(EXIT_MENUITEM)) {
				onClose(false);
			} else if (commandName.equals(ADMIN_MENUITEM)) {
				openServerAdminConsole();
			} else if (commandName.equals(LOGOUT_MENUITEM)) {
				// no action
			} else if (commandName.equals(PREFERENCES_MENUITEM)) {
				// no action
			} else {
				// Any command that is not one of the fixed items is looked up in the map filled
				// while the menu items were generated; unknown commands and items without an
				// action do nothing.
				MenuItemSpec spec = frameContext.getMenuSpecMap().get(commandName);
				if (spec != null && spec.getAction() != null) {
					spec.getAction().performAction(this, spec);
				}
			}
		}
	}

	public void ancestorMoved(HierarchyEvent event) {
	}

	public void ancestorResized(HierarchyEvent event) {
		// The switch bar shows only while the frame is wider than 1024 pixels; exactly 1024 hides
		// it. The relayout is queued so it runs after the current resize event.
		frameContext.getSwitchBar().setVisible(getWidth() > 1024);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JClientFrame.this.getContentPane().invalidate();
				JClientFrame.this.getContentPane().validate();
			}
		});
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		// The out-of-memory alert comes before logging, so the user is told even if logging fails.
		if (throwable instanceof OutOfMemoryError)
			alert("CLI0016", null);
		// Without a logged-in client there is no log to write to.
		NoahContext context = getClientContext();
		if (context != null)
			context.logException(throwable);
		// Without a client context, and in debug mode, the trace also goes to standard error.
		if (context == null || frameContext.client.inDebugMode()) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Exiting from the menu asks for confirmation naming the client node, or "-" without a client.
	 * A true suppressNotify closes without asking.
	 */
	protected void onClose(boolean suppressNotify) {
		ApplicationClient client = frameContext.getClient();
		boolean proceed = true;
		if (!suppressNotify) {
			String nodeDesc = client != null ? client.getNodeDescription() : "-";
			proceed = confirm("Label.ApplicationMenu.exit.confirm", new String[] { nodeDesc });
		}
		if (proceed) {
			setVisible(false);
			dispose();
		}
	}
}
