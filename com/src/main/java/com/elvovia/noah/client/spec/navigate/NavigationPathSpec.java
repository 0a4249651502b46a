/*
 * Target of menu navigation: a section name and a view name, which MenuItemSpec passes to
 * ClientFrame.goTo.
 */
package com.elvovia.noah.client.spec.navigate;

import java.io.Serializable;

public class NavigationPathSpec implements Serializable {

	private static final long serialVersionUID = 4112914140755961272L;
	String sectionName;
	String infoViewName;

	public NavigationPathSpec(String sectionName, String viewName) {
		this.sectionName = sectionName;
		this.infoViewName = viewName;
	}

	public String getInfoViewName() {
		return infoViewName;
	}

	public String getSectionName() {
		return sectionName;
	}

}
