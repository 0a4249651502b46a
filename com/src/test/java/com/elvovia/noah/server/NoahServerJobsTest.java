/*
 * Starts an application server with an H2 system base in a temporary folder before each test and
 * shuts it down after. Tests make an Item collection lazily through items, fill it with putItem
 * inside entity sessions and read it back through names and values, which sort the results so find
 * order does not matter. Other tests register process classes with the process service and watch
 * them through static latches and a counter shared with the process instances; the last one
 * registers a logger listener.
 */
package com.elvovia.noah.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcH2BaseSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.process.ServerProcess;
import com.elvovia.noah.server.services.process.ServerProcessParameters;
import com.elvovia.noah.server.services.process.SimpleProcessSchedule;
import com.elvovia.noah.server.services.security.NoahSecurityService;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The framework server on H2 in a temporary folder: finds as SQL, tables kept across starts,
 * process pause/resume and schedules.
 */
public class NoahServerJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	NoahApplicationServer server;

	/** Starts a local server whose system base is H2 under home, as the programs set it up. */
	public static NoahApplicationServer startServer(File home) throws Exception {
		return startServer(home, -1);
	}

	/** The same, with HTTP on the given port (-1: none). */
	public static NoahApplicationServer startServer(File home, int httpPort) throws Exception {
		// A local node without a JVM shutdown hook; the tests stop it themselves with shutDown.
		ApplicationServerConfig config = new ApplicationServerConfig(null);
		config.setHomeFolder(home);
		config.setNodeDescription("Test server");
		config.setLocalServer(true);
		config.setUseShutdownHook(false);
		// The H2 files go under home/data, so a second start on the same folder finds the tables
		// and rows of the first.
		config.setSystemBaseSpec(new JdbcH2BaseSpec(new File(home, "data"), "elvovia", null, 0, null, null, "elvovia", null));
		NoahApplicationServer server = new NoahApplicationServer(config);
		server.getHttpService().setPort(httpPort);
		server.startUp(null);
		// Fails the test at once if startup did not reach STARTED.
		assertEquals(ApplicationServer.STARTED, server.getStatus());
		return server;
	}

	public static NoahContext context(ApplicationServer server) {
		// Builds a context from the security service; each test closes the context it got.
		NoahSecurityService security = (NoahSecurityService) server.getSecurityService();
		return security.createServiceContext(security);
	}

	@Before
	public void start() throws Exception {
		server = startServer(folder.getRoot());
	}

	@After
	public void shutDown() throws Exception {
		server.shutDown();
	}

	/**
	 * Entity of the test.Items collection; tests set name and size directly and read them back
	 * through the finds.
	 */
	public static class Item extends AbstractEntity {
		private static final long serialVersionUID = 1L;
		String name;
		int size;

		public Item(NoahContext context, EntityCollection collection) throws NoahException {
			super(context, collection);
		}

		public String getName() {
			return name;
		}

		public int getSize() {
			return size;
		}

		/**
		 * Counts calls in the static beforeRemoves, so a test can check whether a removal ran this
		 * callback.
		 */
		public void onBeforeRemove(NoahContext context) {
			beforeRemoves++;
		}
	}

	static int beforeRemoves;

	/**
	 * Finds the collection by name and creates it only when absent, so the first call makes table
	 * tst_items and later calls, also after a restart, reuse it.
	 */
	EntityCollection items(NoahContext ctx) throws NoahException {
		JdbcEntityBase base = (JdbcEntityBase) server.getSystemBase(ctx);
		EntityCollection col = base.getEntityCollection(ctx, "test.Items");
		return col != null ? col : base.createEntityCollection(ctx, new JdbcCollectionSpec("test.Items", "tst_items", Item.class));
	}

	void putItem(final NoahContext ctx, final String name, final int size) throws NoahException {
		// The put runs inside an EntitySession whose execute calls process.
		new EntitySession(ctx) {
			protected void process() throws NoahException {
				Item item = new Item(ctx, items(ctx));
				item.name = name;
				item.size = size;
				items(ctx).putEntity(ctx, item);
			}
		}.execute();
	}

	ArrayList<String> names(NoahContext ctx, EntityFindConstraints c) throws NoahException {
		// Rows 1 to 100 of the find; the loop below indexes from 1 up to getSize.
		EntityFindSet set = items(ctx).findEntities(ctx, c, 1, 100, 100, false);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 1; i <= set.getSize(); i++)
			names.add(((Item) set.getEntityAt(ctx, i)).name);
		// Sorted so assertions do not depend on the order the find returns.
		Collections.sort(names);
		return names;
	}

	@Test
	public void findQueriesReturnTheMatchingRows() throws Exception {
		NoahContext ctx = context(server);
		// Gives a to e the sizes 10, 20, 30, 40 and 50.
		String[] keys = { "a", "b", "c", "d", "e" };
		for (int i = 0; i < keys.length; i++)
			putItem(ctx, keys[i], (i + 1) * 10);
		EntityCollection col = items(ctx);

		EntityFindConstraints c = col.createConstraints(ctx);
		// a by name, plus rows of size 20 to 40 named c, d or e: b has size 20 but is not in the
		// list and e has 50, so the match is a, c and d.
		c.setExpression(c.or(c.eq(ctx, "name", "a"), c.and(c.between("size", 20, 40), c.in(ctx, "name", new Object[] { "c", "d", "e" }))));
		assertEquals("[a, c, d]", names(ctx, c).toString());

		// IN over the rows of another find
		EntityFindConstraints sub = col.createConstraints(ctx);
		// Sizes 40 and 50 match, that is d and e; the outer IN compares name with the name field
		// of those rows.
		sub.setExpression(sub.between("size", 40, 50));
		c = col.createConstraints(ctx);
		c.setExpression(c.in(ctx, "name", items(ctx).findEntities(ctx, sub, 1, 100, 100, false), "name"));
		assertEquals("[d, e]", names(ctx, c).toString());
		ctx.close();
	}

	@Test
	public void viewRemovesWithoutCallbacksWhenAskedTo() throws Exception {
		NoahContext ctx = context(server);
		putItem(ctx, "a", 10);
		EntityCollection col = items(ctx);
		// A view over the whole collection, with empty constraints.
		NoahEntityCollection view = (NoahEntityCollection) server.getSystemBase(ctx).createEntityCollectionView(ctx, "test.ItemsView", col, col.createConstraints(ctx));
		// Reset because the counter is static and shared by all tests.
		beforeRemoves = 0;
		// Removes the only item through the view with flags under which onBeforeRemove must not
		// run; the item must also be gone from the collection itself.
		view.removeEntity(ctx, col.findEntities(ctx, col.createConstraints(ctx), 1, 100, 100, false).getEntityAt(ctx, 1).getUID(), true, false, false);
		assertEquals("[]", names(ctx, col.createConstraints(ctx)).toString());
		assertEquals(0, beforeRemoves);
		ctx.close();
	}

	@Test
	public void findAfterTheGroupingIsReplacedIsNotGrouped() throws Exception {
		NoahContext ctx = context(server);
		putItem(ctx, "a", 10);
		putItem(ctx, "b", 20);
		EntityFindConstraints c = items(ctx).createConstraints(ctx);
		OrderByField group = new OrderByField("name");
		// A grouping field on name, as in the aggregate test below.
		group.setGrouping(true);
		c.getSorting().addOrderByField(group);
		// new sorting fields replace the grouping one, as the sorting dialog sets them
		c.setOrderByFields(new String[] { "name" });
		// The find must return both items as plain entities once the grouping field is gone.
		assertEquals("[a, b]", names(ctx, c).toString());
		ctx.close();
	}

	/** The values of the items found, row by row, each row as "value, value". */
	ArrayList<String> values(NoahContext ctx, String[] fields, EntityFindConstraints c) throws NoahException {
		// Up to 100 rows of the named fields; only the first two fields go into each row string.
		ValuesFindSet set = items(ctx).findValues(ctx, fields, c, 100);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 1; i <= set.getSize(); i++) {
			Values v = set.getValuesAt(ctx, i);
			rows.add(v.getValue(fields[0]) + ", " + v.getValue(fields[1]));
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void plainValuesAfterAnAggregateAreNotAggregated() throws Exception {
		NoahContext ctx = context(server);
		putItem(ctx, "a", 10);
		putItem(ctx, "a", 20);
		putItem(ctx, "b", 5);
		EntityFindConstraints c = items(ctx).createConstraints(ctx);
		OrderByField group = new OrderByField("name");
		group.setGrouping(true);
		c.getSorting().addOrderByField(group);
		// Grouped by name with size.sum: a sums 10 + 20 = 30 and b stays 5, giving the rows "a,
		// 30" and "b, 5".
		assertEquals("[a, 30, b, 5]", values(ctx, new String[] { "name", "size.sum" }, c).toString());
		// Fresh constraints without grouping: the three rows come back one by one, not summed.
		assertEquals("[a, 10, a, 20, b, 5]", values(ctx, new String[] { "name", "size" }, items(ctx).createConstraints(ctx)).toString());
		ctx.close();
	}

	@Test
	public void clonedConstraintsKeepTheSortingOfTheFirst() throws Exception {
		final NoahContext ctx = context(server);
		// A volatile collection made for this test alone.
		final EntityCollection col = server.getSystemBase(ctx).createVolatileEntityCollection(ctx, "test.VolatileItems", Item.class);
		for (int i = 0; i < 2; i++) {
			Item item = new Item(ctx, col);
			item.name = i == 0 ? "a" : "b";
			// a gets size 2 and b size 1, so sorting by size would put b first.
			item.size = 2 - i;
			col.putEntity(ctx, item);
		}
		EntityFindConstraints c = col.createConstraints(ctx);
		c.setOrderByFields(new String[] { "name" });
		// Only the clone is sorted by size; the original must keep name order, giving a then b.
		c.clone().setOrderByFields(new String[] { "size" });
		EntityFindSet set = col.findEntities(ctx, c, 1, 100, 100, false);
		assertEquals("a", ((Item) set.getEntityAt(ctx, 1)).name);
		assertEquals("b", ((Item) set.getEntityAt(ctx, 2)).name);
		ctx.close();
	}

	@Test
	public void tablesAndDataAreKeptOnTheSecondStart() throws Exception {
		NoahContext ctx = context(server);
		putItem(ctx, "kept", 1);
		// The base UID before the restart, compared after it with the live and the stored value.
		long baseUID = server.getSystemBase(ctx).getUID();
		ctx.close();
		// Stops the server inside the test; the field gets the new server below, which the @After
		// method stops.
		server.shutDown();

		server = startServer(folder.getRoot());
		ctx = context(server);
		EntityFindConstraints c = items(ctx).createConstraints(ctx);
		c.setExpression(c.eq(ctx, "name", "kept"));
		assertEquals("[kept]", names(ctx, c).toString());
		// the system base keeps its stored UID, and the unique name index of the roles is known
		JdbcEntityBase base = (JdbcEntityBase) server.getSystemBase(ctx);
		assertEquals(baseUID, base.getUID());
		Connection conn = base.getConnection(ctx);
		// The row of ENTITYBASE in the base's uid table must hold the same UID.
		ResultSet rs = conn.createStatement().executeQuery("select collectionuid from elvovia.jfx_uids where tablename = 'ENTITYBASE'");
		assertTrue(rs.next());
		assertEquals(baseUID, rs.getLong(1));
		assertTrue(((JdbcEntityBaseSpec) base.getSpec()).getIndexNames(conn, "elvovia", "jfx_roles").get("IDX_JFX_ROLES_NAME").enforcesUniqueness());
		conn.close();
		ctx.close();
	}

	/**
	 * Entity with a single float field for the scaling test below.
	 */
	public static class Measure extends AbstractEntity {
		private static final long serialVersionUID = 1L;
		float value;

		public Measure(NoahContext context, EntityCollection collection) throws NoahException {
			super(context, collection);
		}
	}

	@Test
	public void floatAboveTheIntRangeIsStoredWhole() throws Exception {
		final NoahContext ctx = context(server);
		JdbcEntityBase base = (JdbcEntityBase) server.getSystemBase(ctx);
		// Its own table tst_measures, separate from the items.
		final EntityCollection col = base.createEntityCollection(ctx, new JdbcCollectionSpec("test.Measures", "tst_measures", Measure.class));
		final Measure m = new Measure(ctx, col);
		// 30 million with 2 decimals scales to 3e9, beyond the int range
		m.value = 30000000f;
		new EntitySession(ctx) {
			protected void process() throws NoahException {
				col.putEntity(ctx, m);
			}
		}.execute();
		// Read back by UID and compared with zero tolerance, so any loss in storing fails.
		assertEquals(30000000f, ((Measure) col.getEntity(ctx, m.getUID())).value, 0f);
		ctx.close();
	}

	/**
	 * Static so the process instances that the service builds reach the latches a test sets.
	 */
	static CountDownLatch stepGate, ended;

	public static class GatedProcess extends ServerProcess {
		int steps;

		public GatedProcess(NoahContext context, String name) throws NoahException {
			super(context, name, name);
		}

		protected void initialize(NoahContext context, ServerProcessParameters params) {
		}

		protected boolean nextStep(NoahContext context) throws NoahException {
			try {
				// two steps, the first waits for the gate
				return stepGate.await(10, TimeUnit.SECONDS) && ++steps < 2;
			} catch (InterruptedException e) {
				throw NoahException.toNoahException(e);
			}
		}

		/**
		 * The tests wait on ended, which this counts down.
		 */
		protected void finalize(NoahContext context) {
			ended.countDown();
		}
	}

	/**
	 * Parameters with nothing of their own, passed to startProcess and setProcess.
	 */
	static class Params extends ServerProcessParameters {
		Params(NoahContext context) throws NoahException {
			super(context);
		}
	}

	@Test
	public void pausedProcessResumes() throws Exception {
		NoahContext ctx = context(server);
		stepGate = new CountDownLatch(1);
		ended = new CountDownLatch(1);
		ProcessService ps = server.getProcessService();
		ps.registerProcess(ctx, "gated", GatedProcess.class);
		// The returned name identifies the running instance for pause and resume.
		String name = ps.startProcess(ctx, "gated", new Params(ctx));
		// Paused while the first step is still blocked on the gate.
		ps.pauseProcess(ctx, name);
		// the first step returns "more to do": the process pauses after it
		stepGate.countDown();
		// Within 500 ms the paused process must not run its second step and end.
		assertTrue(!ended.await(500, TimeUnit.MILLISECONDS));
		ps.resumeProcess(ctx, name);
		// After resume the second step finds the gate already open and returns false, so the
		// process ends.
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		ctx.close();
	}

	/**
	 * Counts steps across all CountedProcess instances the schedule builds.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	/** Takes 50 ms to start (the service builds it on the timer's tick), then runs one step. */
	public static class CountedProcess extends GatedProcess {
		public CountedProcess(NoahContext context, String name) throws Exception {
			super(context, name);
			Thread.sleep(50);
		}

		/**
		 * One step per run, never blocking on the gate.
		 */
		protected boolean nextStep(NoahContext context) {
			runs.incrementAndGet();
			return false;
		}
	}

	@Test
	public void scheduledProcessRunsEveryPeriod() throws Exception {
		NoahContext ctx = context(server);
		// Set because the inherited finalize counts down ended; 1000 is more than the runs here
		// can reach.
		ended = new CountDownLatch(1000);
		ProcessService ps = server.getProcessService();
		ps.registerProcess(ctx, "counted", CountedProcess.class);
		// Named every200ms, the name used to cancel it below.
		SimpleProcessSchedule schedule = new SimpleProcessSchedule(ctx, "every200ms", "test", 0, 200);
		schedule.setProcess("counted", new Params(ctx));
		ps.scheduleProcess(ctx, schedule);
		// About ten periods of 200 ms; the constructor's 50 ms sleep is shorter than one period.
		Thread.sleep(2100);
		ps.cancelProcessSchedule(ctx, "every200ms");
		// 11 ticks; skipping every other one gives 6
		assertTrue("runs: " + runs.get(), runs.get() >= 9);
		ctx.close();
	}

	@Test
	public void registeredListenerGetsTheLoggedMessage() throws Exception {
		final ArrayList<String> logged = new ArrayList<String>();
		// Each logged message becomes its context, a space and its description.
		server.getLogger().addListener(message -> logged.add(message.getContext() + " " + message.getDescription()));
		server.getLogger().logInfo("TEST", "listened");
		// contains rather than an exact list, so other messages logged meanwhile do not matter.
		assertTrue(logged.toString(), logged.contains("TEST listened"));
	}
}
