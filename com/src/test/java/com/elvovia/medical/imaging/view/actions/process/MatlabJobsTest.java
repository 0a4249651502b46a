package com.elvovia.medical.imaging.view.actions.process;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Export to MATLAB in the workstation's viewer (Process task): with the engine stand-in, which has
 * no engine, the action reports the engine as unavailable in the program's log, and the click
 * returns to a working viewer. (The code keeps its import action disabled.)
 */
public class MatlabJobsTest {

	static JImagingViewer viewer;

	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	@BeforeClass
	public static void openSeries() throws Exception {
		viewer = showImages(store(new Series("1.2.826.0.1.3680043.2.1125.15.10", "1.2.826.0.1.3680043.2.1125.15.10.1")), 1);
		applyHangingProtocol(viewer);
		select(view(viewer, 0));
	}

	/** Clicks the action and gives the errors the program logs meanwhile. */
	static List<String> errors(String action) throws Exception {
		List<String> errors = new CopyOnWriteArrayList<>();
		AppenderSkeleton log = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent e) {
				if (e.getLevel() == Level.ERROR)
					errors.add(e.getThrowableInformation() == null ? e.getRenderedMessage()
							: e.getThrowableInformation().getThrowable().toString());
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		};
		Logger.getRootLogger().addAppender(log);
		try {
			click(viewer, action);
			waitFor(() -> errors.isEmpty() ? null : true);
			settle();
		} finally {
			Logger.getRootLogger().removeAppender(log);
		}
		return errors;
	}

	@Test
	public void exportReportsTheEngineUnavailable() throws Exception {
		assertEquals("[java.lang.UnsupportedOperationException: MATLAB engine not available]",
				errors(ActionExportToMatlab.NAME).toString());
	}
}
