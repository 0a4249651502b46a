package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSWorkstation;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.columns.DefaultFilterCellEditor;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JDetailSelector;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.event.RefreshListener;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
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

	/** Stores a new record of the collection with those field/value pairs, set in that order (data a test starts from). */
	public static Entity put(EntityCollection ec, Object... fieldValues) throws Exception {
		NoahContext ctx = ctx();
		// the examinations collection holds imaging examinations
		Class<?> type = ec.getEntityClass() == PtsExamination.class ? PtsImagingExamination.class : ec.getEntityClass();
		Entity e = AbstractEntity.createEntity(ctx, ec, type, null);
		for (int i = 0; i < fieldValues.length; i += 2)
			e.setFieldValue(ctx, (String) fieldValues[i], fieldValues[i + 1]);
		return ec.getEntity(ctx, ec.putEntity(ctx, e));
	}

	/** Opens the view of that name in the frame, in browse mode, as its menu item does. */
	public static InfoView open(String viewName) throws Exception {
		JClientFrame f = frame();
		return onEdt(() -> ((NoahClientFrameContext) f.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(f.getFrameContext().getClient().getViewSpec(viewName), CollectionViewSpec.BROWSE_MODE)));
	}

	/** Clicks the frame's menu item of that action command (e.g. "noah.processes.Status") and returns the view it opens. */
	public static InfoView menu(String command) throws Exception {
		JClientFrame f = frame();
		onEdt(() -> {
			for (JMenu menu : findAll(f.getJMenuBar(), JMenu.class))
				for (Component item : menu.getMenuComponents())
					if (item instanceof JMenuItem && command.equals(((JMenuItem) item).getActionCommand()))
						((JMenuItem) item).doClick(0);
			return null;
		});
		return waitFor(() -> onEdt(() -> {
			InfoView v = ((NoahClientFrameContext) f.getFrameContext()).getViewContainer().getFirstView();
			return v != null && v.getSpec().getName().equals(command) ? v : null;
		}));
	}

	/** Presses the view's button of that action name later on the event thread (so a modal dialog it opens does not block). */
	public static void press(InfoView view, String action) {
		SwingUtilities.invokeLater(() -> view.performAction(action));
	}

	/** Presses the view's refresh button and waits until the view has reloaded (a later reload would reset a selection). */
	public static void refresh(InfoView view) throws Exception {
		AtomicBoolean reloaded = new AtomicBoolean();
		RefreshListener listener = e -> {
			if (e.getReason() == RefreshEvent.UPDATE)
				reloaded.set(true);
		};
		onEdt(() -> {
			view.addRefreshListener(listener);
			return null;
		});
		press(view, "RefreshEntities");
		waitFor(() -> reloaded.get() ? true : null);
		onEdt(() -> {
			view.removeRefreshListener(listener);
			return null;
		});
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
		// a form left open (e.g. the edit form an insert opens) is bound anew
		Entity shown = onEdt(() -> {
			InfoView v = view.getViewContainer().getViewAt(view, 1);
			return v instanceof EntityView ? ((EntityView) v).getEntity() : null;
		});
		select(view, uid);
		press(view, "EditEntity");
		return form(view, "entityview.EditEntity", e -> e.getUID() == uid && e != shown);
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

	/** Picks the row of that UID in a selection dialog and presses its default button (Select). */
	public static void pick(JEntitySelectionDialog dialog, long uid) throws Exception {
		InfoView list = onEdt(() -> dialog.getTopViewContainer().getFirstView());
		select(list, uid);
		SwingUtilities.invokeLater(() -> list.performDefaultAction());
		waitFor(() -> onEdt(() -> dialog.isShowing() ? null : true));
	}

	/** Clicks the form's option picker ("entity.pickOption") and picks the row of that UID in the dialog it opens. */
	public static void pickOption(EntityView form, long uid) throws Exception {
		JButton button = onEdt(() -> {
			for (JButton b : findAll((Container) form, JButton.class))
				if ("entity.pickOption".equals(b.getName()))
					return b;
			return null;
		});
		SwingUtilities.invokeLater(button::doClick);
		pick(dialog(JEntitySelectionDialog.class), uid);
	}

	/** Clicks the tab of the entity form's detail view whose spec has that name (e.g. "pts.patients.ExamCategories") and returns the view. */
	public static InfoView detail(EntityView form, String name) throws Exception {
		onEdt(() -> {
			List<DetailInfoViewSpec> details = ((EntityViewModeSpec) form.getCurrentModeSpec()).getDetails();
			for (JDetailSelector selector : findAll(SwingUtilities.getWindowAncestor((Component) form), JDetailSelector.class))
				for (int i = 0; i < details.size(); i++)
					if (selector.getParentView() == form && details.get(i).getName().equals(name))
						find(selector, JTabbedPane.class).setSelectedIndex(i);
			return null;
		});
		return waitFor(() -> onEdt(() -> {
			InfoView v = form.getDetailView(name);
			return v != null && ((Container) v).isShowing() ? v : null;
		}));
	}
}
