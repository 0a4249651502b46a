/*
 * The toolbar action behind the Open button, and the base class for SaveAction. Each click starts
 * a new thread that runs the file dialog while the console is locked. During that time all four
 * buttons and the script editor are disabled and a wait cursor is shown. On approval,
 * openFileChooser clears all four text areas, records the chosen file and loads its text. Any
 * exception goes to the Errors tab. The finally block always re-enables open, save and run and
 * leaves stop disabled.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.SimpleFileFilter;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;

public class OpenAction implements ActionListener, Runnable {

	JScriptsConsole parent;
	
	JButton button;
	
	/**
	 * Holds only the most recent thread; a new click replaces it without waiting for the previous
	 * one.
	 */
	Thread fileChooserThread;
	
	public OpenAction(JScriptsConsole aParent) {
		parent = aParent;
		
		button = 
				aParent.getContainer().getTheme().createButton(1, false, UITools.createIcon("/com/elvovia/noah/resources/icons/open.gif"), 
						             					             "script.open", "script.open", null, 23, 23, this);		
		
		fileChooserThread = null;
	}
	
	public JButton getButton() {
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent aEvent) {
		fileChooserThread = new Thread(this);
		fileChooserThread.start();
	}
	
	/**
	 * Interrupts the last started thread, if there is one; it has no effect once that thread has
	 * finished.
	 */
	public void stop() {
		if(fileChooserThread != null)
			fileChooserThread.interrupt();
	}
	
	protected void openFileChooser() throws Exception {
		// The relative path resolves against the process working directory.
		JFileChooser tFileChooser = new JFileChooser("./scripts");
		tFileChooser.addChoosableFileFilter(new SimpleFileFilter(new String[] {"groovy"}, "Scripts (*.groovy)"));
		if(tFileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// All areas are cleared and scriptFile is set before the load, so a load failure
			// leaves an empty editor and a new scriptFile.
			parent.scriptText.setText("");
			parent.outputText.setText("");
			parent.warningsText.setText("");
			parent.errorsText.setText("");
			parent.scriptFile = tFileChooser.getSelectedFile();
			String tScriptText = FileTools.loadTextFile(parent.scriptFile);
		   parent.scriptText.setText(tScriptText);
		   // Selects the Output tab, index 0.
		   parent.outputTabs.setSelectedIndex(0);
		}
	}
	
	@Override
	public void run() {
		try {
			// The locking steps run inside the try, so the finally block restores the UI even if
			// one of them throws.
			parent.openAction.getButton().setEnabled(false);
			parent.saveAction.getButton().setEnabled(false);
			parent.runAction.getButton().setEnabled(false);
			parent.stopAction.getButton().setEnabled(false);
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			parent.scriptText.setEnabled(false);
		
			openFileChooser();
		}
		catch(Exception tException) {
			parent.errorsText.append(tException.toString());
			// Index 2 is the Errors tab. The message is appended, so earlier text stays.
			parent.outputTabs.setSelectedIndex(2);
		}
		finally {
			parent.openAction.getButton().setEnabled(true);
			parent.saveAction.getButton().setEnabled(true);
			parent.runAction.getButton().setEnabled(true);
			parent.stopAction.getButton().setEnabled(false);
			parent.setCursor(Cursor.getDefaultCursor());
			parent.scriptText.setEnabled(true);
		}
	}
}
