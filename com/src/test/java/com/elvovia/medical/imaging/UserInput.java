package com.elvovia.medical.imaging;

import static com.elvovia.medical.imaging.ViewerFixture.*;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * A user's input to the viewer and its dialogs (with ViewerFixture): mouse on an image view, ribbon
 * menus, buttons of the dialogs that a job opens, the file chooser. Whatever may open a modal
 * dialog is clicked later on the event thread, so the test goes on to answer the dialog.
 */
public class UserInput {

	/** The i-th image view of the current image panel. */
	public static JImageView view(JImagingViewer viewer, int i) throws Exception {
		return onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false).get(i));
	}

	/**
	 * The view pixels of image points (x, y, ...) of the view's current image, once the view shows
	 * that image fitted into its present size.
	 */
	public static double[] screen(JImageView v, double... imageXY) throws Exception {
		return waitFor(() -> onEdt(() -> {
			ImageAttributes a = v.getCurrentImage() == null ? null : v.getCurrentImage().getAttributes();
			if (a == null || !v.isShowing())
				return null;
			Point2D.Double p = new Point2D.Double(), q = new Point2D.Double();
			a.imageToScreen(0, 0, p);
			a.imageToScreen(a.getWidth(), a.getHeight(), q);
			if (p.x < 0 || p.y < 0 || q.x > v.getWidth() || q.y > v.getHeight()
					|| Math.max(q.x - p.x, q.y - p.y) < Math.min(v.getWidth(), v.getHeight()) / 2)
				return null;
			double[] xy = new double[imageXY.length];
			for (int i = 0; i < xy.length; i += 2) {
				a.imageToScreen(imageXY[i], imageXY[i + 1], p);
				xy[i] = p.x;
				xy[i + 1] = p.y;
			}
			return xy;
		}));
	}

	/** Presses the left button at the first point (view pixels), drags through the others, releases at the last. */
	public static void drag(JImageView v, double... xy) throws Exception {
		onEdt(() -> {
			// the pointer first moves onto the view through its window, so Swing's enter/exit tracking follows it
			Window w = SwingUtilities.getWindowAncestor(v);
			Point p = SwingUtilities.convertPoint(v, (int) xy[0], (int) xy[1], w);
			w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false, 0));
			v.dispatchEvent(event(v, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, xy[0], xy[1]));
			for (int i = 2; i < xy.length; i += 2)
				v.dispatchEvent(event(v, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, xy[i], xy[i + 1]));
			v.dispatchEvent(event(v, MouseEvent.MOUSE_RELEASED, 0, xy[xy.length - 2], xy[xy.length - 1]));
			return null;
		});
		settle();
	}

	/** Clicks the middle of the view, as a user selects its series. */
	public static void select(JImageView v) throws Exception {
		double x = v.getWidth() / 2, y = v.getHeight() / 2;
		drag(v, x, y);
		onEdt(() -> {
			v.dispatchEvent(event(v, MouseEvent.MOUSE_CLICKED, 0, x, y));
			return null;
		});
		settle();
	}

	public static MouseEvent event(JImageView v, int id, int modifiers, double x, double y) {
		return new MouseEvent(v, id, System.currentTimeMillis(), modifiers, (int) x, (int) y,
				id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1);
	}

	/** Clicks the ribbon menu button, then the item of that name in the menu it shows. */
	public static void menu(JImagingViewer viewer, String button, String item) throws Exception {
		click(viewer, button);
		JMenuItem mi = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				for (JMenuItem i : findAll(w, JMenuItem.class))
					if (i.isShowing() && item.equals(i.getName()))
						return i;
			return null;
		}));
		SwingUtilities.invokeLater(mi::doClick);
	}

	/** Waits for a shown button of that name (e.g. "Confirm", "SelectEntity", "P") and clicks it; gives its window. */
	public static Window press(String name) throws Exception {
		AbstractButton b = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				for (AbstractButton c : findAll(w, AbstractButton.class))
					if (name.equals(c.getName()) && c.isShowing() && c.isEnabled())
						return c;
			return null;
		}));
		SwingUtilities.invokeLater(b::doClick);
		return SwingUtilities.getWindowAncestor(b);
	}

	private static JFileChooser shownFileChooser() throws Exception {
		return waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class) != null)
					return find(w, JFileChooser.class);
			return null;
		}));
	}

	/** Waits for a shown file chooser and approves the file. */
	public static void choose(File f) throws Exception {
		JFileChooser fc = shownFileChooser();
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
			return null;
		});
	}

	/** Waits for a shown file chooser, picks the file in it and cancels. */
	public static void cancel(File f) throws Exception {
		JFileChooser fc = shownFileChooser();
		onEdt(() -> {
			fc.setSelectedFile(f);
			fc.cancelSelection();
			return null;
		});
	}
}
