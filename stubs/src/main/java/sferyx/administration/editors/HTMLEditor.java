/*
 * Replacement, written for this project, of the HTML editor component sferyx.administration.editors.HTMLEditor
 * (the members the project calls): a WYSIWYG editor over JEditorPane with an editing and a formatting tool bar.
 * Every tool-bar item fires its command through actionPerformed, so a subclass can take commands over; the
 * spelling item fires "start-spellchecker", which this class itself leaves to such a subclass.
 */
package sferyx.administration.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.undo.UndoManager;

public class HTMLEditor extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final String[][] EDITING_ITEMS = { { "cutButton", DefaultEditorKit.cutAction, "Cut" },
			{ "copyButton", DefaultEditorKit.copyAction, "Copy" }, { "pasteButton", DefaultEditorKit.pasteAction, "Paste" },
			{ "undoButton", "undo", "Undo" }, { "redoButton", "redo", "Redo" }, { "spellcheckerButton", "start-spellchecker", "Spelling" } };
	private static final String[][] FORMATTING_ITEMS = { { "boldButton", "font-bold", "B" }, { "italicButton", "font-italic", "I" },
			{ "underlineButton", "font-underline", "U" }, { "alignLeftButton", "left-justify", "Left" },
			{ "alignCenterButton", "center-justify", "Center" }, { "alignRightButton", "right-justify", "Right" },
			{ "unorderedListButton", "InsertUnorderedList", "List" }, { "insertTableButton", "InsertTable", "Table" } };
	private static final List<String> TABLE_ITEMS = Arrays.asList("insertTableButton");

	private final JEditorPane pane = new JEditorPane();
	private final JToolBar editingToolBar = new JToolBar(), formattingToolBar = new JToolBar();
	private final UndoManager undo = new UndoManager();
	private final Map<String, Action> actions = new HashMap<>();

	/**
	 * editable: the text can be edited at first (setEnabled changes it later); then which parts are shown: the
	 * menu bar and the status bar (parts this replacement does not have; the project turns both off), the editing
	 * and formatting tool bars, and the right-click menu.
	 */
	public HTMLEditor(boolean editable, boolean menuBar, boolean editingBar, boolean statusBar, boolean formattingBar, boolean popupMenu) {
		super(new BorderLayout());
		pane.setContentType("text/html");
		pane.setEditable(editable);
		pane.getDocument().addUndoableEditListener(undo);
		for (Action action : pane.getActions())
			actions.put((String) action.getValue(Action.NAME), action);
		actions.put("undo", command(() -> { if (undo.canUndo()) undo.undo(); }));
		actions.put("redo", command(() -> { if (undo.canRedo()) undo.redo(); }));

		addItems(editingToolBar, EDITING_ITEMS);
		formattingToolBar.add(combo("fontsList", "font-family", GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
		formattingToolBar.add(combo("fontSizes", "font-size", new Integer[] { 8, 10, 12, 14, 18, 24, 36 }));
		addItems(formattingToolBar, FORMATTING_ITEMS);
		JPanel bars = new JPanel(new GridLayout(0, 1));
		if (editingBar)
			bars.add(editingToolBar);
		if (formattingBar)
			bars.add(formattingToolBar);
		add(bars, BorderLayout.NORTH);
		add(new JScrollPane(pane), BorderLayout.CENTER);
		if (popupMenu) {
			JPopupMenu popup = new JPopupMenu();
			for (String[] item : Arrays.copyOf(EDITING_ITEMS, 3)) {
				JMenuItem menuItem = popup.add(item[2]);
				menuItem.setActionCommand(item[1]);
				menuItem.addActionListener(this);
			}
			pane.setComponentPopupMenu(popup);
		}
	}

	private static Action command(Runnable body) {
		return new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				body.run();
			}
		};
	}

	private void addItems(JToolBar bar, String[][] items) {
		for (String[] item : items) {
			JButton button = new JButton(item[2]);
			button.setName(item[0]);
			button.setActionCommand(item[1]);
			button.setFocusable(false);
			button.addActionListener(this);
			bar.add(button);
		}
	}

	private <T> JComboBox<T> combo(String name, String command, T[] items) {
		JComboBox<T> combo = new JComboBox<>(items);
		combo.setName(name);
		combo.setActionCommand(command);
		combo.setFocusable(false);
		combo.setMaximumSize(combo.getPreferredSize());
		combo.addActionListener(this);
		return combo;
	}

	/** Runs a tool-bar or menu command on the editing pane. */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		Object choice = e.getSource() instanceof JComboBox ? ((JComboBox<?>) e.getSource()).getSelectedItem() : null;
		Action action = "font-family".equals(command) ? new StyledEditorKit.FontFamilyAction(command, (String) choice)
				: "font-size".equals(command) ? new StyledEditorKit.FontSizeAction(command, (Integer) choice) : actions.get(command);
		if (action != null)
			action.actionPerformed(new ActionEvent(pane, e.getID(), command));
	}

	public JEditorPane getInternalJEditorPane() {
		return pane;
	}

	public JToolBar getEditingToolBar() {
		return editingToolBar;
	}

	public JToolBar getFormattingToolBar() {
		return formattingToolBar;
	}

	/** Removes the tool-bar items of the given names (comma separated). */
	public void setRemovedToolbarItems(String names) {
		List<String> removed = Arrays.asList(names.split("\\s*,\\s*"));
		for (JToolBar bar : new JToolBar[] { editingToolBar, formattingToolBar })
			for (Component item : bar.getComponents())
				if (removed.contains(item.getName()))
					bar.remove(item);
		revalidate();
	}

	/** Shows or hides the table tools. */
	public void setTableItemsStatus(boolean enabled) {
		for (Component item : formattingToolBar.getComponents())
			if (TABLE_ITEMS.contains(item.getName()))
				item.setVisible(enabled);
	}

	public void loadExternalStyleSheet(String url) throws MalformedURLException {
		((HTMLDocument) pane.getDocument()).getStyleSheet().importStyleSheet(new URL(url));
	}

	/** Reads tool tips of the tool-bar items (properties: item name = text); when it cannot be read the items keep theirs. */
	public void loadInterfaceLanguageFile(String url) {
		Properties texts = new Properties();
		try (InputStream in = new URL(url).openStream()) {
			texts.load(in);
		} catch (IOException e) {
			return;
		}
		for (JToolBar bar : new JToolBar[] { editingToolBar, formattingToolBar })
			for (Component item : bar.getComponents())
				if (item.getName() != null && texts.containsKey(item.getName()))
					((JComponent) item).setToolTipText(texts.getProperty(item.getName()));
	}

	/** This editor has no spell checker of its own (a subclass brings one), so there is no checking while typing. */
	public void setAsYouTypeSpellcheckingEnabled(boolean enabled) {
	}

	public void setContent(String html) {
		pane.setText(html);
		undo.discardAllEdits();
	}

	/** The HTML inside the body element. */
	public String getBodyContent() {
		String html = pane.getText(), lower = html.toLowerCase();
		int body = lower.indexOf("<body"), end = lower.lastIndexOf("</body>");
		if (body < 0 || end < 0)
			return html;
		return html.substring(html.indexOf('>', body) + 1, end).trim();
	}

	public void addDocumentListener(DocumentListener listener) {
		pane.getDocument().addDocumentListener(listener);
	}

	/** Enables editing of the text and the tool-bar items. */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		pane.setEditable(enabled);
		for (JToolBar bar : new JToolBar[] { editingToolBar, formattingToolBar })
			for (Component item : bar.getComponents())
				item.setEnabled(enabled);
	}
}
