/*
 * Ordered set of switch bar sections, indexed by name, plus a bar width that defaults to 100.
 * Adding a section whose name already exists merges its views into the existing section.
 */
package com.elvovia.noah.client.spec.navigate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SwitchBarSpec implements Serializable {

	private static final long serialVersionUID = 4704342716949495950L;

	HashMap<String,SwitchBarSectionSpec> sectionsIndex;
	ArrayList<SwitchBarSectionSpec> sections;
	int width;
	
	public SwitchBarSpec() {
		sectionsIndex = new HashMap<String,SwitchBarSectionSpec>();
		sections = new ArrayList<SwitchBarSectionSpec> (5);
		width=100;
	}

	public void append (SwitchBarSpec layer) {
		// getSections skips sections with no views, so a layer's empty sections are never added
		// here.
		SwitchBarSectionSpec[] sections = layer.getSections();
		for (SwitchBarSectionSpec sbss : sections) {
			addSection(sbss);
		}
	}
	
	public void addSection (SwitchBarSectionSpec section) {
		String key = section.getName();
		if (sectionsIndex.containsKey(key)) sectionsIndex.get(key).append(section); 
		else {
			sections.add(section);
			sectionsIndex.put(key, section);
		}
	}

	public SwitchBarSectionSpec getSection (String name) {
		return sectionsIndex.get(name);
	}
	
	public SwitchBarSectionSpec[] getSections() {
		
		int size = sections.size();
		ArrayList<SwitchBarSectionSpec> results = new ArrayList<SwitchBarSectionSpec> (size); 
		for (int i=0; i<size; i++) {
			SwitchBarSectionSpec sbss = sections.get(i);
			// Sections with no views are left out here, but getSection still returns them by name.
			if (sbss.getInfoViewCount() > 0) results.add(sbss);
		}
		return results.toArray(new SwitchBarSectionSpec [results.size()]);
	}
	
	public int getWidth () {
		return width;
	}
	
	public void setWidth (int width) {
		this.width = width;
	}
}
