/*
 * Swing panel that shows log output as it arrives. As a LogListener, it formats each message with
 * toLogLine and appends it to a read-only Courier text area. A clear button in the east toolbar
 * empties that area. The constructor casts the console to JServerConsole for styling, so it only
 * works with that type.
 */
package com.elvovia.noah.common.log;

import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.JServerConsole;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 *
 * Displays every log message to the console.
 */
public class JLoggerConsole extends JPanel implements ActionListener, LogListener {
	private static final long serialVersionUID = -4350167377415701188L;

	JScrollPane scroller;
	JTextArea text;
	/**
	 * Counts appended messages, not text lines; a message with a stack trace spans several lines.
	 */
	int counter;

	/**
	 * Creates a new instance of the <code>JLoggerConsole</code> class.
	 */
	public JLoggerConsole(ServerConsole console, String title) {

		super();
		setLayout(new BorderLayout());

		((JServerConsole)console).applyPanelStyle(this);


		add(new JLabel(title, SwingConstants.CENTER), BorderLayout.NORTH);

		text = new JTextArea();
		text.setEditable(false);
		Font f = UITools.getCourierFont(Font.PLAIN, 12);
		text.setFont(f);
		scroller = new JScrollPane();
		((JServerConsole)console).applyScrollerStyle(scroller);
		scroller.setViewportView(text);

		add(scroller, BorderLayout.CENTER);

		final JPanel toolbar = new JPanel();
		((JServerConsole)console).applyPanelStyle(toolbar);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.Y_AXIS));
		// actionPerformed matches this button by the name "log.clear"; this panel is passed as its
		// listener.
		JButton b = console.getTheme().createButton(JButton.VERTICAL, false, UITools.createIcon("/com/elvovia/noah/resources/icons/clear.gif"), "log.clear", "log.clear", null, 30, 30, this);
		toolbar.add(b);
		add(toolbar, BorderLayout.EAST);
		setPreferredSize(new Dimension(50, 50));

		counter = 0;
	}

	/**
	 * If there are more than 250 lines, we reset the text field.
	 */
	public void appendMessage(String message) {
		counter++;
		// The 251st call clears the area, then appends its message with counter at 0, so up to 251
		// messages can show before the next clear.
		if (counter > 250) {
			counter = 0;
			text.setText("");
		}

		text.append(message);
	}

	/**
	 * Clears the textbox.
	 */
	public void actionPerformed(final ActionEvent e) {
		if (((JButton) e.getSource()).getName().equals("log.clear")) {
			// Resetting here makes the 250-message limit count again from the cleared state.
			counter = 0;
			text.setText("");
		}
	}

	/**
	 * A new log message has been sent.
	 *
	 * @param message The logged message.
	 */
	public void messageLogged(final LogMessage message) {
		// toLogLine ends with a line separator, so each message starts on its own line. It also
		// needs a context, which NoahLogger.log sets before notifying listeners.
		appendMessage(message.toLogLine());
	}
}
