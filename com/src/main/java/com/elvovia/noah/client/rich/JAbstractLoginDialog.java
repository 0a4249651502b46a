/*
 * A modal login dialog built from themed Swing parts: the constructor lays out server, proxy,
 * username and password rows, login and cancel buttons, a message view and a side image scaled to
 * the form height, then centres itself on the default screen. open sets the title and frame
 * context, refills the fields through the subclass's initValues, and blocks in setVisible until a
 * button hides the dialog, returning the status that the button handler left. Login runs the
 * subclass's doLogin and succeeds only if the frame context's client then reports a connection.
 * While the dialog is shown, a global key dispatcher maps Enter and Escape to the two buttons.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.ApplicationClientConfig;
import com.elvovia.noah.client.RemoteClientConfig;
import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Subclasses supply the starting field values and the login itself, usually through setUserConfig.
 * status is volatile because button events write it and open reads it after the modal setVisible
 * returns.
 */
public abstract class JAbstractLoginDialog extends JDialog implements LoginDialog, ActionListener, KeyEventDispatcher {

    protected UITheme theme;
    protected String titlePrefix;
    protected JTextField serverField;
    protected JTextField proxyField;
    protected JTextField usernameField;
    protected JPasswordField passwordField;
    JButton loginButton;
    JButton cancelButton;
    protected MessageView messageView;
    protected ClientFrameContext frameContext;
    /**
     * When false, open disables the server and proxy fields, but buildURL and setUserConfig still
     * read their text.
     */
    boolean includeServerSpec;
    protected volatile int status;

    /**
     * The null owner and modal flag make setVisible(true) block the caller until the dialog is
     * hidden. setUp is overridable and runs inside this constructor, before any subclass field
     * initializers. Closing from the window frame does nothing, both here and in
     * processWindowEvent.
     */
    public JAbstractLoginDialog(UITheme theme, String title, boolean includeServerSpec) {
        super((Frame) null, true);
        this.theme = theme;
        titlePrefix = title;
        setAlwaysOnTop(true);
        this.includeServerSpec = includeServerSpec;
        frameContext = null;
        setUp();
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    protected ImageIcon getLoginImage() {
        return UITools.createIcon("/com/elvovia/noah/resources/icons/login.jpg");
    }

    /**
     * Each row has a fixed 65x23 label and a 180x23 field. setUp reuses these widths when it sizes
     * the dialog. With passwordField set, the result is a JPasswordField, which setUp relies on
     * when it casts.
     */
    protected JTextField createField(Box box, String labelName, boolean passwordField) {
        UIElementStyle labelStyle = theme.getStyle(1, "entityview.label.normal");
        UIElementStyle editStyle = theme.getStyle(1, "entityview.edit");

        Box hbox = new Box(BoxLayout.X_AXIS);
        hbox.setBorder(new EmptyBorder(2, 2, 2, 2));
        String text = ActionButtonSpec.getLabelText(labelName);
        JLabel label = new JLabel(text, SwingConstants.LEFT);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelStyle.apply(label);
        label.setBorder(new EmptyBorder(2, 0, 2, 6));
        label.setPreferredSize(new Dimension(65, 23));
        label.setMaximumSize(new Dimension(65, 23));
        label.setMinimumSize(new Dimension(65, 23));
        hbox.add(label);
        JTextField field = passwordField ? new JPasswordField("", 40) : new JTextField("", 40);
        editStyle.apply(field);
        field.setPreferredSize(new Dimension(180, 23));
        field.setMaximumSize(new Dimension(180, 23));
        field.setMinimumSize(new Dimension(180, 23));
        hbox.add(field);
        box.add(hbox);
        return field;
    }

    /**
     * The label is 300 wide and 20 pixels high per line, so lines = 3 gives 300x60.
     */
    protected JLabel createMessage(Box box, int lines) {
        UIElementStyle labelStyle = theme.getStyle(1, "entityview.label.normal");
        Box hbox = new Box(BoxLayout.X_AXIS);
        hbox.setBorder(new EmptyBorder(2, 2, 0, 2));
        JLabel label = new JLabel("<html>&nbsp;</html>", SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setHorizontalTextPosition(SwingConstants.RIGHT);
        labelStyle.apply(label);
        label.setPreferredSize(new Dimension(300, 20 * lines));
        label.setMaximumSize(new Dimension(300, 20 * lines));
        label.setMinimumSize(new Dimension(300, 20 * lines));
        hbox.add(label);
        box.add(hbox);
        return label;
    }

    protected void setUp() {
        UIElementStyle infoPanelStyle = theme.getStyle(1, "infoview.container.panel");
        Container cp = getContentPane();
        infoPanelStyle.apply((JPanel) cp);
        cp.setLayout(new BorderLayout());
        JLabel iconLabel = new JLabel();
        cp.add(iconLabel, BorderLayout.WEST);
        Box box = new Box(BoxLayout.Y_AXIS);
        infoPanelStyle.apply(box);

        serverField = createField(box, "Server", false);
        proxyField = createField(box, "Proxy", false);
        usernameField = createField(box, "Username", false);
        passwordField = (JPasswordField) createField(box, "Password", true);

        ImageIcon icon = UITools.createIcon(theme.getIconFile("Confirm"));
        loginButton = theme.createButton(1, false, icon, "login", "Login", null, 100, 23, this);

        icon = UITools.createIcon(theme.getIconFile("Cancel"));
        cancelButton = theme.createButton(1, false, icon, "cancel", "CancelLogin", null, 100, 23, this);

        Box hbox = new Box(BoxLayout.X_AXIS);
        hbox.setBorder(new EmptyBorder(6, 2, 0, 2));
        hbox.add(loginButton);
        hbox.add(cancelButton);
        box.add(hbox);

        cp.add(box, BorderLayout.CENTER);

        try {
            messageView = Noah.createMessageView(theme, 0);
            ((JComponent) messageView).setPreferredSize(new Dimension(1, 35));
            cp.add((JComponent) messageView, BorderLayout.SOUTH);
        } catch (Exception ex) {
            // try to continue
        }

        pack();
        // scale the login image to the height of the field box
        int height = box.getPreferredSize().height;
        icon = getLoginImage();
        // The width keeps the image's aspect ratio, multiplying before dividing so integer
        // division loses little. For example, a 400x300 image with a box height of 150 gives
        // 400*150/300 = 200.
        ImageIcon scaledIcon = UITools.adjustIconSize(icon, (icon.getIconWidth() * height / icon.getIconHeight()), height);
        iconLabel.setIcon(scaledIcon);

        DisplayMode displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
        int width = displayMode.getWidth();
        height = displayMode.getHeight();
        // The width is the image, plus the 65 label, plus the 180 field, plus a 20 margin. A
        // 200-wide image gives 465. On a 1920x1080 screen, a 465x170 dialog is placed at
        // ((1920-465)/2, (1080-170)/2) = (727, 455).
        int dialogWidth = scaledIcon.getIconWidth() + 65 + 180 + 20;
        int dialogHeight = getPreferredSize().height;
        setLocation((width - dialogWidth) / 2, (height - dialogHeight) / 2);
        setSize(dialogWidth, dialogHeight);
        setResizable(false);
    }

    protected abstract void initValues();

    @Override
    public int open(ClientFrameContext frameContext, boolean relogin) {
        setTitle(titlePrefix + " " + frameContext.getName());
        this.frameContext = frameContext;
        // Cleared before initValues, so the values it fills in stay.
        usernameField.setText(null);
        passwordField.setText(null);
        initValues();
        messageView.clearMessages();
        // Preset so that any hide not done through the login path reports CANCELLED.
        status = CANCELLED; // aborted
        if (!includeServerSpec) {
            serverField.setEnabled(false);
            proxyField.setEnabled(false);
        }
        // Both branches enable the fields; they differ only in the button label and the initial
        // focus.
        if (!relogin) {
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            loginButton.setText(ActionButtonSpec.getLabelText("Login"));
            // Queued so it runs from the modal dialog's event loop once the window is showing.
            // Focus goes to the first empty field among server and username, otherwise to the
            // password.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (serverField.getText().equals("")) {
                        serverField.requestFocus();
                    } else if (usernameField.getText().equals("")) {
                        usernameField.requestFocus();
                    } else {
                        passwordField.requestFocus();
                    }
                }
            });
        } else {
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            loginButton.setText(ActionButtonSpec.getLabelText("ReLogin"));
        }
        setVisible(true);
        return status;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        JButton button = (JButton) evt.getSource();
        String buttonName = button.getName();
        messageView.clearMessages();
        if (buttonName.equals("login")) {
            // doLogin runs on the event thread before the connection check. The result therefore
            // depends on the state the frame context's client is in once doLogin returns.
            doLogin();
            ApplicationClient client = frameContext.getClient();
            if (client != null && client.getStatus().isConnected()) {
                status = LOGGED_IN; // logged in
                setVisible(false);
            } else {
                status = FAILED; // login failed
            }
        } else {
            status = CANCELLED; // aborted
            setVisible(false);
        }
    }

    protected URL buildURL() throws Exception {
        String serverSpec = serverField.getText();
        int idx = serverSpec.indexOf(":");
        String hostname = serverSpec.substring(0, idx);
        int port = Integer.parseInt(serverSpec.substring(idx + 1));
        return new URL("http", hostname, port, "");
    }

    /**
     * Only a RemoteClientConfig receives server and proxy settings. The "@" check comes after
     * those are written, so a rejected name can leave the remote settings changed while the user
     * name and password stay untouched.
     */
    protected void setUserConfig(ApplicationClientConfig config) throws Exception {
        if (config instanceof RemoteClientConfig) {
            RemoteClientConfig remoteCfg = (RemoteClientConfig) config;
            URL[] addresses = new URL[]{buildURL()};
            remoteCfg.setServerURLs(addresses);
            String proxySpec = proxyField.getText();
            // An empty proxy clears the host and sets the port to 0. Otherwise it is parsed the
            // same "host:port" way as the server.
            if (proxySpec != null && !proxySpec.equals("")) {
                int idx = proxySpec.indexOf(":");
                String hostname = proxySpec.substring(0, idx);
                int port = Integer.parseInt(proxySpec.substring(idx + 1));
                remoteCfg.setProxyHost(hostname);
                remoteCfg.setProxyPort(port);
            } else {
                remoteCfg.setProxyHost(null);
                remoteCfg.setProxyPort(0);
            }
        }
        String username = usernameField.getText();
        if (username.startsWith("@")) {
            throw new IllegalArgumentException("invalid user name");
        }
        char[] password = passwordField.getPassword();
        config.setUserName(username);
        config.setUserPassword(password);
    }

    protected abstract void doLogin();

    @Override
    public boolean dispatchKeyEvent(KeyEvent k) {
        if (k.isConsumed()) {
            return true;
        }
        if (!isVisible()) {
            return false;
        }
        boolean consumed = false;
        int evt = k.getID();
        int code = k.getKeyCode();
        if (evt == KeyEvent.KEY_RELEASED && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT) {
            if (code == KeyEvent.VK_ENTER) {
                loginButton.doClick();
                consumed = true;
            } else if (code == KeyEvent.VK_ESCAPE) {
                cancelButton.doClick();
                consumed = true;
            }
        }
        if (consumed) {
            k.consume();
        }
        return consumed;
    }

    @Override
    protected void processWindowEvent(WindowEvent evt) {
        // These events repaint the whole dialog after it is activated, restored or focused.
        if (evt.getID() == WindowEvent.WINDOW_ACTIVATED
                || evt.getID() == WindowEvent.WINDOW_DEICONIFIED
                || evt.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
            repaint();
        }
        if (evt.getID() != WindowEvent.WINDOW_CLOSING) { // close requests from the window frame are ignored
            super.processWindowEvent(evt);
        }
    }

    /**
     * Registering only on the hidden-to-visible change keeps a repeated setVisible(true) from
     * adding the dispatcher twice.
     */
    @Override
    public void setVisible(boolean visible) {
        // The dispatcher is global, so it sees keys for every window: it is registered for each
        // showing (before the modal call blocks) and removed again on hiding.
        if (visible && !isVisible()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        }
        super.setVisible(visible);
        if (!visible) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        }
    }
}
