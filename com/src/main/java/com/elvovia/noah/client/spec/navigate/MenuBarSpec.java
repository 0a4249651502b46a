/*
 * Ordered list of top-level menu specs plus a flag for the admin console. append merges another
 * menu bar by name: matching menus merge their items, and new ones are added at the end.
 */
package com.elvovia.noah.client.spec.navigate;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuBarSpec implements Serializable {

	private static final long serialVersionUID = -4145205252346214921L;
	ArrayList<MenuItemSpec> topMenus;
	boolean showAdminConsole;
	
	public MenuBarSpec(boolean showAdminConsole) {
		topMenus = new ArrayList<MenuItemSpec> (10); 
		this.showAdminConsole = showAdminConsole;
	}
	
	public void addTopMenu (MenuItemSpec mis) {
		topMenus.add(mis);		
	}
	
	public MenuItemSpec[] getTopMenus() {
		
		int size = topMenus.size();
		MenuItemSpec[] specs = new MenuItemSpec[size];
		// Returns a fresh array, so callers cannot change the list through it.
		for (int i=0; i<size; i++) specs[i] = topMenus.get(i);
		return specs;
	}
	
	public MenuItemSpec getTopMenu(String name) {
		for (MenuItemSpec mis : topMenus) {
			// Linear search; the first menu with the name wins.
			if (mis.getName().equals(name)) return mis;
		}
		return null;
	}
	
	public void append (MenuBarSpec menuBar) {
		for (MenuItemSpec menu : menuBar.topMenus) {
			MenuItemSpec topMenu = getTopMenu(menu.getName());
			if (topMenu != null) topMenu.append(menu);
			else addTopMenu(menu);
		}
	}

	public boolean showAdminConsole () {
		return showAdminConsole;
	}
}
