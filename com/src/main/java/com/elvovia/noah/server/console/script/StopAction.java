/*
 * Provides the scripts console's stop button; the container's theme builds it with this object as
 * listener, and a click calls stop on the parent console's run action.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.tools.UITools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class StopAction implements ActionListener {
	JScriptsConsole parent;
	JButton button;

	public StopAction(JScriptsConsole parent) {
		this.parent = parent;

		this.button = parent.getContainer().getTheme().createButton(
			1,
			false,
			UITools.createIcon("/com/elvovia/noah/resources/icons/stop.gif"),
			"script.stop",
			"script.stop",
			null,
			23,
			23,
			this);

		// The button starts disabled, and nothing in this class enables it again.
		this.button.setEnabled(false);
	}

	public JButton getButton() {
		return this.button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parent.runAction.stop();
	}
}
