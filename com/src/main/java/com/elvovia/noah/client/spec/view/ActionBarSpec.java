/*
 * Describes a bar of action controls: an ordered list in which null entries act as separators,
 * plus a name-keyed index for lookup, a default action name and button and icon sizes. Adding,
 * inserting, replacing and removing keep the list and the index in step, and an action whose name
 * is already indexed is ignored when added. Copies clone both collections shallowly, so a copy
 * shares the action objects with the original.
 */
package com.elvovia.noah.client.spec.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ActionBarSpec implements Serializable {
	private static final long serialVersionUID = 568486609843811187L;
	/**
	 * Keyed by each action's getName(null); separators are never in it.
	 */
	ActionSpecMap actionsIndex;
	/**
	 * Display order; may contain null separators that have no index entry.
	 */
	ActionSpecArrayList actions;
	String defaultActionName;
	int buttonWidth;
	int buttonHeight;
	int iconWidth;
	int iconHeight;
	boolean freeButtonWidth;
	
	public ActionBarSpec() {
		this.actionsIndex = new ActionSpecMap();
		this.actions = new ActionSpecArrayList();
		// Defaults give 140x24 buttons and 16x16 icons until the setters change them.
		this.buttonHeight = 24;
		this.buttonWidth = 140;
		this.iconWidth = 16;
		this.iconHeight = 16;
	}
	
	public ActionBarSpec copy() {
		return copy(false);
	}
	
	public ActionBarSpec copy(boolean shallowActions) {
		ActionBarSpec clone = new ActionBarSpec();
		copyValuesTo(clone, shallowActions);
		return clone;
	}
	
	protected void copyValuesTo(ActionBarSpec clone, boolean shallowActions) {
		clone.actionsIndex = this.actionsIndex!=null ? this.actionsIndex.clone() : null;
		clone.actions = this.actions!=null ? this.actions.clone() : null;
		clone.defaultActionName = this.defaultActionName!=null ? new String(this.defaultActionName) : null;
		clone.buttonWidth = this.buttonWidth;
		clone.buttonHeight = this.buttonHeight;
		clone.iconWidth = this.iconWidth;
		clone.iconHeight = this.iconHeight;
		clone.freeButtonWidth = this.freeButtonWidth;
	}
	
	public int getButtonHeight() {
		return this.buttonHeight;
	}
	
	public void setButtonHeight(int buttonHeight) {
		this.buttonHeight = buttonHeight;
	}
	
	public int getButtonWidth() {
		return this.buttonWidth;
	}
	
	public void setButtonWidth(int buttonWidth) {
		this.buttonWidth = buttonWidth;
	}
	
	/**
	 * Does nothing if actionName is not indexed; the new action takes the old one's list slot and
	 * is indexed under its own name, e.g. replacing "save" with an action named "store" leaves it
	 * in the same place but reachable only as "store".
	 */
	public void replaceAction(String actionName, ActionControlSpec action) {
		ActionControlSpec replacedAction = this.actionsIndex.get(actionName);
		if (replacedAction!=null) {
			this.actions.set(this.actions.indexOf(replacedAction), action);
			this.actionsIndex.remove(actionName);
			this.actionsIndex.put(action.getName(null), action);
			action.bind(this);
		}
	}
	
	public void addAction(ActionControlSpec action) {
		addAction(action,false);
	}

	/**
	 * Adds at list position index, shifting later entries, and throws IndexOutOfBoundsException
	 * for an index past the list size; unlike addAction, this method does not call bind.
	 */
	public void insertAction(int index, ActionControlSpec action, boolean defaultAction) {
		if (!this.actionsIndex.containsKey(action.getName(null))) {
			this.actions.add(index, action);
			this.actionsIndex.put(action.getName(null), action);
			if (defaultAction) {
				this.defaultActionName = action.getName(null);
			}
		}
	}
	
	/**
	 * Appends and binds the action to this bar; a name already in the index leaves the bar and the
	 * default untouched.
	 */
	public void addAction(ActionControlSpec action, boolean defaultAction) {
		if (!this.actionsIndex.containsKey(action.getName(null))) {
			this.actions.add(action);
			this.actionsIndex.put(action.getName(null), action);
			if (defaultAction) {
				this.defaultActionName = action.getName(null);
			}
			action.bind(this);
		}
	}
	
	/**
	 * Clears list and index, including separators; defaultActionName is kept.
	 */
	public void removeAllActions() {
		this.actions.clear();
		this.actionsIndex.clear();
	}
	
	/**
	 * List.remove(Object) removes only the first entry equal to the action.
	 */
	public void removeAction(String actionName) {
		ActionControlSpec action = this.actionsIndex.get(actionName);
		if (action!=null) {
			this.actions.remove(action);
			this.actionsIndex.remove(actionName);
		}
	}
	
	public void addSeparator() {
		this.actions.add(null);
	}
	
	public ActionControlSpec getAction(String actionName) {
		return this.actionsIndex.get(actionName);
	}
	
	/**
	 * Returns the list in order, with null elements where separators were added.
	 */
	public ActionControlSpec[] getActions() {
		int actionCount = this.actions.size();
		ActionControlSpec[] actionArr = new ActionControlSpec[actionCount];
		for (int i=0; i<actionCount; i++) {
			actionArr[i]=this.actions.get(i);
		}
		return actionArr;
	}
	
	public String getDefaultActionName() {
		return this.defaultActionName;
	}
	
	public void setDefaultActionName(String name) {
		this.defaultActionName=name;
	}

	public int getIconWidth() {
		return this.iconWidth;
	}

	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}

	public int getIconHeight() {
		return this.iconHeight;
	}

	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}
	
	public boolean getFreeButtonWidth() {
		return this.freeButtonWidth;
	}

	public void setFreeButtonWidth(boolean freeButtonWidth) {
		this.freeButtonWidth = freeButtonWidth;
	}

	/**
	 * clone is overridden with a covariant return so copyValuesTo needs no cast; HashMap.clone
	 * copies the map but not the actions in it.
	 */
	@SuppressWarnings("unchecked")
	static class ActionSpecMap extends HashMap<String,ActionControlSpec> {
		private static final long serialVersionUID = -8094662445093914164L;

		public ActionSpecMap clone() {
			return (ActionSpecMap) super.clone();
		}
	}

	static class ActionSpecArrayList extends ArrayList<ActionControlSpec> {
		private static final long serialVersionUID = 7720272368399914205L;

		public ActionSpecArrayList clone() {
			return (ActionSpecArrayList) super.clone();
		}
	}
}
