/*
 * Named group of view references with an icon. The references are kept in insertion order and also
 * indexed by view name. Adding a view whose name is already present is ignored, so the first
 * reference for each name wins, including when another section is appended.
 */
package com.elvovia.noah.client.spec.navigate;

import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.UITools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;

public class SwitchBarSectionSpec implements Serializable {

	private static final long serialVersionUID = -7587150519390933429L;
	
	String name;
	Icon icon;
	HashMap<String,InfoViewSpecRef> viewsIndex;
	ArrayList<InfoViewSpecRef> views;
	
	public SwitchBarSectionSpec(String name) {
		this (name, null);
	}
	
	public SwitchBarSectionSpec(String name, String iconFile) {
		this.name = name;
		this.icon = UITools.createIcon(iconFile);
		viewsIndex = new HashMap<String,InfoViewSpecRef>();
		views = new ArrayList<InfoViewSpecRef> (5);
	}

	public void append (SwitchBarSectionSpec section) {
		for (InfoViewSpecRef icvs : section.views) addInfoView(icvs);
	}

	public Icon getIcon () {
		return icon;
	}

	public String getName () {
		return name;
	}
	
	public void addInfoView (InfoViewSpecRef icvs) {
		
		String infoViewName = icvs.getName();
		
		if (!viewsIndex.containsKey(infoViewName)) {
			views.add(icvs);
			viewsIndex.put(infoViewName, icvs);
		}
	}

	public void addInfoView (InfoViewSpec icvs) {
		// Wraps the spec in a reference, which keeps the spec cached until serialization drops the
		// transient cache.
		addInfoView (new InfoViewSpecRef(icvs));
	}

	public InfoViewSpec getInfoView(NoahContext context, String name) throws NoahException {
		InfoViewSpecRef ref = viewsIndex.get(name);
		// Unknown names give null; a known one may fetch the spec from the server on first use.
		return ref == null ? null : ref.get(context);
	}

	public InfoViewSpecRef[] getInfoViewRefs() {
		
		int size = views.size();
		InfoViewSpecRef[] icvsrefs = new InfoViewSpecRef[size];
		// Returns a fresh array in insertion order.
		for (int i=0; i< size; i++) icvsrefs[i] = views.get(i);
		return icvsrefs;
	}

	public int getInfoViewCount() {
		return views.size(); 
	}
}
