/*
 * Adds nothing to InfoViewModeSpec; the constructor only passes the owning view spec and the mode
 * name to it.
 */
package com.elvovia.medical.apps.pacs.client.pixels;

import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

public class PixelsGraphModeSpec extends InfoViewModeSpec {
	private static final long serialVersionUID = -3948299353366276081L;
	
	public PixelsGraphModeSpec(InfoViewSpec viewSpec, String name) {
		super(viewSpec, name);
	}
}
