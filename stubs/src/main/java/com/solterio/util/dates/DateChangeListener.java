// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.dates;

import java.util.EventListener;

public interface DateChangeListener extends EventListener {
	void dateRangeChanged(DateChangeEvent e);
}
