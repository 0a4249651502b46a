/*
 * Menu entry that is either a leaf carrying an action or a submenu of child items: setAction drops
 * the children and addSubMenuItem drops the action. append merges another item's children by name,
 * recursing into matches. generateItems turns the tree into Swing menu items and records each name
 * in a lookup map.
 */
package com.elvovia.noah.client.spec.navigate;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuItemSpec implements Serializable {

	private static final long serialVersionUID = 3120163819673404459L;
	String name;
	String label;
	ImageIcon icon;
	ArrayList<MenuItemSpec> subMenuItems;
	MenuItemAction action;
	
	public MenuItemSpec (String name, ImageIcon icon) {
		this.name = name;
		// The label is looked up in the string dictionary under "Menu." followed by the name.
		this.label = StringDictionary.getInstance().getString("Menu." + name);
		this.icon = icon;
		this.icon = UITools.adjustIconSize(icon, 16, 16);
		this.subMenuItems = null;
		this.action = null;
	}
	
	public MenuItemSpec (String name, String label, ImageIcon icon) {
		this.name = name;
		this.label = label;
		this.icon = UITools.adjustIconSize(icon, 16, 16);
	}
	
	public void append (MenuItemSpec mis) {
		// With no children of its own, this item takes the other item's list object itself.
		if (subMenuItems == null) subMenuItems = mis.subMenuItems;
		else if (mis.subMenuItems != null) {
			for (MenuItemSpec item : mis.subMenuItems) {
				MenuItemSpec subMenuItem = getSubMenuItem(item.getName());
				// Children with the same name merge recursively; new names are added at the end.
				if (subMenuItem != null) subMenuItem.append(item);
				else addSubMenuItem(item);
			}
		}
	}
	
	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}
	
	public MenuItemAction getAction () {
		return action;
	}
	
	public void setAction (MenuItemAction menuAction) {
		action = menuAction;
		subMenuItems = null;
	}
	
	public void setAction (final NavigationPathSpec pathSpec) {
		setAction(new MenuItemAction() {
			public void performAction(ClientFrame clientFrame, MenuItemSpec mis) {
				// Wraps the path in an action that sends the client frame to that section and
				// view.
				clientFrame.goTo(pathSpec);
			}
		});
	}
	
	public MenuItemSpec[] getSubMenuItems() {
		
		// A null list counts as no children, so the array is empty.
		int size = subMenuItems != null ? subMenuItems.size() : 0;
		MenuItemSpec[] specs = new MenuItemSpec[size];
		for (int i=0; i<size; i++) specs[i] = subMenuItems.get(i);
		return specs;
	}
	
	public MenuItemSpec getSubMenuItem (String name) {
		
		if (subMenuItems == null) return null;
		for (MenuItemSpec mis : subMenuItems) {
			if (mis.getName().equals(name)) return mis;
		}
		return null;
	}
	
	public void addSubMenuItem (MenuItemSpec mis) {
		action = null;
		if (subMenuItems==null)subMenuItems = new ArrayList<MenuItemSpec> (5);
		subMenuItems.add(mis);
	}

	public JMenuItem generateItems(UITheme theme, HashMap<String,MenuItemSpec> views, ActionListener actionListener) {
		
		int size = subMenuItems != null ? subMenuItems.size() : 0;
		// Items with children become menus; the others become plain items.
		JMenuItem menuItem = size > 0 ? theme.createMenu() : theme.createMenuItem(); 
		
		menuItem.setText(label);
		menuItem.setName(name);
		if (icon != null) menuItem.setIcon(icon);
		menuItem.setActionCommand(name);
		menuItem.addActionListener(actionListener);
		// Stores this spec under its name; a later item with the same name replaces it in the map.
		views.put(name, this);

		// The loop runs only when size is above zero, which is exactly when menuItem came from
		// theme.createMenu, so the JMenu cast applies to that object.
		for (int i=0; i<size; i++) {
			MenuItemSpec mis = subMenuItems.get(i);
			JMenuItem itm = mis.generateItems(theme, views, actionListener);
			((JMenu)menuItem).add(itm);
		}
		
		return menuItem;
	}


}
