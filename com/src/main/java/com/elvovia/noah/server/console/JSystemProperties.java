/*
 * Shows JVM facts about the process it runs in. A header holds the server description, version and
 * status, fetched by a server task, and a tab pane holds a live Runtime table and a snapshot of
 * the system properties. The constructor takes the platform management beans, builds the
 * components and then calls refresh. Refresh rewrites the five value cells of the runtime table in
 * place through a read-only, array-backed model. The container must be a JServerConsole, because
 * the styling calls cast it.
 */
package com.elvovia.noah.server.console;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.ServerConsole;
import com.sun.management.OperatingSystemMXBean;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class JSystemProperties extends JPanel {

	private static final long serialVersionUID = 1170879818096601235L;

	ServerConsole container;

	/**
	 * Declared as the com.sun.management interface, which adds getProcessCpuTime; the platform
	 * bean must implement it for the cast in the constructor to succeed.
	 */
	OperatingSystemMXBean mxOS;
	MemoryMXBean mxMemory;
	ThreadMXBean mxThreads;
	RuntimeMXBean mxRuntime;

	JLabel serverLabel;
	JTable tableRuntime;
	JTabbedPane tabs;

	public JSystemProperties(ServerConsole container) {

		this.container = container;

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(100, 200));
		((JServerConsole) container).applyPanelStyle(this);

		// Initialize the management beans

		mxOS = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		mxRuntime = ManagementFactory.getRuntimeMXBean();
		mxMemory = ManagementFactory.getMemoryMXBean();
		mxThreads = ManagementFactory.getThreadMXBean();

		// Order matters: refresh writes into tableRuntime, which createComponents creates.
		createComponents();

		refresh();
	}

	/** Refresh the dynamic values. */
	public void refresh() {

		DecimalFormat formatter = new DecimalFormat("#,##0.00");
		Runtime runtime;
		long freeMemory;
		long totalMemory;
		long usedMemory;
		long cpuTime;

		runtime = Runtime.getRuntime();

		freeMemory = runtime.freeMemory();
		totalMemory = runtime.totalMemory();
		// Used memory is the heap the JVM currently holds minus its free part. For example, total
		// 268435456 and free 201326592 give 67108864 bytes, shown as 64.00 MB (25%).
		usedMemory = totalMemory - freeMemory;

		tableRuntime.setValueAt(String.valueOf(SystemTools
				.availableProcessors()), 0, 1);
		// The percentage uses long integer division and is truncated, so 100 MB used of 300 MB
		// shows 33%.
		tableRuntime.setValueAt(formatter
				.format((double) usedMemory / 1024.0 / 1024.0)
				+ " MB ("
				+ String.valueOf(usedMemory * 100 / totalMemory)
				+ "%)", 1, 1);
		tableRuntime.setValueAt(formatter.format((double) totalMemory / 1024.0
				/ 1024.0)
				+ " MB", 2, 1);
		// maxMemory is the heap limit the JVM may grow to, while totalMemory is what it currently
		// holds.
		tableRuntime.setValueAt(formatter
				.format((double) (runtime.maxMemory()) / 1024.0 / 1024.0)
				+ " MB", 3, 1);
		// Process CPU time arrives in nanoseconds and is truncated to whole seconds, so 2500000000
		// ns becomes 2 sec. The bean returns -1 when the value is unsupported, and that truncates
		// to 0.
		cpuTime = mxOS.getProcessCpuTime() / 1000000L / 1000L;
		tableRuntime.setValueAt(cpuTime + " sec", 4, 1);
	}

	/** Method to define the components of this panel. */
	protected void createComponents() {

		ServerConsole container = this.container;

		add(createHeader(), BorderLayout.NORTH);

		// The tab pane comes from the console, so it gets the same theme styling as the console's
		// own tabs.
		tabs = container.createTabs();
		tabs.add("Runtime", createRuntimeTable());
		tabs.add("System", createPropertiesTable());
		add(tabs, BorderLayout.CENTER);
	}

	/** Creat the header component for the properties panel. */
	protected JComponent createHeader() {

		JPanel panel;

		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		((JServerConsole) container).applyPanelStyle(panel);

		serverLabel = new JLabel(getServerName(), SwingConstants.CENTER);
		panel.add(serverLabel, BorderLayout.CENTER);

		return panel;
	}

	/** Creat the JVM runtime properties. */
	protected JComponent createRuntimeTable() {

		JScrollPane scroller;
		Object[][] rows;
		Object[] columns;

		// The row order fixes the indexes refresh writes: 0 processors, 1 used, 2 total, 3
		// maximum, 4 CPU time, with the values in column 1.
		rows = new Object[][] { { "available processors", "" },
				{ "used memory", "" }, { "total memory", "" },
				{ "maximum memory", "" }, { "CPU time", "" } };
		columns = new Object[] { "Property", "Value" };

		tableRuntime = new JTable(createArrayModel(columns, rows));
		((JServerConsole) container).applyTableStyle(tableRuntime);

		scroller = new JScrollPane();
		scroller.setViewportView(tableRuntime);

		((JServerConsole) container).applyScrollerStyle(scroller);

		return scroller;
	}

	/** Create a table model from a set of array data. */
	protected TableModel createArrayModel(final Object[] columnNames,
			final Object[][] rowData) {

		// The anonymous model keeps references to the passed arrays and uses rowData itself as its
		// storage.
		return new AbstractTableModel() {

			private static final long serialVersionUID = 1295621408696803255L;

			public String getColumnName(int column) {
				return columnNames[column].toString();
			}

			public int getRowCount() {
				return rowData.length;
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			public Object getValueAt(int row, int col) {
				return rowData[row][col];
			}

			public boolean isCellEditable(int row, int col) {
				// Cells are closed to user editing, but JTable.setValueAt still reaches the
				// model's setValueAt, so refresh can update them.
				return false;
			}

			public void setValueAt(Object value, int row, int col) {

				rowData[row][col] = value;
				// Firing the cell update makes the table repaint the changed value.
				fireTableCellUpdated(row, col);
			}

		};
	}

	/** Method to create the properites. */
	protected JComponent createPropertiesTable() {

		JTable table;
		JScrollPane scroller;
		Properties p = System.getProperties();
		// A one-time snapshot sized from the property count, so later property changes are not
		// shown.
		Object[][] rowData = new Object[p.size()][2];
		int i = 0;

		// Rows follow the iteration order of the properties key set, not a sorted order.
		for (Iterator iter = p.keySet().iterator(); iter.hasNext();) {

			String name = (String) (iter.next());

			rowData[i][0] = name;
			rowData[i][1] = p.getProperty(name);
			i++;
		}

		Object[] colNames = new Object[] { "Property", "Value" };

		table = new JTable(createArrayModel(colNames, rowData));
		((JServerConsole) container).applyTableStyle(table);

		scroller = new JScrollPane();
		((JServerConsole) container).applyScrollerStyle(scroller);
		scroller.setViewportView(table);
		scroller.setBorder(null);

		return scroller;
	}

	/** Update the title info. */
	public void updateTitle() {
		// Runs the info task again, so the label shows the status at call time.
		serverLabel.setText(getServerName());
	}

	/** Get the server name as text decorated for display. */
	protected String getServerName() {

		Object[] info = null;

		try {

			// Any exception leaves info null, which yields empty header text.
			info = (Object[]) (container.getClientContext()
					.executeServerTask(new GetServerInfoTask()));
		} catch (Exception e) {
		}

		if (info == null) return "";

		// Index 0 is the status code, 1 the node description and 2 the version, matching
		// GetServerInfoTask below.
		int status = (Integer) (info[0]);
		String statusString = "Unknown";
		StringBuffer s;

		// Map the server status code to a display text
		switch (status) {

		// A status code not among these cases keeps the text Unknown.
		case ApplicationServer.NOT_STARTED:

			statusString = "Not Started";
			break;

		case ApplicationServer.STARTING_UP:

			statusString = "Starting Up";
			break;

		case ApplicationServer.STARTED:

			statusString = "Started";
			break;

		case ApplicationServer.SHUTING_DOWN:

			statusString = "Shutting down";
			break;

		case ApplicationServer.SHUT_DOWN:

			statusString = "Shut down";
			break;
		}

		s = new StringBuffer(100);

		// A started node with description D and version V gives <HTML><B>D V</B> - Started</HTML>,
		// which the label renders as HTML.
		s.append("<HTML>").append("<B>").append(info[1]).append(" ").append(
				info[2]).append("</B>").append(" - ").append(statusString)
				.append("</HTML>");

		return s.toString();
	}

	/** Task to obtain server info. */
	protected static class GetServerInfoTask implements ApplicationServerTask {

		private static final long serialVersionUID = 817725293799300644L;

		public Object execute(NoahContext context) throws NoahException {

			// Unlike the task of the same name in JServerConsole, this one returns status,
			// description and version, and needs only an ApplicationServer node.
			ApplicationServer server = (ApplicationServer) (context.getNode());

			return new Object[] { server.getStatus(),
					server.getNodeDescription(), server.getNodeVersion() };
		}

		/** Return the maximum number of seconds to wait for this task to finish. */
		public int getExecutionTimeoutSecs() {
			return 0;
		}
	}
}
