package com.elvovia.medical.apps.pacs.client.schedule.spec;

import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;

/**
 * The exams schedule view: a calendar of the scheduled examinations.
 */
public class ScheduleViewSpec extends AbstractInfoViewSpec {
	private static final long serialVersionUID = 4405396224817700731L;
	public static final String DEFAULT_MODE = "schedule.default"; //$NON-NLS-1$

	/**
	 * Minutes per row of the day and week grids; the same 5-minute step as the free slots that
	 * ScheduleManager suggests.
	 */
	int stepMinutes = 5;

	public ScheduleViewSpec(String name) {
		super(name);
		initialize();
	}

	public ScheduleViewSpec(String name, String iconName) {
		super(name, iconName);
		initialize();
	}

	protected void initialize() {
		addModeSpec(new ScheduleViewModeSpec(this, DEFAULT_MODE));
		setDefaultMode(DEFAULT_MODE);
	}

	public int getStepMinutes() {
		return stepMinutes;
	}
}
