/*
 * The Save button's action: it reuses OpenAction's threading and UI locking and overrides only the
 * dialog step. The dialog opens at the current script file, or at ./scripts when none is set.
 * Saving writes the editor text to the chosen file and makes that file the current one. A write
 * failure replaces the Errors text and selects that tab.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.SimpleFileFilter;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;

import java.io.File;

import javax.swing.JFileChooser;

public class SaveAction extends OpenAction {

	public SaveAction(JScriptsConsole aParent) {
		super(aParent);
		
		// Replaces the button created by the OpenAction constructor with one that has the save
		// icon and key; the console adds whichever button getButton returns.
		button = 
				parent.getContainer().getTheme().createButton(1, false, UITools.createIcon("/com/elvovia/noah/resources/icons/save.gif"), 
						             					             "script.save", "script.save", null, 23, 23, this);		
	}
	
	protected void openFileChooser() throws Exception {
		File tFile = parent.scriptFile;
		if(tFile == null)
			tFile = new File("./scripts");
		JFileChooser tFileChooser = new JFileChooser(tFile);
		tFileChooser.ensureFileIsVisible(parent.scriptFile);
		tFileChooser.addChoosableFileFilter(new SimpleFileFilter(new String[] {"groovy"}, "Scripts (*.groovy)"));
		if(tFileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			try {
				// scriptFile is updated before the write, so it names the chosen file even if
				// saving fails.
				parent.scriptFile = tFileChooser.getSelectedFile();
				// The false flag is passed through to FileTools.saveTextFile.
				FileTools.saveTextFile(parent.scriptFile, parent.scriptText.getText(), false);
			}
			catch(Exception tException) {
				parent.errorsText.setText(tException.toString());
				parent.outputTabs.setSelectedIndex(2);
			}
		}
	}

}
