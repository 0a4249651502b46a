/*
 * Checks, through ProgramStart, that the applet host reaches a running server and that logging in
 * shows the viewer and its exam-selection dialog. The test starts PTSServer, waits until it
 * answers "/update?node=version", then starts this class's main with the server's host and port.
 * main runs the host, fills and submits the login dialog, and prints "VIEWER " and "LOADEXAM "
 * lines that the test reads back with await.
 */
package com.elvovia.medical.apps.pacs.startup;

import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;

import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The applet host example, pointed at a running server, shows the applet, whose login opens the
 * viewer and its "load exam" dialog.
 */
public class JViewerAppletHostTest {

	/** In the host's JVM: the host, then the user's part at the applet's login dialog (admin). */
	public static void main(String[] args) throws Exception {
		JViewerAppletHost.main(args);
		Window dialog = showing(JPtsLoginDialog.class);
		// The fields are filled and the button clicked on the event thread, while the main thread
		// goes straight on to wait for the viewer.
		SwingUtilities.invokeLater(() -> {
			List<JTextField> fields = ViewerFixture.findAll(dialog, JTextField.class);
			// Each password field is paired with the field found just before it, taken to be the
			// user name. The loop starts at 1 so that i - 1 is always valid.
			for (int i = 1; i < fields.size(); i++)
				if (fields.get(i) instanceof JPasswordField) {
					fields.get(i - 1).setText("admin");
					fields.get(i).setText("admin");
				}
			for (JButton b : ViewerFixture.findAll(dialog, JButton.class))
				if ("login".equals(b.getName()))
					b.doClick();
		});
		// showing returns a window only if it is already showing, so once it returns, each printed
		// value is "true".
		System.out.println("VIEWER " + showing(JImagingViewer.class).isShowing());
		System.out.println("LOADEXAM " + showing(JEntitySelectionDialog.class).isShowing());
		// The JVM is ended explicitly because the Swing threads would otherwise keep it alive.
		System.exit(0);
	}

	static Window showing(Class<? extends Window> type) throws Exception {
		return ProgramStart.waitFor(() -> ViewerFixture.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			return null;
		}));
	}

	@Test
	public void showsTheAppletThatOpensTheViewer() throws Exception {
		ProgramStart server = new ProgramStart(), host = new ProgramStart();
		try {
			server.start(PTSServer.class.getName());
			// The host is started only once the server answers an HTTP request.
			ProgramStart.waitFor(() -> server.get("/update?node=version"));
			host.start(JViewerAppletHostTest.class.getName(), "host=localhost", "port=" + server.port);
			assertEquals("true", host.await("VIEWER "));
			assertEquals("true", host.await("LOADEXAM "));
		} finally {
			host.close();
			server.close();
		}
	}
}
