/*
 * Starts a clinical imaging viewer from a web page and connects it to a server. start builds one
 * centred button and runs initialize, which sets up a home folder under the system temp directory,
 * configures H2 storage and calls PTSInitializer. It then queues openViewer on the event thread,
 * and the button calls openViewer again on each click. openViewer calls login, which closes any
 * earlier client, builds a new frame context from applet parameters or the page URL, shows the
 * login dialog and makes sure a client spec exists. frameContext, theme, inLogin and viewer carry
 * state between these calls, and stop closes the client.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.launch.PTSClientLauncher;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.NoahApplicationClient;
import com.elvovia.noah.client.rich.AlertHelper;
import com.elvovia.noah.client.rich.LoginDialog;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.report.DummyClientFrame;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.server.services.security.UserProfile;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JViewerApplet extends JApplet {
    private static final long serialVersionUID = -8842559273822049699L;
    /**
     * Name of this node. It is passed to PTSInitializer and shown by the login dialog.
     */
    static String NODE_NAME = "Elvovia RIS-PACS Viewer";
    /**
     * The edition is fixed, so PTSInitializer uses this license instead of loading one by node
     * name. It also skips registering report views.
     */
    static final PTSLicense license = new PTSLicense(PTSLicense.Edition.CLINICAL_VIEWER, null);
    NoahClientFrameContext frameContext;
    UITheme theme;
    /**
     * True only while the login dialog is open. A second call to login made during that time
     * returns LOGGING_IN at once and does not open a second dialog.
     */
    volatile boolean inLogin;
    JImagingViewer viewer;

    protected void alert(String format, String[] args) {
        alert(AlertHelper.formatMessage(format, args));
    }

    /**
     * Prints the full description to standard output for diagnosis, but shows the user only the
     * short description.
     */
    protected void alert(Exception e) {
        LogMessage m = NoahException.toNoahException(e).getLogMessage();
        System.out.println(m.getFullDescription());
        alert(m.getDescription());
    }

    protected void alert(String m) {
        JOptionPane.showMessageDialog(this, m, null, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Left empty; all setup happens in start, which can run after the applet is laid out.
     */
    @Override
    public void init() {
    }

    /**
     * A failure anywhere in the try block is shown as an alert rather than stopping start. theme
     * is still read afterwards, so it can be null if PTSInitializer.initialize threw before
     * creating the theme.
     */
    protected void initialize() {
        PTSClientLauncher.setLookAndFeel();
        try {
            // The temp file only serves to locate the system temp directory. The home folder is a
            // sibling named "elvovia" inside that directory.
            EntitiesSetup.HOME_FOLDER = new File(File.createTempFile("elvovia", null).getParentFile(), "elvovia");
            FileTools.setUserDir(EntitiesSetup.HOME_FOLDER);
            FileTools.setUserHome(EntitiesSetup.HOME_FOLDER);
            FileTools.ensureFolderExists(EntitiesSetup.HOME_FOLDER);

            // Default values only; PTSInitializer falls back to this configuration's locale when
            // the workstation locale is not set.
            final PTSServerConfiguration config = new PTSServerConfiguration();
            config.setDefaultValues();

            // The embedded database is named "elvovia" and is stored in the "data" subfolder of
            // the home folder just created.
            JdbcConfiguration.configureH2("elvovia", new File(EntitiesSetup.HOME_FOLDER, "data"));

            PTSInitializer.initialize(NODE_NAME, config, license);
        } catch (Exception e) {
            alert(e);
        }
        this.theme = PTSInitializer.getTheme();
    }

    /**
     * Closes any client still attached to the context before the dialog opens. Afterwards it reads
     * the client again, because a successful dialog can leave a different client there, and it
     * casts that client to NoahApplicationClient to refresh its status. The result is the dialog's
     * own code.
     */
    protected int doLogin(final NoahClientFrameContext frameContext, final LoginDialog dialog) {
        ApplicationClient client = frameContext.getClient();
        if (client != null) {
            client.close();
        }
        final int result;
        if (frameContext.isRemote()) {
            result = dialog.open(frameContext, false);
        } else {
            result = dialog.open(frameContext, false);
        }

        client = frameContext.getClient();
        if (client != null) {
            ((NoahApplicationClient) client).updateStatus();
        }

        return result;
    }

    /**
     * Returns "?" when the context has no user, so the missing-spec message can still be
     * formatted.
     */
    protected String getUserName(NoahContext context) throws NoahException {
        UserProfile user = context.getUser();
        if (user == null) {
            return "?";
        }
        return user.getName();
    }

    protected NoahClientFrameContext createFrameContext() throws NoahException {
        final NoahClientFrameContext frameContext = new NoahClientFrameContext();
        frameContext.setName("Server");
        String host = getParameter("host");
        if (host == null) {
            URL documentBase = getDocumentBase();
            frameContext.setServerAddress(documentBase.getHost());
            frameContext.setServerPort(documentBase.getPort());
        } else {
            frameContext.setServerAddress(host);
            String portstr = getParameter("port");
            frameContext.setServerPort(portstr != null ? Integer.parseInt(portstr) : 80);
        }
        return frameContext;
    }

    /**
     * Returns LOGGED_IN on success, LOGGING_IN if a login is already in progress, and FAILED on an error or a missing
     * client spec. Any other dialog result is passed through unchanged. Each call replaces
     * frameContext.
     */
    protected int login() {
        if (inLogin) {
            return LoginDialog.LOGGING_IN;
        }
        int result;
        try {
            final String loginTitle = StringDictionary.getInstance().getString("Login.dialog.title");
            final LoginDialog dialog = new JPtsLoginDialog(theme, NODE_NAME, loginTitle, EntitiesSetup.HOME_FOLDER, false);

            // The old client is closed before frameContext is replaced, so its connection is not
            // left open.
            if (frameContext != null && frameContext.getClient() != null) {
                frameContext.getClient().close();
            }
            frameContext = createFrameContext();
            // The dialog sets up the views, which go to the repository of the current edition.
            ClientSpecRepository.getInstance().setEdition(PTSLicense.Edition.CLINICAL_VIEWER);
            // Set only just before the dialog; the finally block clears it on every path,
            // including exceptions.
            inLogin = true;
            result = doLogin(frameContext, dialog);
        } catch (Exception e) {
            alert(e);
            return LoginDialog.FAILED;
        } finally {
            inLogin = false;
        }
        // Results other than a successful login are passed through without checking the spec.
        if (result != LoginDialog.LOGGED_IN) {
            return result;
        }
        final ApplicationClient client = frameContext.getClient();
        ClientSpec clientSpec = frameContext.getSpec();
        NoahContext context = client.getContext();
        try {
            // Asks the client for a spec only when the dialog did not attach one, and stores it on
            // the context for the viewer frame.
            if (clientSpec == null) {
                clientSpec = client.getClientSpec();
                frameContext.setSpec(clientSpec);
                if (clientSpec == null) {
                    alert("Label.clientframe.NoClientSpecFound", new String[] { getUserName(context) });
                    return LoginDialog.FAILED;
                }
            }
        } catch (Exception e) {
            // An error while fetching the spec is shown, but the login still counts as successful.
            alert(e);
        }

        return result;
    }

    @Override
    public void start() {

        getContentPane().setBackground(Color.white);
        // Columns and rows of -1 take the remaining space (TableLayout's fill size), so the 200 by
        // 25 pixel middle cell "1, 1" stays centred.
        TableLayout tableLayout = new TableLayout(new double[][] { { -1, 200, -1 }, { -1, 25, -1 } });
        getContentPane().setLayout(tableLayout);

        JButton b = new JButton("Elvovia RIS-PACS Clinical Viewer");
        b.setBackground(Color.darkGray);
        b.setForeground(Color.white);
        b.setFocusPainted(false);
        b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openViewer();
            }
        });

        getContentPane().add(b, "1, 1");

        // Runs after the button is added, so the page shows something during setup. The viewer is
        // then opened once automatically after start returns.
        initialize();

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                openViewer();
            }
        });
    }

    /**
     * Only a login result of 1 goes on; any other result leaves the existing viewer untouched. On
     * success, any previous viewer is hidden and a new one is built on a DummyClientFrame bound to
     * the current frameContext.
     */
    protected void openViewer() {
        int r = login();
        if (r != 1) {
            return;
        }
        final NoahContext context = frameContext.getClient().getContext();
        try {
            final DummyClientFrame frame = new DummyClientFrame(context, theme);
            frame.setFrameContext(frameContext);
            if (viewer != null) {
                viewer.setVisible(false);
            }
            viewer = new JImagingViewer(frame, "v", "Elvovia RIS-PACS Viewer", false, null);
            viewer.setVisible(true);
            // The image components are created in a later event-thread task, after the new viewer
            // is visible. If they fail, the error is shown and the load-exam button on the first
            // ribbon is not clicked.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        viewer.createImageComponents(true);
                    } catch (final Exception e) {
                        alert(e);
                        return;
                    }
                    ((JButton) viewer.getRibbon(0).getComponent("Imaging.Patients.LoadExam")).doClick();
                }
            });
        } catch (Exception e) {
            alert(e);
        }
    }

    @Override
    public void stop() {
        // Closes the client so the server connection ends when the page stops the applet.
        // frameContext is kept, and the next login closes it again only if a client is still
        // attached.
        if (frameContext != null) {
            final ApplicationClient client = frameContext.getClient();
            if (client != null) {
                client.close();
            }
        }
    }
}
