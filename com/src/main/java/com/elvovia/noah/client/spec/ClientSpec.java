/*
 * Layout settings for one named client: the initial window size plus menu, switch and tool bar
 * specs. append merges another spec's bars into this one, bar by bar, so a base spec can be
 * extended by layers.
 */
package com.elvovia.noah.client.spec;

import com.elvovia.noah.client.spec.navigate.MenuBarSpec;
import com.elvovia.noah.client.spec.navigate.SwitchBarSpec;
import com.elvovia.noah.client.spec.navigate.ToolBarSpec;

import java.io.Serializable;
import java.util.ArrayList;

public class ClientSpec implements Serializable, Cloneable {

	private static final long serialVersionUID = -6076115765748423731L;
	String name;
	int initialWidth;
	int initialHeight;
	MenuBarSpec menuBarSpec;
	ToolBarSpec toolBarSpec;
	SwitchBarSpec switchBarSpec;
	/**
	 * Null until setPopularCollectionNames is called.
	 */
	ArrayList<String> popularCollectionNames;

	
	public ClientSpec (String name) {
		this.name = name;
		// The default size is 1024 by 768 until setInitialWidth or setInitialHeight change it.
		this.initialWidth = 1024;
		this.initialHeight = 768;
		// Only a client named exactly "SystemAdministrator" gets a menu bar that shows the admin
		// console.
		this.menuBarSpec = new MenuBarSpec (name.equals("SystemAdministrator"));
		this.toolBarSpec = new ToolBarSpec ();
		this.switchBarSpec = new SwitchBarSpec ();
	}
	
	public String getName() {
		return name;
	}
	
	public int getInitialHeight () {
		return initialHeight;
	}
	
	public int getInitialWidth () {
		return initialWidth;
	}
	
	public void setInitialHeight (int height) {
		this.initialHeight = height;
	}
	
	public void setInitialWidth (int width) {
		this.initialWidth = width;
	}
	
	public MenuBarSpec getMenuBar () {
		return menuBarSpec;
	}
	
	public SwitchBarSpec getSwitchBar () {
		return switchBarSpec;
	}

	public ToolBarSpec getToolBar () {
		return toolBarSpec;
	}
	
	public void append (ClientSpec layer) {
		menuBarSpec.append(layer.getMenuBar());
		switchBarSpec.append(layer.getSwitchBar());
		toolBarSpec.append(layer.getToolBar());
	}

	public ClientSpec clone() {
		
		// Object.clone copies fields only, so the bar specs and the name list are the same objects
		// in the original and the clone.
		try { return (ClientSpec) super.clone(); }
		catch (Exception err) { // will never occur
			throw new InternalError ("ClientSpec.clone()"); 
		}
	}

	public ArrayList<String> getPopularCollectionNames() {
		return popularCollectionNames;
	}

	public void setPopularCollectionNames(ArrayList<String> popularCollectionNames) {
		this.popularCollectionNames = popularCollectionNames;
	}
}
