/*
 * One display mode of a view: its name, preferred and minimum sizes, three action bars (top, main
 * and bottom) and an optional map from keystrokes to listeners. The constructor sets 500x220
 * preferred and 100x200 minimum sizes, a top bar of 24x24 buttons with 16x16 icons, a main bar
 * with free button width and a bottom bar of 100-wide buttons. Subclasses copy through
 * copyValuesTo, and AbstractInfoViewSpec then points each copy at its new view spec.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.view.collection.CollectionView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.KeyStroke;

public abstract class InfoViewModeSpec implements Serializable {
	private static final long serialVersionUID = -6599343315987095636L;
	InfoViewSpec viewSpec;
	String modeName;
	Dimension preferredSize;
	Dimension minimumSize;
	ActionBarSpec topActionBarSpec;
	ActionBarSpec mainActionBarSpec;
	ActionBarSpec bottomActionBarSpec;
	HashMap<KeyStroke,ActionListener> actionShortcuts;
	
	public InfoViewModeSpec(InfoViewSpec viewSpec, String modeName) {
		this.viewSpec = viewSpec;
		this.modeName=modeName;
		
		this.preferredSize = new Dimension(500, 220);
		this.minimumSize = new Dimension(100, 200);

		this.topActionBarSpec = new ActionBarSpec();
		this.topActionBarSpec.setButtonWidth(24);
		this.topActionBarSpec.setButtonHeight(24);
		this.topActionBarSpec.setIconWidth(16);
		this.topActionBarSpec.setIconHeight(16);
		
		this.mainActionBarSpec = new ActionBarSpec();
		this.mainActionBarSpec.setFreeButtonWidth(true);

		this.bottomActionBarSpec = new ActionBarSpec();
		this.bottomActionBarSpec.setButtonWidth(100);
	}
	
	/**
	 * Sizes get new Dimension objects and the top and main bars are copied with
	 * ActionBarSpec.copy; both bars must be non-null, and the bottom bar and shortcuts keep
	 * whatever the clone's constructor set.
	 */
	protected void copyValuesTo(InfoViewModeSpec clone, boolean shallowActions) {
		clone.viewSpec = this.viewSpec;
		clone.preferredSize = this.preferredSize!=null ? (Dimension) this.preferredSize.clone() : null;
		clone.minimumSize = this.minimumSize!=null ? (Dimension) this.minimumSize.clone() : null;
		clone.topActionBarSpec = this.topActionBarSpec.copy(shallowActions);
		clone.mainActionBarSpec = this.mainActionBarSpec.copy(shallowActions);
	}
	
	public InfoViewSpec getViewSpec() {
		return this.viewSpec;
	}
	
	public String getModeName() {
		return this.modeName;
	}
	
	public ActionBarSpec getTopActionBar() {
		return this.topActionBarSpec;
	}
	
	public ActionBarSpec getMainActionBar() {
		return this.mainActionBarSpec;
	}
	
	public ActionBarSpec getBottomActionBar() {
		return this.bottomActionBarSpec;
	}
	
	public Dimension getPreferredSize() {
		return this.preferredSize;
	}
	
	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize=preferredSize;
	}
	
	/**
	 * Changes the existing Dimension in place, keeping its width, e.g. 500x220 with height 300
	 * becomes 500x300; a null preferredSize throws NullPointerException.
	 */
	public void setPreferredHeight(int height) {
		this.preferredSize.setSize(this.preferredSize.getWidth(), height);
	}
	
	/**
	 * The map is created on first use, so getActionShortcuts returns null until a shortcut is
	 * defined; a keystroke defined twice keeps only the last listener.
	 */
	public void defineActionShortcut(KeyStroke keyStroke, ActionListener actionListener) {
		if (this.actionShortcuts==null) {
			this.actionShortcuts=new HashMap<KeyStroke, ActionListener>();
		}
		this.actionShortcuts.put(keyStroke, actionListener);
	}

	public void defineActionShortcut(KeyStroke keyStroke, ClientTask task) {
		defineActionShortcut(keyStroke, new ShortcutListener(task));
	}
	
	public HashMap<KeyStroke,ActionListener> getActionShortcuts() {
		return this.actionShortcuts;
	}
	
	public Dimension getMinimumSize() {
		return this.minimumSize;
	}
	
	public void setMinimumSize(Dimension minimumSize) {
		this.minimumSize=minimumSize;
	}
	
	static class ShortcutListener implements ActionListener, Serializable {
		private static final long serialVersionUID = -1257342391637467320L;
		ClientTask task;
		
		public ShortcutListener(ClientTask task) {
			this.task=task;
		}

		/**
		 * The event source must be a CollectionView or the cast throws ClassCastException; the
		 * task is run through that view's client frame.
		 */
		public void actionPerformed(ActionEvent e) {
			CollectionView view = (CollectionView) e.getSource();
			view.getViewContainer().getClientFrame().runTask(view, this.task);
		}
	}
}
