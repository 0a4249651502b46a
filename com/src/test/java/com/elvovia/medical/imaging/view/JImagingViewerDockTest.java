/*
 * Drives the viewer frame's docking through its own actions and synthetic mouse events, then
 * checks the resulting dock state. A class-level fixture stores one series once, and each test
 * opens a fresh viewer on it. Each test acts on the Swing event thread, calls settle to let queued
 * docking work finish, and asserts again on the event thread, where an assertion failure comes
 * back out of invokeAndWait as an InvocationTargetException and fails the test. The viewer field
 * is per test and is hidden afterwards by closeViewer.
 */
package com.elvovia.medical.imaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.dock.ActivatingMinimizeHeader;
import com.elvovia.medical.imaging.view.dock.QueryStateActionFactory;
import com.javadocking.DockingManager;
import com.javadocking.component.SwComponentFactory;
import com.javadocking.dock.Dock;
import com.javadocking.dock.TabDock;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.dockable.action.DockableStateAction;
import com.javadocking.model.FloatDockModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer frame with its docks (run under Xvfb): an image panel is minimised from its header and
 * restored by clicking its minimise header, the last image panel refuses to close, and a closed
 * linked viewer leaves the dock model it shares.
 */
public class JImagingViewerDockTest {

	/**
	 * Stored once in storeSeries and shared by every test, so each viewer opens the same exam.
	 */
	private static PtsImagingExamination exam;

	/**
	 * Stays null if openViewer fails before assigning it, which the null check in closeViewer
	 * allows for.
	 */
	private JImagingViewer viewer;

	@BeforeClass
	public static void storeSeries() throws Exception {
		exam = ViewerFixture.store(new ViewerFixture.Series("1.2.826.0.1.3680043.2.1125.15.1",
				"1.2.826.0.1.3680043.2.1125.15.1.1"));
	}

	@Before
	public void openViewer() throws Exception {
		// The viewer program's "ShowImages" button on the exam.
		viewer = ViewerFixture.showImages(exam, 1);
		// Lets the new frame finish its layout and docking before tests read isShowing or dock
		// membership.
		settle();
	}

	@After
	public void closeViewer() throws Exception {
		// The null check keeps a failed setup from adding a NullPointerException on top of its own
		// error.
		if (viewer != null)
			SwingUtilities.invokeAndWait(() -> viewer.setVisible(false));
	}

	@Test
	public void minimisedImagePanelIsRestoredFromItsHeader() throws Exception {
		JImageViewPanel panel = viewer.getImagePanels().get(0);
		// Kept so the test can later check that restoring puts the panel back into this very dock
		// object.
		TabDock dock = (TabDock) panel.getDock();
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(panel.isShowing());
			// Fires the dockable's own MINIMIZED state action, as offered in the panel header,
			// with no event object.
			stateAction(dock.getDockable(0), DockableState.MINIMIZED).actionPerformed(null);
		});
		settle();
		// Effectively final holder, so one event-thread lambda can hand the found header to a
		// later one.
		Component[] header = new Component[1];
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(DockableState.MINIMIZED, panel.getState());
			assertNull(panel.getDock());
			assertFalse(panel.isShowing());
			header[0] = find(viewer.getContentPane(), ActivatingMinimizeHeader.class);
			assertTrue(header[0].isShowing());
			// A single left click at (4, 4) inside the header with no modifiers, dispatched
			// straight to the component so no real pointer is needed.
			header[0].dispatchEvent(new MouseEvent(header[0], MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					4, 4, 1, false, MouseEvent.BUTTON1));
		});
		settle();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(DockableState.NORMAL, panel.getState());
			// Restoring must reattach the panel to its original dock rather than a new one.
			assertSame(dock, panel.getDock());
			assertTrue(panel.isShowing());
			assertSame(viewer, panel.getViewer());
			assertFalse(header[0].isShowing());
		});
	}

	@Test
	public void lastImagePanelRefusesToClose() throws Exception {
		JImageViewPanel panel = viewer.getImagePanels().get(0);
		SwingUtilities.invokeAndWait(() -> {
			Action close = stateAction(((TabDock) panel.getDock()).getDockable(0), DockableState.CLOSED);
			// The close action must be the query-based CloseStateAction; the next block then
			// checks that firing it on the only panel leaves that panel open.
			assertTrue(close instanceof QueryStateActionFactory.CloseStateAction);
			close.actionPerformed(null);
		});
		settle();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(DockableState.NORMAL, panel.getState());
			assertTrue(panel.isShowing());
			// Still exactly one panel, so the close request neither removed the panel nor replaced
			// it.
			assertEquals(1, viewer.getImagePanels().size());
		});
	}

	/** "ShowImages2" opens a second viewer on the first one's dock model; closing it takes its docks out. */
	@Test
	public void closedLinkedViewerLeavesTheSharedDockModel() throws Exception {
		// Taken before the second viewer opens; the last block expects the model to report equal
		// lists again once that viewer is closed.
		FloatDockModel model = viewer.getDockModel();
		List<Dock> rootDocks = model.getRootDocks();
		List<Object> visualizers = model.getVisualizers();
		JImagingViewer second = ViewerFixture.showImages(exam, 1, "ShowImages2");
		SwComponentFactory[] factory = new SwComponentFactory[1];
		SwingUtilities.invokeAndWait(() -> {
			assertSame(model, second.getDockModel());
			assertTrue(model.getRootDocks().size() > rootDocks.size());
			// Recorded while the second viewer is showing; after it closes, DockingManager must
			// hold a different factory.
			factory[0] = DockingManager.getComponentFactory();
			second.setVisible(false);
		});
		settle();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(rootDocks, model.getRootDocks());
			assertEquals(visualizers, model.getVisualizers());
			assertNotSame(factory[0], DockingManager.getComponentFactory());
			assertTrue(viewer.isShowing());
		});
	}

	private static Action stateAction(Dockable dockable, int state) {
		// Walks every row of the dockable's action grid and returns the first action whose new
		// state matches; every action is cast to DockableStateAction.
		for (Action[] row : dockable.getActions())
			for (Action action : row)
				if (((DockableStateAction) action).getNewState() == state)
					return action;
		throw new AssertionError("no action for state " + state);
	}

	/**
	 * Depth-first in component order, skipping the container itself; returns the first instance
	 * found or null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void settle() throws Exception {
		// The first empty invokeAndWait drains events already queued, the 200 ms sleep gives
		// timers and chained invokeLater work time to post theirs, and the second drains those.
		SwingUtilities.invokeAndWait(() -> {
		});
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
