/*
 * The Run button's action: it sends the editor's text to the server as a RunScriptTask on a new
 * thread and shows the returned text in the Output tab. While the task runs, only the Stop button
 * is enabled. On failure the exception text goes to the Errors tab, and the finally block restores
 * the buttons and clears the thread reference.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.UITools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class RunAction implements ActionListener, Runnable {

	JScriptsConsole parent;
	
	JButton button;
	
	Thread runner;
	
	public RunAction(JScriptsConsole aParent) {
		parent = aParent;
		
		button = 
				aParent.getContainer().getTheme().createButton(1, false, UITools.createIcon("/com/elvovia/noah/resources/icons/run.gif"), 
							 					 	                  "script.run", "script.run", null, 23, 23, this);		
	}
	
	public JButton getButton() {
		return button;
	}
	
	/**
	 * Interrupts the running thread, if any; runner is reset to null when a run ends.
	 */
	public void stop() {
		if(runner != null)
			runner.interrupt();
	}

	@Override
	public void actionPerformed(ActionEvent aEvent) {
		runner = new Thread(this);
		runner.start();
	}
	
	@Override
	public void run() {
		// The text areas are cleared before the buttons are locked, so old results disappear as
		// soon as Run is pressed.
		parent.outputText.setText("");
		parent.warningsText.setText("");
		parent.errorsText.setText("");

		NoahContext tContext = parent.getContainer().getClientContext();
		
		String tOuput = null;
		
		try {
			parent.openAction.getButton().setEnabled(false);
			parent.saveAction.getButton().setEnabled(false);
			parent.runAction.getButton().setEnabled(false);
			parent.stopAction.getButton().setEnabled(true);

			tOuput = 
					(String)tContext.executeServerTask(new RunScriptTask(parent.scriptText.getText()));
			
			parent.outputTabs.setSelectedIndex(0);
		}
		catch(Exception tException) {
			parent.errorsText.append(tException.toString());
			parent.outputTabs.setSelectedIndex(2);
		}
		finally {
			// This runs on success and on failure. If the task threw, tOuput is still null.
			parent.outputText.setText(tOuput);
			parent.openAction.getButton().setEnabled(true);
			parent.saveAction.getButton().setEnabled(true);
			parent.runAction.getButton().setEnabled(true);
			parent.stopAction.getButton().setEnabled(false);
			runner = null;
		}
	}
}
