// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.activity;

import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.ashape.shapes.RootAShape;

import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/** The interactor of an activity view; also holds the format of the times that activities show. */
public class ActivityInteractor extends MouseKeyInteractor {
	private static DateFormat defaultDateTimeFormat = new SimpleDateFormat("HH:mm");

	public ActivityInteractor(Object view, RootAShape shape, Rectangle bounds, AShapeContext context, List<InteractionListener> listeners) {
		super(view, shape, bounds, context, listeners);
	}

	public static synchronized void setDefaultDateTimeFormat(DateFormat format) { defaultDateTimeFormat = format; }
	public static synchronized String formatTime(long millis) { return defaultDateTimeFormat.format(new java.util.Date(millis)); }
}
