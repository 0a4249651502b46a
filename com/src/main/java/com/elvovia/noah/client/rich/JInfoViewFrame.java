package com.elvovia.noah.client.rich;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.NoahApplicationClient;
import com.elvovia.noah.client.rich.help.HelpContext;
import com.elvovia.noah.client.rich.help.HelpSection;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobContainer;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ClientTaskContainer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NoahScriptingContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.media.sound.SoundRecorder;
import com.elvovia.noah.server.ApplicationServer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Base frame of a noah rich client application. It opens info views,
 * provides the dialogs for alerts, confirmations, selections etc. and
 * routes key and user events to the active child dialog or to the
 * view container of its frame context.
 */
public abstract class JInfoViewFrame extends JFrame implements ClientFrame, KeyEventDispatcher, AWTEventListener {
	private static final long serialVersionUID = 7755137166967680863L;
	
	// ui
	UITheme theme;
	protected NoahClientFrameContext frameContext, localFrameContext;
	LoginDialog localLoginDialog, remoteLoginDialog;
	InfoViewDialog childDialog;
	ClientFrameHelper helper;
	ScriptingContext scripting;
	/**
	 * Screen sizes in pixels. The virtual values are the size of the union of all screens.
	 */
	int screenWidth, virtualScreenWidth;
	int screenHeight, virtualScreenHeight;
	Rectangle[] screenConfigBounds;
	boolean isContextHelpActive;
	
	// Copy of the last key press that a form element uses itself
	KeyEvent currentKeyInUseByElement;
	
	public static boolean isChildWindowActive(InfoViewDialog childDialog) {
		if (childDialog == null)
			return false;
		
		if (! ((JDialog) childDialog).isVisible())
			return false;
		
		// A modeless dialog counts as active only while it holds the focus. A visible modal dialog
		// always counts.
		if (((JDialog) childDialog).getModalityType() == Dialog.ModalityType.MODELESS)
			return FocusManager.getCurrentManager().getFocusedWindow() == childDialog;
		
		return true;
	}

	
	public JInfoViewFrame() {
		super();
	}
	
	/**
	 * Creates a frame sharing the frame context and theme of the specified client frame
	 * @param sourceFrame
	 * @throws NoahException
	 */
	public JInfoViewFrame(ClientFrame sourceFrame)
	throws NoahException {
		// Shares the source frame's context and theme. No login dialogs are set, so setVisible
		// shows this frame directly and dispose never exits the JVM. The scripting context and
		// localFrameContext stay null.
		super();
		this.frameContext = (NoahClientFrameContext) sourceFrame.getFrameContext();
		this.localLoginDialog = null;
		this.remoteLoginDialog = null;
		this.theme = sourceFrame.getTheme();
		
		this.childDialog = null;
		helper = new ClientFrameHelper(this);

		// Attach our listener to receive input events
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardFocusManager.addKeyEventDispatcher(this);
	
		calculateScreenBounds();
		calculateVirtualScreenBounds();
		
		isContextHelpActive = false;
	}
	
	public JInfoViewFrame(String frameIconImagePath,
			UITheme theme,
			LoginDialog localLoginDialog,
			LoginDialog remoteLoginDialog)
	throws NoahException {
		// initialize is overridable and runs inside this constructor, before subclass field
		// initializers.
		initialize(frameIconImagePath, theme, localLoginDialog, remoteLoginDialog);
	}

	protected void initialize(String frameIconImagePath,
			UITheme theme,
			LoginDialog localLoginDialog,
			LoginDialog remoteLoginDialog) {

		// Initialize new client frame context
		try {
			// localFrameContext is set only when a local login dialog is given; otherwise it stays
			// null.
			if (localLoginDialog != null) {
				this.frameContext = new NoahClientFrameContext();
				this.localFrameContext = frameContext;
			}
			else {
				this.frameContext = new NoahClientFrameContext(null, null);
			}
			
			// Register the frame context with the client frame context manager
			StringDictionary strings = StringDictionary.getInstance();
			frameContext.setName(strings.getString("Label.MyComputer"));
			// Exceptions while creating or registering the context are ignored and construction
			// continues.
			Noah.getClientFrameContextManager().registerContext(frameContext);
		}
		catch (Exception e) {;}
		
		if (frameIconImagePath != null)
			JOptionPane.getFrameForComponent(this).setIconImage(UITools.createIcon(frameIconImagePath).getImage());
		
		this.localLoginDialog = localLoginDialog;
		this.remoteLoginDialog = remoteLoginDialog;
		this.theme = theme;
		
		this.childDialog = null;
		// The helper must exist before the dialog lookups below, which all go through it.
		helper = new ClientFrameHelper(this);

		// Attach our listener to receive input events
		Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardFocusManager.addKeyEventDispatcher(this);
		
		this.scripting = new NoahScriptingContext();
	
		calculateScreenBounds();
		calculateVirtualScreenBounds();
		
		// Instantiate frequently used dialogs
		getSearchDialog("");
		getSelectionDialog("");
		getConfirmActionDialog("");
		getFilterDialog("");
		getSortingDialog("");
		
		isContextHelpActive = false;
	}

	@Override
	public ClientFrameContext getLocalFrameContext() {
		return localFrameContext;
	}

	@Override
	public ClientFrameContext getFrameContext() {
		return frameContext;
	}
	
	@Override
	public NoahContext getClientContext() {
		ApplicationClient client = frameContext.getClient();
		// Returns null while the frame context has no client.
		return client != null? client.getContext() : null;
	}

	@Override
	public ScriptingContext getScriptingContext() {
		return scripting;
	}

	@Override
	public UITheme getTheme() {
		return theme;
	}

	/**
	 * Allow themes to be changed "on the fly"
	 * @param theme
	 */
	protected void setTheme(UITheme theme) {
		this.theme = theme;
	}
	
	@Override
	public void goTo(NavigationPathSpec path) {
		frameContext.getSwitchBar().goTo(path);
	}

	@Override
	public void open(InfoView view,  InfoViewsContents data) {
		open(view, data, (Rectangle)null);
	}
	
	@Override
	public void open(InfoView view, InfoViewsContents data, Rectangle frameBounds) {
		InfoViewContainer container = frameContext.getViewContainer();
		if (container != null)
			container.open(data);
		
		// With null bounds the frame keeps its current position and size.
		if (frameBounds != null)
			setBounds(frameBounds);
	}
	
	@Override
	public void open(InfoView ownerView, InfoViewsContents data, InfoViewsContents relatedData) {
		open(ownerView, data, relatedData, null);
	}

	@Override
	public void open(InfoView ownerView, InfoViewsContents data, InfoViewsContents relatedData, Rectangle frameBounds) {
	}
	
	@Override
	public void alert(String message, String[] args) {
		helper.alert(message, args);
	}
	
	@Override
	public boolean confirm(String message, String[] args) {
		return helper.confirm(message, args);
	}

	@Override
	public EntitySelectionDialog getSelectionDialog(String title) {
		return getSelectionDialog(title, false);
	}
	
	public EntitySelectionDialog getSelectionDialog(String title, boolean multiSelection) {
		return helper.getSelectionDialog(title, multiSelection);
	}

	@Override
	public ConfirmActionDialog getConfirmActionDialog(String title) {
		return helper.getConfirmDialog(title);
	}

	@Override
	public SearchDialog getSearchDialog(String title) {
		return helper.getSearchDialog(title);
	}

	@Override
	public ProgressReporter getProgressDialog(String title) {
		return helper.getProgressDialog(title);
	}

	@Override
	public InfoViewDialog getInfoViewDialog(String title, Dialog.ModalityType modalityType) {
		return helper.getInfoViewDialog(title, modalityType);
	}

	@Override
	public InfoViewDialog getInfoViewDialog(String title) {
		return helper.getInfoViewDialog(title);
	}
	
	@Override
	public InfoViewDialog findInfoViewDialog(String title) {
		return helper.findInfoViewDialog(title);
	}

	@Override
	public FilterDialog getFilterDialog(String title) {
		return helper.getFilterDialog(title);
	}

	@Override
	public SortingDialog getSortingDialog(String title) {
		return helper.getSortingDialog(title);
	}
	

	/**
	 * Lets the user choose a file through the frame helper.
	 * 
	 * @return Returns the selected file (otherwise returns null)
	 */
	@Override
	public File chooseDirectory(String title,  File selectedPath, boolean files, int selectorType) {
		return helper.chooseDirectory(title, selectedPath, files, selectorType);
	}

	/**
	 * Lets the user choose a file through the frame helper, using the given file filter.
	 * 
	 * @return Returns the selected file (otherwise returns null)
	 */
	@Override
	public File chooseDirectory(String title, File selectedPath, FileFilter filter, int selectorType) {
		return helper.chooseDirectory(title, selectedPath, filter, selectorType);
	}
	
	@Override
	public ClientFrameContext chooseConnection(String storeName) {
		return null;
	}
	
	@Override
	public SoundRecorder getSoundRecorder() {
		return helper.getSoundRecorder();
	}
	
	/**
	 * Closes the current client of the frame context and opens the remote or
	 * local login dialog, depending on the frame context. Afterwards the status
	 * of the new client is updated.
	 * 
	 * @param relogin passed on to the login dialog
	 * @return the result of the login dialog
	 */
	protected int login(NoahClientFrameContext frameContext, boolean relogin) {
		ApplicationClient client = frameContext.getClient();
		if (client != null)
			client.close();

		// The context's remote flag picks the dialog, so the matching login dialog must be
		// non-null.
		int result = frameContext.isRemote()?
				this.remoteLoginDialog.open(frameContext, relogin) :
					this.localLoginDialog.open(frameContext, relogin);
		
		client = frameContext.getClient();
		if (client != null)
			((NoahApplicationClient)client).updateStatus();	
		return result;
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Without login dialogs the frame is shown directly
		if (localLoginDialog == null && remoteLoginDialog == null) {
			super.setVisible(visible);
			return;
		}

		// Show the frame only after a successful login
		ApplicationClient client = frameContext.getClient();
		// Logging in is tried only when showing the frame without a connected client. Any login
		// result other than LOGGED_IN leaves the frame hidden, while hiding never triggers a login.
		if (visible
				&& (client == null || !client.getStatus().isConnected())
				&& login(frameContext, false) != LoginDialog.LOGGED_IN)
			return;

		super.setVisible(visible);
		final JSwitchBar switchBar = frameContext.getSwitchBar();
		if (visible && switchBar != null) {
			try {
				// Failures selecting the first section are logged, and the frame stays visible.
				switchBar.selectFirstSection();
			} catch (Exception ex) {
				this.getClientContext().logException(ex);
			}
		}
	}

	@Override
	public void registerChildDialog(InfoViewDialog dialog) {
		// Only one child dialog is tracked; registering replaces the previous one.
		childDialog = dialog;
	}
	
	@Override
	public void unregisterChildDialog(InfoViewDialog dialog) {
		// Unregistering checks identity, so a dialog closing late cannot clear a newer dialog
		// registered since.
		if (dialog == childDialog)
			childDialog = null;
	}
	
	@Override
	public void enterWaitMode(boolean blockUserEvents) {
		helper.enterWaitMode(blockUserEvents);
	}
	
	@Override
	public void exitWaitMode() {
		helper.exitWaitMode();
	}
	
	@Override
	public void runTask(ActionElement com, ClientTask task) {
		new ClientTaskContainer().activate(com, task);
		
	}

	@Override
	public void runTask(InfoView view, ClientTask task) {
		new ClientTaskContainer().activate(view, task);
	}

	public void runJob(ClientJob job) {
		new ClientJobContainer().activate(this, job);
	}

	@Override
	public void runJob(ActionElement com, ClientJob job) {
		new ClientJobContainer().activate(com, job);
	}

	@Override
	public void runJob(InfoView view, ClientJob job) {
		new ClientJobContainer().activate(view, job);
	}

	protected abstract void onClose(boolean parentIsClosing);

	/**
	 * Calls {@link #onClose(boolean)} when the window is closing,
	 * otherwise processes the event as usual.
	 */
	@Override
	protected void processWindowEvent(WindowEvent event) {
		// WINDOW_CLOSING is not passed to super, so the default close operation is never applied.
		// onClose alone decides what closing does.
		if (event.getID() == WindowEvent.WINDOW_CLOSING)
			onClose(false);
		else
			super.processWindowEvent(event);
    }

	/**
	 * Consumes the event only when an active child dialog handled it. The result tells the caller
	 * whether it did.
	 */
	public boolean dispatchKeyEventToChildDialog(KeyEvent e) {
		boolean ignoreKeyEvent = false;
		
		if (isChildWindowActive(childDialog))
			ignoreKeyEvent = childDialog.onKeyEvent(e);
		
		if (ignoreKeyEvent)
			e.consume();
		
		return ignoreKeyEvent;
    }
	
    /**
     * Called by the KeyboardFocusManager before dispatching a key event.
     * Key releases of components in this frame are passed to the form elements,
     * then to the active child dialog, or else to the switch bar and the view container.
     * 
     * @return <code>true</code> to signify that this method consumed the event. Doing so
     *         prevents further processing by the KeyboardFocusManager. false otherwise.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
		// An event already consumed elsewhere is reported as handled, so the focus manager stops
		// dispatching it.
		if (e.isConsumed())
			return true;
		
		Component evtSrc = (Component) e.getSource();

		// Both listeners are registered globally, so every frame sees every key event. Returning
		// false for other frames' components leaves their dispatch untouched.
		if (UITools.getParentFrame(evtSrc) != this) // ignore all calls from components of other frames
			return false;
		
		boolean ignoreKeyEvent = false;
		
		int id = e.getID();
		int keyCode = e.getKeyCode();
		boolean isModifier = keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT;
		
		// On KEY_PRESSED remember whether a form element uses the key
		if (id == KeyEvent.KEY_PRESSED && !isModifier) {
			// The copy keeps the component, id, time, modifiers, key code and char. Only its key
			// code is compared on release.
			if (AbstractFormElement.elementUsesKey(e))
				currentKeyInUseByElement = new KeyEvent(
        				e.getComponent(), e.getID(), e.getWhen(), 
        				e.getModifiers(), e.getKeyCode(), e.getKeyChar());
			else
				currentKeyInUseByElement = null;	
			
			// Presses are never consumed here, so components receive them normally. Only the
			// decision about the following release is recorded.
			return false;
		}
		// Only KEY_RELEASED events of non-modifier keys are handled further
		if (id != KeyEvent.KEY_RELEASED || isModifier)
			return false;
		
		// Pass key events to the form element first of all 
		if (AbstractFormElement.elementOnKeyEvent(e))
			return true;

		// Ignore the release of a key that a form element used
		if (currentKeyInUseByElement != null && currentKeyInUseByElement.getKeyCode() == e.getKeyCode())
			return false;

		// Give event to an active child dialog, otherwise to the switch bar and the view container
		
		boolean childIsActive = isChildWindowActive(childDialog);
		// During a blocked wait with no active child, the release reaches nobody and stays
		// unconsumed.
		if (childIsActive || helper.inBlockedWait()) {
			if (childIsActive)
				ignoreKeyEvent = childDialog.onKeyEvent(e);
		}
		else {
			InfoViewContainer container = frameContext.getViewContainer();
			JSwitchBar switchBar = frameContext.getSwitchBar();
			// The switch bar gets the key first. The view container sees it only if the switch bar
			// did not take it.
			ignoreKeyEvent = switchBar != null? switchBar.onKeyEvent(e) : false;
			
			if (!ignoreKeyEvent)
				ignoreKeyEvent = container != null? container.onKeyEvent(e) : false;
		}

	    if (ignoreKeyEvent)
			e.consume();
	   
	    return ignoreKeyEvent;
    }

    protected void showHelp(MouseEvent event) {
    	HelpContext helpContext = Noah.getHelpSystem().getHelpContext(event.getComponent());
    	if (helpContext != null) {
    		int xPos = event.getX(), yPos = event.getY();
    		HelpSection helpSection = helpContext.getHelpSection(xPos, yPos);
    		String bookmarkName = helpContext.getHelpSectionBookmark(xPos, yPos);
    		String bookmarkText = helpSection.getBookmarkText(this.getClientContext(), bookmarkName);
    		// The bookmark text is written to standard output.
    		System.out.println(bookmarkText);
    	}
    	
    }
    
    /**
	 * Called for the AWT events this frame listens to. Mouse moves show the
	 * context help while it is active; other events of components in this frame
	 * are passed to the active child dialog or to the view container.
	 */
	@Override
	public void eventDispatched(AWTEvent event) { 
		
		// Determine the event source as a component
		Object source = event.getSource();

        // The AWT listener is global too, so events from components of other frames are dropped
        // here.
        if (UITools.getParentFrame((Component) source) != this) // ignore all calls from components of other frames
			return;
        
		// The exact class check keeps MouseEvent subclasses out of this branch. Mouse events only
		// drive the context help and never reach the child dialog or the view container.
		if (event.getClass() == MouseEvent.class) {
			MouseEvent mouseEvent = (MouseEvent)event;
			if (this.isContextHelpActive && mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
				showHelp(mouseEvent);
			}
		}
		else {
			InfoViewContainer container = frameContext.getViewContainer();
			
			if (isChildWindowActive(childDialog))
				childDialog.onUserEvent(event);
			else
				if (container != null)
					container.onUserEvent(event);
		}
		
		return;
	}
	
	@Override
	public int getScreenHeight() {
		return screenHeight;
	}

	@Override
	public int getScreenWidth() {
		return screenWidth;
	}

	@Override
	public int getVirtualScreenWidth() {
		return virtualScreenWidth;
	}

	@Override
	public int getVirtualScreenHeight() {
		return virtualScreenHeight;
	}

	@Override
	public Rectangle[] getScreenBounds() {
		return screenConfigBounds;
	}
    
    protected void calculateScreenBounds() {
		// Uses only the default screen's current display mode, in pixels.
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	    DisplayMode dm = gd.getDisplayMode();
	    screenWidth = dm.getWidth();
	    screenHeight = dm.getHeight();
    }
    
    protected void calculateVirtualScreenBounds() {
    	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    	GraphicsDevice[] gs = ge.getScreenDevices();
    	int length = gs.length;
    	screenConfigBounds = new Rectangle[length];
    	for (int i = 0; i < length; ++i)
    		screenConfigBounds[i] = gs[i].getDefaultConfiguration().getBounds();
    	
    	// Union of all screen bounds, built on a copy to keep the first screen's bounds
    	Rectangle virtualBounds = new Rectangle(screenConfigBounds[0]);
    	for (int i = 1; i < length; ++i)
    		virtualBounds.add(screenConfigBounds[i]);
    	
    	virtualScreenWidth = virtualBounds.width;
    	virtualScreenHeight = virtualBounds.height;
    }

	@Override
	public MessageView getMessageView() {
		InfoViewContainer viewContainer = frameContext.getViewContainer();
		return viewContainer != null? viewContainer.getMessageView() : null;
	}

	/**
	 * Both global listeners are removed first, so no event reaches a frame whose helper, theme and
	 * dialogs are being released.
	 */
	@Override
	public void dispose() {
		// Remove the listeners before disposing
		KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardFocusManager.removeKeyEventDispatcher(this);
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		
		theme = null;
		if (childDialog != null) {
			childDialog.setVisible(false);
			((JInfoViewDialog)childDialog).dispose();
			childDialog = null;
		}
		
		if (this.helper != null) {
			this.helper.dispose();
			this.helper = null;
		}
		
		this.scripting = null;
		super.dispose();
		
		// Only frames built with a login dialog dispose all frame contexts and end the process.
		// Frames copied from a source frame only release their own parts and window.
		if (localLoginDialog != null || remoteLoginDialog != null) {
			ApplicationServer server = Noah.getClientFrameContextManager().disposeContexts();

			// Shut down the application server if there is one
			if (server != null) {
				try {
					// Shutdown failures are ignored; the finally block exits the JVM whether or
					// not shutDown throws.
					server.shutDown();
				}
				catch (Exception ex) {;}
				finally {
					// Finally exit JVM when window already disposed
					System.exit(0);
				}
    		}
			// Finally exit JVM when window already disposed
    		else
    			System.exit(0);
		}
	}	
}
