/*
 * Starts one in-process application server on an H2 database in a temporary folder, logs a
 * workstation client frame into it once, and runs the client's jobs against that shared server and
 * frame. Tests touch Swing through onEdt and poll with waitFor, whose lambdas return null to keep
 * waiting. Actions that open dialogs are queued with invokeLater so the test thread stays free to
 * find the dialog, fill its form entity and confirm it. Country rows added by putCountries stay in
 * the shared database, so each test uses its own name initials and filters on them.
 */
package com.elvovia.noah.client.rich;

import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCountry;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.startup.JPtsDirectLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.collection.JFilterDialog;
import com.elvovia.noah.client.rich.view.collection.JSortingDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.report.DummyClientFrame;
import com.elvovia.noah.client.rich.view.report.NoahJRReportGenerator;
import com.elvovia.noah.client.spec.navigate.InfoViewSpecRef;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.report.ReportSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client frame's jobs against an in-process server on H2, joined as the workstation joins them:
 * the automatic local login, collection views, reports.
 */
public class ClientFrameJobsTest {
	/**
	 * As a class rule the folder holds the server's home and database for every test and is
	 * deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The single server of the class: createFrame's login dialogs and the report test's client are
	 * all handed this object.
	 */
	static ApplicationServer server;
	/** The workstation's frame after its automatic login (one per program: frames share the registered local context). */
	static JClientFrame frame;

	/**
	 * The workstation's local server (PTSWorkstation.startLocalServer), its database in a temporary
	 * folder, then its frame logged in as PTSWorkstation.openLocalWorkstation does.
	 */
	@BeforeClass
	public static void startWorkstation() throws Exception {
		File home = tmp.getRoot();
		// The static home is set before any other setup call, so code run afterward reads the
		// temporary folder.
		EntitiesSetup.HOME_FOLDER = home;
		JdbcConfiguration.configureH2("elvovia", new File(home, "data"));
		PTSServerConfiguration configuration = new PTSServerConfiguration();
		// Defaults are filled before initialize, which receives the finished configuration.
		configuration.setDefaultValues();
		configuration.setDefaultImageFolders();
		PTSInitializer.initialize("test", configuration, new PTSLicense(PTSLicense.Edition.WORKSTATION, null));
		ApplicationServerConfig config = new ApplicationServerConfig(configuration);
		config.setNodeDescription("test");
		config.setHomeFolder(home);
		config.setSystemBaseSpec(EntitiesSetup.DATABASE_SPEC);
		// Marked local so the server runs inside this JVM, which is what lets the frames and
		// clients below connect to the server object directly.
		config.setLocalServer(true);
		server = Noah.createApplicationServer(config);
		server.getHttpService().setPort(-1);
		// Services are registered before startUp so they start with the server.
		server.registerService(SetupService.class);
		server.registerService(DicomServerService.class);
		server.startUp(null);
		// The password equal to the user name is the automatic local login;
		// wrongPasswordFailsCleanly builds a second frame with another password.
		frame = createFrame("@workstation");
		// Showing the frame is what runs its login; the failing test shows the login dialog the
		// same way.
		onEdt(() -> { frame.setVisible(true); return null; });
	}

	static JClientFrame createFrame(String password) throws Exception {
		return onEdt(() -> (JClientFrame) Noah.createClientFrame("pts.workstation", null, PTSInitializer.getTheme(),
				new JPtsDirectLoginDialog(PTSInitializer.getTheme(), "test", "Login", "@workstation", password.toCharArray(), server), null));
	}

	/**
	 * Checks the frame left by startWorkstation: visible, its client connected, the expected user,
	 * and a view container for opening views.
	 */
	@Test
	public void localLoginSucceeds() throws Exception {
		assertTrue(frame.isVisible());
		assertTrue(frame.getFrameContext().getClient().getStatus().isConnected());
		assertEquals("@workstation", frame.getClientContext().getUser().getName());
		// The cast is needed because getViewContainer is on NoahClientFrameContext;
		// filterAndSortGiveTheRightRows opens its view through the same container.
		assertNotNull(((NoahClientFrameContext) frame.getFrameContext()).getViewContainer());
	}

	/** The reasons show in the login dialog, Escape gives up, the frame stays hidden; the same again on a second try. */
	@Test(timeout = 120000)
	public void wrongPasswordFailsCleanly() throws Exception {
		// Exceptions escaping any thread during the attempts are collected here and must stay
		// empty at the end.
		List<Throwable> uncaught = new ArrayList<>();
		JClientFrame failing = createFrame("wrong");
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		// Two attempts check that a cancelled login leaves the frame able to try again.
		for (int attempt = 0; attempt < 2; attempt++) {
			// invokeLater rather than onEdt: showing the frame brings up the login dialog, and the
			// test thread must stay free to find and cancel it.
			SwingUtilities.invokeLater(() -> failing.setVisible(true));
			JAbstractLoginDialog dialog = waitFor(() -> visible(JAbstractLoginDialog.class));
			onEdt(() -> release(dialog, KeyEvent.VK_ESCAPE));
			// waitFor ends on a non-null value, so the dialog itself is returned once it is
			// hidden.
			waitFor(() -> dialog.isVisible() ? null : dialog);
			// An empty event-thread task lets the events queued by the cancel run before the frame
			// is checked.
			onEdt(() -> null);
			assertFalse(failing.isVisible());
			// No client is kept after a cancelled login.
			assertNull(failing.getFrameContext().getClient());
		}
		// Comparing strings puts the collected throwables into the failure message.
		assertEquals("[]", uncaught.toString());
	}

	/** The rows of the countries view after the filter dialog (applied, name like "C") and the sorting dialog (descending). */
	@Test(timeout = 120000)
	public void filterAndSortGiveTheRightRows() throws Exception {
		NoahContext ctx = frame.getClientContext();
		// Four names, three beginning with C: the filter should leave Cz, Ca and Cm, and the
		// descending sort should give Cz, Cm, Ca.
		putCountries(ctx, "Cz", "Xq", "Ca", "Cm");
		// Opened in browse mode through the frame's container, so the view holds the table that
		// rows reads.
		InfoView view = onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec("pts.parameters.Countries"), CollectionViewSpec.BROWSE_MODE)));

		// Queued, so the filter dialog it opens does not hold up the test thread.
		SwingUtilities.invokeLater(() -> view.performAction(CollectionViewModeSpec.FILTER_ENTITIES));
		JFilterDialog filter = waitFor(() -> visible(JFilterDialog.class));
		// The like operator is looked up by its code among the dialog's string operators and set
		// as an entity, the way the dialog's choice field holds it.
		confirm(filter, ctx, "applyNameFilter", true, "nameOperator", AbstractEntity.findEntity(ctx, JFilterDialog.stringFilterOps, "code", "like"), "name", "C");
		// Polled because the rows reload only after the dialog is confirmed.
		waitFor(() -> rows(view).size() == 3 ? true : null);

		SwingUtilities.invokeLater(() -> view.performAction(CollectionViewModeSpec.SORT_ENTITIES));
		JSortingDialog sorting = waitFor(() -> visible(JSortingDialog.class));
		// Option 3 of the sorting options; the expected order below checks that it sorts names
		// descending.
		confirm(sorting, ctx, "nameSorting", JSortingDialog.sortingOptions.getEntity(ctx, 3));
		// List equality checks the order as well as the members.
		waitFor(() -> rows(view).equals(List.of("Cz", "Cm", "Ca")) ? true : null);
	}

	/** A compiled report filled from entities through the report generator: the filter and the order of the spec. */
	@Test(timeout = 120000)
	public void compiledReportIsFilledFromEntities() throws Exception {
		// A second client, without a frame, joins the same in-process server with the workstation
		// credentials.
		LocalClientConfig config = new LocalClientConfig(null);
		config.setNodeDescription("test");
		config.setHomeFolder(tmp.getRoot());
		config.setLocalServer(server);
		config.setUserName("@workstation");
		config.setUserPassword("@workstation".toCharArray());
		NoahContext ctx = Noah.createApplicationClient(config).getContext();
		// Three names beginning with R and Xr, which the filter below must drop.
		EntityCollection countries = putCountries(ctx, "Ra", "Rc", "Xr", "Rb");

		CollectionViewSpec viewSpec = new CollectionViewSpec("names");
		viewSpec.bindEntityCollection(ctx, countries);
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(viewSpec, CollectionViewSpec.BROWSE_MODE);
		// The mode has one string field, name, of the countries collection, and the generator
		// fills the report from this mode.
		modeSpec.setFields(new EntityFieldSpec[] { new StringFieldSpec("pts.parameters.Countries", PtsCountry.class, "name") });
		viewSpec.addModeSpec(modeSpec);

		File jasper = new File(tmp.getRoot(), "names.jasper");
		// The template is compiled from the resource beside this class into the temporary folder,
		// and the spec refers to the compiled file.
		JasperCompileManager.compileReportToFile(getClass().getResource("names.jrxml").getPath(), jasper.getPath());
		ReportSpec spec = new ReportSpec(modeSpec, null, jasper.getPath());
		CollectionViewFilter filter = new CollectionViewFilter(ctx, countries);
		filter.setFieldFilter("name", countries.createConstraints(ctx).like("name", "R"), true);
		spec.setFilter(filter);
		EntityCollectionSorting order = new EntityCollectionSorting();
		// false gives descending order here, as the expected Rc, Rb, Ra shows.
		order.addOrderByField("name", false);
		spec.setSorting(order);
		// TITLE fills the report's first text, Names.
		spec.setParameter("TITLE", "Names");

		// The generator gets a DummyClientFrame built on the second client's context instead of
		// the shown frame.
		JasperPrint print = new NoahJRReportGenerator().fillReport(new DummyClientFrame(ctx, PTSInitializer.getTheme()), countries, modeSpec, spec).getJasperPrint();
		List<String> texts = new ArrayList<>();
		// Every element is cast to JRPrintText, so the template must hold only text elements;
		// texts are gathered in page order.
		for (JRPrintPage page : print.getPages())
			for (JRPrintElement element : page.getElements())
				texts.add(((JRPrintText) element).getFullText());
		// The title first, then the three R names in descending order.
		assertEquals(List.of("Names", "Rc", "Rb", "Ra"), texts);
	}

	/** A view reference read back from a stream, naming a view this program does not define, is then asked of the client service, which here knows none either. */
	@Test
	public void unknownViewRefFallsBackToTheClientService() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The reference is written and read back through Java serialization, so ref.get runs on a
		// deserialized copy.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new InfoViewSpecRef(new CollectionViewSpec("test.Undefined")));
		}
		InfoViewSpecRef ref = (InfoViewSpecRef) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Null, because neither this program nor the client service defines test.Undefined.
		assertNull(ref.get(frame.getClientContext()));
	}

	/** A frame opened from the client frame, as the imaging viewer is, closes its window when disposed. */
	@Test
	public void frameFromTheClientFrameClosesOnDispose() throws Exception {
		// The anonymous subclass supplies an empty onClose, and it is created on the event thread
		// with the client frame as parent.
		JInfoViewFrame opened = onEdt(() -> new JInfoViewFrame(frame) {
			protected void onClose(boolean parentIsClosing) {
			}
		});
		// Shown and disposed in one event-thread task, so the checks below see the final state.
		onEdt(() -> { opened.setVisible(true); opened.dispose(); return null; });
		assertFalse(opened.isShowing());
		// In AWT, dispose releases the window's native resources, which makes it no longer
		// displayable.
		assertFalse(opened.isDisplayable());
	}

	/**
	 * Adds one country per name through ctx and returns the collection. Names are not checked for
	 * duplicates, and the rows stay for later tests.
	 */
	static EntityCollection putCountries(NoahContext ctx, String... names) throws Exception {
		EntityCollection countries = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.parameters.Countries");
		for (String name : names) {
			PtsCountry country = new PtsCountry(ctx, countries);
			country.setName(ctx, name);
			countries.putEntity(ctx, country);
		}
		return countries;
	}

	/** Fills the dialog's form entity with the field/value pairs and presses its default button, Confirm. */
	static void confirm(JInfoViewDialog dialog, NoahContext ctx, Object... fieldValues) throws Exception {
		onEdt(() -> {
			InfoView form = dialog.getTopViewContainer().getFirstView();
			// The dialog's first view is taken to be an EntityView; its entity holds the form's
			// fields.
			Entity entity = ((EntityView) form).getEntity();
			// Arguments alternate field name and value; an odd count makes the last pair read past
			// the end of the array.
			for (int i = 0; i < fieldValues.length; i += 2)
				entity.setFieldValue(ctx, (String) fieldValues[i], fieldValues[i + 1]);
			form.performDefaultAction();
			return null;
		});
	}

	/**
	 * Reads the name of each row on the event thread, in the model's row order, from the first
	 * JTable found in the view.
	 */
	static List<String> rows(InfoView view) throws Exception {
		return onEdt(() -> {
			JTable table = find((Container) view, JTable.class);
			CollectionModel model = (CollectionModel) table.getModel();
			List<String> names = new ArrayList<>();
			for (int i = 0; i < model.getRowCount(); i++)
				names.add((String) model.getValueAt(i, model.getFieldColumn("name")));
			return names;
		});
	}

	/**
	 * Gives the first showing window of the type, or null so that waitFor keeps polling.
	 */
	static <T extends Window> T visible(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** A key released in the component, handed to the focus manager as a key typed there would be. */
	static Object release(Component source, int keyCode) {
		// The event is a KEY_RELEASED with no modifiers and no character, stamped with the current
		// time.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
				new KeyEvent(source, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
		// Returns null so it can serve as the body of an onEdt lambda.
		return null;
	}
}
