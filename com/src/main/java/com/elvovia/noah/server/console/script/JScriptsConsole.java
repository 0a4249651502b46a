/*
 * A Swing service panel that lets a console user edit a script, send it to the server to run, and
 * view the result. The upper pane is an editable script area. The lower pane holds three read-only
 * tabs, Output, Warnings and Errors, in a vertical splitter. The four toolbar actions work on this
 * panel's package-private fields directly: they read and fill the text areas, set scriptFile, and
 * switch tabs by index. close interrupts any worker threads still held by the open, save and run
 * actions.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.JServiceConsole;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.SoftBevelBorder;

public class JScriptsConsole extends JServiceConsole {

	private static final long serialVersionUID = -1817079785976897797L;

	/**
	 * The file last opened or saved; null until one is chosen, which SaveAction uses to pick its
	 * start directory.
	 */
	File scriptFile;
	
	JComponent mainSplitter;
	
	JTextArea scriptText;
	
	JTabbedPane outputTabs;
	
	JTextArea outputText;

	JTextArea warningsText;
	
	JTextArea errorsText;
	
	OpenAction openAction;
	
	SaveAction saveAction;
	
	RunAction runAction;
	
	StopAction stopAction;
	
	/**
	 * getContainer must return a JServerConsole, because both builder methods cast it to reach its
	 * styling helpers.
	 */
	public JScriptsConsole(ServerConsole aServerConsole) {
		super(aServerConsole, null);
		
		setLayout(new BorderLayout());
		
		// The header must be built before anything uses the actions, since each action's worker
		// thread enables and disables all four buttons through these fields.
		createHeader();
      
		createTexts();
		
		setPreferredSize(new Dimension(700, 500));
	}
	
	public void close() {
		runAction.stop();
		openAction.stop();
		saveAction.stop();
	}
	
	@Override
	public String getTitle() {
		return "Scripts";
	}
	
	/**
	 * The buttons sit in a horizontal box inside a left-aligned flow panel. A 10-pixel strut
	 * separates the file buttons from the run and stop buttons.
	 */
	protected void createHeader() {
		JServerConsole tServersConsole = (JServerConsole)getContainer();
		
		JPanel tPanel = new JPanel();
		tPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		tServersConsole.applyPanelStyle(tPanel);

		JPanel tToolBar = new JPanel();
		tToolBar.setLayout(new BoxLayout(tToolBar, BoxLayout.X_AXIS));
		tServersConsole.applyPanelStyle(tToolBar);
		 
		openAction = new OpenAction(this);
		tToolBar.add(openAction.getButton());

		saveAction = new SaveAction(this);
		tToolBar.add(saveAction.getButton());

		tToolBar.add(Box.createHorizontalStrut(10));

		runAction = new RunAction(this);
		tToolBar.add(runAction.getButton());
		
		stopAction = new StopAction(this);
		tToolBar.add(stopAction.getButton());
		
		tPanel.add(tToolBar);
		
		add(tPanel, BorderLayout.NORTH);
	}
	
	protected void createTexts() {
		JServerConsole tServersConsole = (JServerConsole)getContainer();

		// The script area is the only editable text area, and none of them gets a border.
		scriptText = createTextArea(true, false);
		
		JScrollPane tScriptScroller = new JScrollPane();
		tServersConsole.applyScrollerStyle(tScriptScroller);
		tScriptScroller.setViewportView(scriptText);
		
		outputTabs = createOutputs();
		
		JPanel tOutputPanel = new JPanel();
		tOutputPanel.setLayout(new BorderLayout());
		tServersConsole.applyPanelStyle(tOutputPanel);
		tOutputPanel.add(outputTabs, BorderLayout.CENTER);
		
		JComponent[] tComponents = new JComponent[] {
			     	tScriptScroller, tOutputPanel
		};

		mainSplitter = tServersConsole.getTheme().createVerticalSplitter(1, tComponents);
		
		add(mainSplitter, BorderLayout.CENTER);	
	}

	/**
	 * The tab order sets the indices the actions rely on: 0 is Output and 2 is Errors.
	 */
	protected JTabbedPane createOutputs() {
		JServerConsole tServersConsole = (JServerConsole)getContainer();
		
		JTabbedPane tTabs = tServersConsole.createTabs();
		
		outputText = createTextArea(false, false);
		
		JScrollPane tOutputScroller = new JScrollPane();
		tServersConsole.applyScrollerStyle(tOutputScroller);
		tOutputScroller.setViewportView(outputText);
		
		tTabs.addTab("Output", tOutputScroller);
		
		warningsText = createTextArea(false, false);

		JScrollPane tWarningScroller = new JScrollPane();
		tServersConsole.applyScrollerStyle(tWarningScroller);
		tWarningScroller.setViewportView(warningsText);
		
		tTabs.addTab("Warnings", tWarningScroller);

		errorsText = createTextArea(false, false);

		JScrollPane tErrorScroller = new JScrollPane();
		tServersConsole.applyScrollerStyle(tErrorScroller);
		tErrorScroller.setViewportView(errorsText);
		
		tTabs.addTab("Errors", tErrorScroller);
		
		return tTabs;
	}
	
	/**
	 * Every area uses a 12-point plain Courier font so script text and output keep their column
	 * alignment.
	 */
	protected JTextArea createTextArea(boolean aEditable, boolean aHasBorder) {
		JTextArea tTextArea = new JTextArea();
		if(aHasBorder)
			tTextArea.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		tTextArea.setEditable(aEditable);
		tTextArea.setFont(UITools.getCourierFont(Font.PLAIN, 12));
		
		return tTextArea;
	}

	/**
	 * Writes to the Output tab's text area, ending lines with CRLF; clear empties it.
	 */
	public class ScriptOutput {
		
		public ScriptOutput() {
		}
		
		public void print(String aValue) {
			outputText.append(aValue);
		}
		
		public void println(String aValue) {
			outputText.append(aValue+"\r\n");
		}

		public void println() {
			outputText.append("\r\n");
		}

		public void clear() {
			outputText.setText("");
		}
	}
}
