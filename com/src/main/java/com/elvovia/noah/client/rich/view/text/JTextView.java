/*
 * Swing view that shows an entity's text in a JTextEditor, reading and writing that text through
 * the view's TextViewSpec. createView builds the editor, enables it only in the "textview.Edit"
 * mode, and then loads content through updateView. Edits flow back to the spec when the editor
 * loses focus and when setTextContent or appendText is called. The first loaded text is kept as a
 * snapshot, and dispose releases the editor.
 */
package com.elvovia.noah.client.rich.view.text;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.media.text.JTextEditor;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;

public class JTextView extends JInfoView implements TextView {

	private static final long serialVersionUID = 1078368050946280234L;

	/**
	 * Created in createView and set back to null by dispose; the other methods use it without a
	 * null check.
	 */
	JTextEditor editor;
	/**
	 * Null until the first non-null content is loaded; after that only saveTextSnapshot replaces
	 * it.
	 */
	String textSnapshot;

	public JTextView(InfoViewContainer container, InfoView masterView, int viewIndex) {
		super(container, masterView, viewIndex);
	}

	public void updateView (RefreshEvent event) {
		
		Entity entity = (Entity) getInfoSource();
		TextViewSpec spec = (TextViewSpec) getSpec();
		NoahContext context = getContext();
		String content = null;

		// Spec failures are logged and leave content null, which disables the editor below.
		try { content = spec.getTextContent(context, entity); }
		catch (Exception err) {
			context.logException(err);
		}
		
		if (content != null) {
			// An empty text is replaced by a paragraph holding one space before it reaches the
			// editor.
			if (content.equals("")) content="<p> </p>";
			editor.setTextContent(content);
			// Only the first successful load fills the snapshot, so later refreshes keep the text
			// that was first shown.
			if (textSnapshot == null) saveTextSnapshot();

		} else editor.setEnabled(false);
	}

	public boolean isModified() {
		return editor.isModified();
	}

	public void saveTextSnapshot() {
		textSnapshot = new String(getTextContent());
	}

	public String getTextSnapshot() {
		return textSnapshot;
	}

	public String getTextContent() {
		return editor.getTextContent();
	}

	public void setTextContent(String content) {
		editor.setTextContent(content);
		// Pushes the editor's text back to the spec at once, so the entity matches what is shown.
		updateSource();
	}
	
	protected void updateSource() {
		
		Entity entity = (Entity) getInfoSource();
		TextViewSpec spec = (TextViewSpec) getSpec();
		NoahContext context = getContext();
		String content = editor.getTextContent();

		try { spec.setTextContent(context, entity, content); }
		catch (Exception err) {
			context.logException(err);
		}		
	}

	public void appendText(String text) throws NoahException {
		editor.appendText(text);
		updateSource();
	}

	public void onAction(ActionElement element) throws NoahException {
	}

	public void updateHeader(RefreshEvent event) {
	}

	protected void createHeader() {
	}

	protected Component getLastFocusedComponent() {
		return editor;
	}

	protected void createView() {

		super.createView();

		TextViewSpec spec = (TextViewSpec) getSpec();

		try {
			editor = new JTextEditor(this, spec.getStyles());
			// Editing is allowed only when the current mode is named exactly "textview.Edit"; any
			// other mode gives a read-only editor.
			editor.setEnabled(getCurrentModeSpec().getModeName().equals("textview.Edit")); 
			editor.addFocusListener(new FocusListener() {

				public void focusGained(FocusEvent event) {
				}

				// Leaving the editor writes its text into the entity through the spec; errors are
				// logged, not thrown.
				public void focusLost(FocusEvent event) {

					Entity entity = (Entity) getInfoSource();
					TextViewSpec spec = (TextViewSpec) getSpec();
					NoahContext context = getContext();

					try { spec.setTextContent(context, entity, getTextContent()); }
					catch (Exception err) {
						context.logException(err);
					}
				}
			});
			setViewPane(editor);
			
		} catch (Exception err) {
			getContext().logException(err);
		}
		
		// Loads the content only once the editor exists.
		updateView(null);
	}

	public void dispose() {
		super.dispose();
		if (editor != null) {
			editor.dispose();
			editor = null;
		}
	}

	public String getShortcutExpansion(String shortcut) {
		HashMap shortcuts = ((TextViewSpec)getSpec()).getShortcuts();
		// Returns null both when the spec has no shortcut map and when the map has no entry for
		// the shortcut.
		if (shortcuts != null) return (String) shortcuts.get(shortcut);
		return null;
	}
	
}
