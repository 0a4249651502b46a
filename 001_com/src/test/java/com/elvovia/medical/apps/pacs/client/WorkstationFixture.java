package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSWorkstation;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.columns.DefaultFilterCellEditor;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The workstation program for the client jobs' tests (run under Xvfb): PTSWorkstation.main once
 * per JVM in a temporary working folder, then its frame's views, buttons and dialogs.
 */
public class WorkstationFixture {
	public static File home;
	static JClientFrame frame;

	/** Starts PTSWorkstation.main once per JVM and returns its client frame (user @workstation). */
	public static synchronized JClientFrame frame() throws Exception {
		if (frame != null)
			return frame;
		home = Files.createTempDirectory("pts-workstation").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileTools.deleteTree(home)));
		FileTools.setUserDir(home);
		// an installed workstation keeps its database in the program folder
		new File(home, "nodes/workstation").mkdirs();
		EntitiesSetup.tempFolder = null;
		List<Window> before = Arrays.asList(Window.getWindows());
		PTSWorkstation.main(new String[0]);
		frame = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JClientFrame && w.isShowing() && !before.contains(w)
						&& ((JClientFrame) w).getClientContext() != null)
					return (JClientFrame) w;
			return null;
		}));
		return frame;
	}

	public static NoahContext ctx() throws Exception {
		return frame().getClientContext();
	}

	/** The entity collection of that name (e.g. "pts.patients.Patients") in the workstation's base. */
	public static EntityCollection collection(String name) throws Exception {
		return EntitiesSetup.getPtsBase(ctx()).getEntityCollection(ctx(), name);
	}

	/** Opens the view of that name in the frame, in browse mode, as its menu item does. */
	public static InfoView open(String viewName) throws Exception {
		JClientFrame f = frame();
		return onEdt(() -> ((NoahClientFrameContext) f.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(f.getFrameContext().getClient().getViewSpec(viewName), CollectionViewSpec.BROWSE_MODE)));
	}

	/** Presses the view's button of that action name later on the event thread (so a modal dialog it opens does not block). */
	public static void press(InfoView view, String action) {
		SwingUtilities.invokeLater(() -> view.performAction(action));
	}

	/** Clicks the view's button of that name as the mouse does (buttons with sub-actions act on the click). */
	public static void click(InfoView view, String action) throws Exception {
		onEdt(() -> {
			for (JButton b : findAll((Container) view, JButton.class))
				if (action.equals(b.getName()))
					b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			return null;
		});
	}

	/** The table model of a collection view. */
	public static CollectionModel model(InfoView view) throws Exception {
		return onEdt(() -> (CollectionModel) find((Container) view, JTable.class).getModel());
	}

	/** Selects the rows of these entity UIDs in the collection view (waits until each is listed). */
	public static void select(InfoView view, long... uids) throws Exception {
		waitFor(() -> onEdt(() -> {
			JTable table = find((Container) view, JTable.class);
			CollectionModel model = (CollectionModel) table.getModel();
			table.clearSelection();
			int found = 0;
			for (int i = 0; i < model.getRowCount(); i++)
				for (long uid : uids)
					if (model.getUIDAt(i) == uid) {
						table.addRowSelectionInterval(i, i);
						found++;
					}
			return found == uids.length ? true : null;
		}));
	}

	/** The UIDs of the view's rows, in their order. */
	public static List<Long> uids(InfoView view) throws Exception {
		return onEdt(() -> {
			CollectionModel model = (CollectionModel) find((Container) view, JTable.class).getModel();
			List<Long> uids = new ArrayList<>();
			for (int i = 0; i < model.getRowCount(); i++)
				uids.add(model.getUIDAt(i));
			return uids;
		});
	}

	/** The shown values of one field (column) of the view's rows, in their order. */
	public static List<Object> column(InfoView view, String field) throws Exception {
		return onEdt(() -> {
			CollectionModel model = (CollectionModel) find((Container) view, JTable.class).getModel();
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < model.getRowCount(); i++)
				values.add(model.getValueAt(i, model.getFieldColumn(field)));
			return values;
		});
	}

	/** Searches as a user does: types the text into the filter cell above the field's column (empty text clears it). */
	public static void search(InfoView view, String field, String text) throws Exception {
		onEdt(() -> {
			JTable table = find((Container) view, JTable.class);
			int column = table.convertColumnIndexToView(((CollectionModel) table.getModel()).getFieldColumn(field));
			for (DefaultFilterCellEditor cell : findAll((Container) view, DefaultFilterCellEditor.class))
				if (Arrays.asList(cell.getParent().getComponents()).indexOf(cell) == column) {
					cell.setText("");
					for (char c : text.toCharArray())
						cell.dispatchEvent(new KeyEvent(cell, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
				}
			return null;
		});
	}

	/** Presses AddEntity and returns the form it opens beside the collection view, on the new entity. */
	public static EntityView adding(InfoView view) throws Exception {
		press(view, "AddEntity");
		return form(view, "entityview.AddEntity", e -> !e.isPersistent());
	}

	/** Selects the row, presses EditEntity and returns the form it opens beside the collection view. */
	public static EntityView editing(InfoView view, long uid) throws Exception {
		select(view, uid);
		press(view, "EditEntity");
		return form(view, "entityview.EditEntity", e -> e.getUID() == uid);
	}

	/** Waits for the showing entity view at position 1 of the view, in that mode, on an entity that passes. */
	public static EntityView form(InfoView view, String mode, Predicate<Entity> entity) throws Exception {
		return waitFor(() -> onEdt(() -> {
			InfoView v = view.getViewContainer().getViewAt(view, 1);
			return v instanceof EntityView && ((Container) v).isShowing() && v.getCurrentModeSpec().getModeName().equals(mode)
					&& ((EntityView) v).getEntity() != null && entity.test(((EntityView) v).getEntity()) ? (EntityView) v : null;
		}));
	}

	/** Sets the field/value pairs on the form's entity (as its editors would) and refreshes the form. */
	public static void fill(EntityView form, Object... fieldValues) throws Exception {
		NoahContext ctx = ctx();
		onEdt(() -> {
			Entity entity = form.getEntity();
			for (int i = 0; i < fieldValues.length; i += 2)
				entity.setFieldValue(ctx, (String) fieldValues[i], fieldValues[i + 1]);
			// the editors show the values, so that committing the focused one keeps its value
			form.getForm().refresh();
			return null;
		});
	}

	/** Waits for a showing dialog of that type (JInfoViewDialog.class: any) other than those given. */
	public static <T extends Window> T dialog(Class<T> type, Window... not) throws Exception {
		return waitFor(() -> onEdt(() -> {
			T last = null;
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && !Arrays.asList(not).contains(w))
					last = type.cast(w);
			return last;
		}));
	}

	/** Fills the dialog's first view's entity with the pairs and presses its default button (Confirm). */
	public static void confirm(JInfoViewDialog dialog, Object... fieldValues) throws Exception {
		InfoView form = onEdt(() -> dialog.getTopViewContainer().getFirstView());
		if (fieldValues.length > 0)
			fill((EntityView) form, fieldValues);
		SwingUtilities.invokeLater(() -> form.performDefaultAction());
		waitFor(() -> onEdt(() -> dialog.isShowing() ? null : true));
	}

	/** Answers the file chooser that the job opens with that file or folder. */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class) != null)
					return find(w, JFileChooser.class);
			return null;
		}));
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}
}
