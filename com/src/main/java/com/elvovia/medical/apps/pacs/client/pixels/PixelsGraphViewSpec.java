/*
 * A view spec with one mode: both constructors call initialize, which registers a
 * ScheduleViewModeSpec under DEFAULT_MODE and makes it the default, so the view starts in
 * pixelgraph.default.
 */
package com.elvovia.medical.apps.pacs.client.pixels;

import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewModeSpec;
import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;

public class PixelsGraphViewSpec extends AbstractInfoViewSpec {
	private static final long serialVersionUID = -3331245617932563729L;
	public static final String DEFAULT_MODE = "pixelgraph.default"; //$NON-NLS-1$

	public PixelsGraphViewSpec(String name) {
		super(name);
		initialize();
	}
	
	public PixelsGraphViewSpec(String name, String title) {
		super(name, title);
		initialize();
	}

	protected void initialize() {
		addModeSpec(new ScheduleViewModeSpec(this, DEFAULT_MODE));
		setDefaultMode(DEFAULT_MODE);
	}
}
