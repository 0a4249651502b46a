/*
 * Builds the status bar strip of a client frame, laid out right-aligned from left to right: an
 * image loader button, a "connected to" label with a combo of registered connection contexts, a
 * connection admin button and a connection indicator icon. Picking a combo item asks the frame to
 * switch to that context and restores the previous pick if the frame refuses. update() refreshes
 * the indicator icon and reloads the stored contexts through updateConnections(), which rebuilds
 * the combo when new contexts get registered. The inSelectContext flag marks programmatic combo
 * changes so that actionPerformed ignores the events they fire.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.medical.imaging.view.load.ImageLoaderManager;
import com.elvovia.medical.imaging.view.load.JImageLoaderManager;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.ApplicationClientStatus;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class JStatusBar extends Box implements ActionListener {
	private static final long	serialVersionUID	= -7215373642307846256L;

	JClientFrame				clientFrame			= null;
	/**
	 * Index of the last combo item the frame accepted as its context, or -1 until a switch has
	 * succeeded; used to roll back a refused selection.
	 */
	int							lastContextIndex;
	/**
	 * True while this class changes the combo itself, so the resulting action events do not
	 * trigger a context switch.
	 */
	boolean						inSelectContext;
	JLabel						connectionIndicator;
	ImageIcon					connectedIcon;
	ImageIcon					disconnectedIcon;
	JComboBox					connectionSelector;
	JButton						connAdminButton;
	JButton						openImageLoaderButton;
	/**
	 * First frame context seen by updateConnections; the admin button is enabled only while the
	 * frame is still on this context.
	 */
	ClientFrameContext			baseFrameContext;

	public JStatusBar(JClientFrame clientFrame) {
		super(BoxLayout.X_AXIS);
		this.clientFrame = clientFrame;
		UITheme theme = clientFrame.getTheme();
		theme.getStyle(0, "infoview.panel").apply(this);
		createComponents(theme, 0);
		this.setBorder(new EmptyBorder(0, 2, 0, 0));
		// Only the preferred height of 25 pixels matters here; the width of 1 leaves the
		// horizontal size to the parent layout.
		this.setPreferredSize(new Dimension(1, 25));
	}

	/**
	 * Sizes the combo from a prototype of 20 'O' characters rather than from its items, so its
	 * width stays fixed as contexts are added or removed.
	 */
	protected JComboBox createConnectionSelector(UITheme theme, int uiLevel) {
		JComboBox combo = new JComboBox();
		theme.getStyle(uiLevel, "entityview.dropdown").apply(combo);
		char[] buf = new char[20];
		Arrays.fill(buf, 'O');
		combo.setPrototypeDisplayValue(new String(buf));
		Dimension dim = combo.getPreferredSize();
		dim.setSize(dim.getWidth(), dim.getHeight());
		combo.setPreferredSize(dim);
		Dimension dimension = (Dimension) dim.clone();
		// The maximum size is set to a copy of the preferred size, so the BoxLayout does not
		// stretch the combo into the space reserved by the leading glue.
		combo.setMaximumSize(dimension);
		combo.addActionListener(this);
		return combo;
	}

	public JImageLoaderManager getImageLoaderManagerUI() {
		// The manager is looked up for the frame's current context, so the UI returned follows
		// context switches.
		ImageLoaderManager manager = ImageLoaderManager.getInstance(clientFrame.getFrameContext());
		return manager.getManagerUI(clientFrame);
	}

	protected void createComponents(UITheme theme, int uiLevel) {
		StringDictionary dictionary = StringDictionary.getInstance();
		// Leading glue takes up the free width and pushes every component after it to the right
		// end of the bar.
		add(Box.createHorizontalGlue());
		{
			ImageIcon icon = UITools.createIcon(theme.getIconFile("Imaging.Images.Progress.ImageLoaderManager"));
			icon = UITools.adjustIconSize(icon, 23, 23);
			openImageLoaderButton = theme.createButton(1, false, icon, "OpenLoaderList", null, null, 23, 23, this);
			add(openImageLoaderButton);
			add(Box.createHorizontalStrut(5));
		}
		{
			JLabel label = new JLabel(dictionary.getString("Label.ConnectedTo"));
			theme.getStyle(uiLevel, "entityview.label.normal").apply(label);
			add(label);
			add(Box.createHorizontalStrut(2));
		}
		connectionSelector = createConnectionSelector(theme, uiLevel);
		add(connectionSelector);
		lastContextIndex = -1;
		{
			ImageIcon icon = UITools.createIcon(theme.getIconFile("EditEntity"));
			// actionPerformed recognises this button by the name "ConnectionAdmin", so the name
			// passed here must stay the same.
			connAdminButton = theme.createButton(uiLevel, false, icon, "ConnectionAdmin", null, null, 23, 23, this);
			add(connAdminButton);
			add(Box.createHorizontalStrut(5));
		}
		{
			connectedIcon = UITools.createIcon(theme.getIconFile("client.connected"));
			disconnectedIcon = UITools.createIcon(theme.getIconFile("client.disconnected"));
			// Starts with the disconnected icon; update() swaps it once a status reports a
			// connection.
			connectionIndicator = new JIndicatorLabel(disconnectedIcon);
			theme.getStyle(0, "entityview.label.normal").apply(connectionIndicator);
			connectionIndicator.setVerticalAlignment(JLabel.TOP);
			// A non-null tooltip registers the label with Swing's tooltip manager; the text
			// actually shown comes from JIndicatorLabel.getToolTipText(MouseEvent).
			connectionIndicator.setToolTipText("?");
			add(connectionIndicator);
		}
	}

	/**
	 * Selects the combo item matching the stored initial context, by identity or by name. A load
	 * failure is swallowed and no match leaves the selection unchanged. Because inSelectContext is
	 * false here, the selection fires actionPerformed and so switches the frame context.
	 */
	public void chooseInitialConnection() {
		ClientFrameContext initialContext = null;
		try {
			initialContext = Noah.getClientFrameContextManager().loadInitialContext();
		} catch (Exception error) {
		}
		if (initialContext != null) {
			int count = connectionSelector.getItemCount();
			for (int i = 0; i < count; i++) {
				ClientFrameContext frameContext = (ClientFrameContext) connectionSelector.getItemAt(i);
				if (frameContext == initialContext || frameContext.getName().equals(initialContext.getName())) {
					connectionSelector.setSelectedIndex(i);
					return;
				}
			}
		}
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source instanceof JButton) {
			JButton button = (JButton) source;
			if (button.getName().equals("ConnectionAdmin")) {
				openConnectionAdmin();
				return;
			} else if (source == openImageLoaderButton) {
				JImageLoaderManager imageLoaderManager = getImageLoaderManagerUI();
				imageLoaderManager.open(button);
			}
		} else if (source instanceof JComboBox) {
			// Ignore events fired by removeAllItems, addItem or a rollback done by this class.
			if (inSelectContext)
				return;
			NoahClientFrameContext frameContext = (NoahClientFrameContext) ((JComboBox) source)
					.getSelectedItem();
			if (frameContext != null) {
				// Example: index 2 was accepted, so lastContextIndex is 2; the user picks index 3
				// and the frame refuses, so index 2 is reselected. With no accepted pick yet, the
				// rollback falls back to index 0.
				if (clientFrame.setFrameContext(frameContext)) {
					lastContextIndex = connectionSelector.getSelectedIndex();
				} else {
					// switch refused: restore the previous selection without re-entering this handler
					if (lastContextIndex < 0)
						lastContextIndex = 0;
					inSelectContext = true;
					connectionSelector.setSelectedIndex(lastContextIndex);
					inSelectContext = false;
				}
			}
		}
	}

	/**
	 * Offers the combo's current items in a selection dialog and returns the chosen context. Any
	 * exception is logged and null is returned.
	 */
	public ClientFrameContext chooseConnection(String title) {
		NoahContext context = clientFrame.getClientContext();
		ClientFrameContext frameContext = null;
		try {
			int count = connectionSelector.getItemCount();
			Entity[] records = new Entity[count];
			for (int i = 0; i < count; i++)
				records[i] = (NoahClientFrameContext) connectionSelector.getItemAt(i);
			EntitySelectionDialog dialog = clientFrame.getSelectionDialog(title);
			// The collection is null here because the records are supplied directly through
			// setInfoSource below.
			CollectionViewSpec view = createConnectionsViewSpec(context, null);
			InfoViewsContents contents = new InfoViewsContents(view, "collectionview.Select");
			contents.setInfoSource(NoahClientFrameContext.class, records);
			dialog.open(null, contents);
			frameContext = (ClientFrameContext) dialog.getSelectedEntity();
		} catch (Exception error) {
			context.logException(error);
		}
		return frameContext;
	}

	/**
	 * Describes how connection contexts are shown. The list has four columns (initial flag, name,
	 * server address, server port) ordered by name. The detail form has seven fields, each placed
	 * by the matching pair in the int array, with values up to the 4 and 2 passed before it.
	 */
	protected CollectionViewSpec createConnectionsViewSpec(NoahContext context, EntityCollection collection)
			throws NoahException {
		CollectionViewSpec view;
		StringFieldSpec nameSpec;

		BooleanFieldSpec initialSpec;

		StringFieldSpec serverAddressSpec;

		NumberFieldSpec serverPortSpec;

		StringFieldSpec proxyAddressSpec;

		NumberFieldSpec proxyPortSpec;

		NumberFieldSpec connectionIdleTimeoutSpec;

		nameSpec = new StringFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class, "name");
		nameSpec.setTextConverter(null);
		// Name, server address and server port are marked required; the proxy fields and the idle
		// timeout stay optional.
		nameSpec.setRequired(true);
		initialSpec = new BooleanFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class, "initial");
		serverAddressSpec = new StringFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class,
				"serverAddress");
		serverAddressSpec.setTextConverter(null);
		serverAddressSpec.setRequired(true);
		serverPortSpec = new NumberFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class,
				"serverPort");
		serverPortSpec.setWidth(5);
		// The pattern "#####" has no grouping separator, so a port such as 8080 is shown as "8080"
		// rather than "8,080".
		serverPortSpec.setFormat(new DecimalFormat("#####"));
		serverPortSpec.setRequired(true);
		proxyAddressSpec = new StringFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class,
				"proxyAddress");
		proxyAddressSpec.setTextConverter(null);
		proxyPortSpec = new NumberFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class, "proxyPort");
		proxyPortSpec.setWidth(5);
		proxyPortSpec.setFormat(new DecimalFormat("#####"));
		connectionIdleTimeoutSpec = new NumberFieldSpec("noah.client.ClientFrameContexts", NoahClientFrameContext.class,
				"connectionIdleTimeoutSec");
		connectionIdleTimeoutSpec.setWidth(4);
		connectionIdleTimeoutSpec.setIntegerFormat();
		view = CollectionViewSpec.createCollectionViewSpec(context, "noah.client.ClientFrameContexts", null,
				collection, NoahClientFrameContext.class, new OrderByField("name"),
				new EntityFieldSpec[] { initialSpec, nameSpec, serverAddressSpec, serverPortSpec },
				"noah.client.ClientFrameContext", 4, 2, new EntityFieldSpec[] { nameSpec, initialSpec,
						serverAddressSpec, serverPortSpec, proxyAddressSpec, proxyPortSpec, connectionIdleTimeoutSpec },
				new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 }, { 3, 1 }, { 3, 2 }, { 4, 1 } }
				, null, false);
		return view;
	}

	/**
	 * Opens the stored contexts in browse mode for editing. Once the dialog's open call returns,
	 * updateConnections rereads them so that added contexts reach the combo. Errors are logged.
	 */
	public void openConnectionAdmin() {
		NoahContext context = clientFrame.getClientContext();
		try {
			EntityCollection collection = context.getNode().getClientService().getClientFrameContexts(context);
			InfoViewDialog dialog = clientFrame.getInfoViewDialog(collection.getTitle());
			InfoViewsContents contents = new InfoViewsContents();
			contents.setSpec(createConnectionsViewSpec(context, collection));
			contents.setModeName("collectionview.Browse");
			contents.setInfoSource(collection);
			dialog.open(null, contents);
			updateConnections();
		} catch (Exception error) {
			context.logException(error);
		}
	}

	public void update(ApplicationClientStatus status) {
		// A null status counts as disconnected.
		boolean isConnected = status != null && status.isConnected();
		connectionIndicator.setIcon(isConnected ? connectedIcon : disconnectedIcon);
		updateConnections();
	}

	/**
	 * Reloads the stored contexts of the base frame context, registers them with the manager,
	 * rebuilds the combo when needed and saves the contexts. It does nothing while the frame is on
	 * another context, has no client, or is on a remote context.
	 */
	protected void updateConnections() {
		ClientFrameContext frameContext = clientFrame.getFrameContext();
		if (baseFrameContext == null)
			baseFrameContext = frameContext;
		if (baseFrameContext != frameContext) {
			connAdminButton.setEnabled(false);
			return;
		}
		connAdminButton.setEnabled(true);
		ClientFrameContextManager manager = Noah.getClientFrameContextManager();
		ApplicationClient client = frameContext.getClient();
		if (client == null || frameContext.isRemote())
			return;
		NoahContext context = client.getContext();
		try {
			int regCount = 0;
			EntityCollection collection = client.getClientService().getClientFrameContexts(context);
			EntityFindSet set = collection.getEntities(context, 10);
			int size = set.getSize();
			// The find set is indexed from 1 to size inclusive, not from 0.
			for (int i = 1; i <= size; i++) {
				boolean isReg = manager.registerContext((NoahClientFrameContext) set.getEntityAt(context, i));
				if (isReg)
					regCount++;
			}
			// The combo is rebuilt only when at least one context was newly registered or the
			// combo is still empty, so a reload with nothing new leaves the selection alone.
			if (regCount > 0 || connectionSelector.getItemCount() == 0) {
				NoahClientFrameContext selFrameContext = (NoahClientFrameContext) connectionSelector
						.getSelectedItem();
				String selItemName = selFrameContext != null ? selFrameContext.getName() : null;
				int selItemCount = 0;
				// Without this flag, the first addItem would auto-select an item and switch the
				// frame context mid-rebuild; finally clears it even if the rebuild throws.
				inSelectContext = true;
				try {
					connectionSelector.removeAllItems();
					Collection registeredContexts = manager.getRegisteredContexts();
					int itemCount = 0;
					for (Object o : registeredContexts) {
						ClientFrameContext frmCtx = (ClientFrameContext) o;
						connectionSelector.addItem(frmCtx);
						// Remembers where the previously selected name lands in the rebuilt list;
						// if it is gone, index 0 is used.
						if (frmCtx.getName().equals(selItemName))
							selItemCount = itemCount;
						itemCount++;
					}
				} finally {
					inSelectContext = false;
				}
				// Runs after the flag is cleared, so this selection goes through actionPerformed
				// like a user pick.
				connectionSelector.setSelectedIndex(selItemCount);
			}
			manager.saveContexts(context);
		} catch (Exception error) {
			context.logException(error);
		}
	}

	/**
	 * Label whose tooltip is rebuilt as HTML on every hover. It shows the node description and
	 * version, and the server address and connection speed when the address is non-empty. It also
	 * shows memory as used over committed, each the sum of heap and non-heap. Example: 100 MB heap
	 * plus 30 MB non-heap used is reported as 130 MB used.
	 */
	private final class JIndicatorLabel extends JLabel {
		private static final long	serialVersionUID	= 585554089298020595L;

		private JIndicatorLabel(ImageIcon disconnectedIcon) {
			super(disconnectedIcon);
		}

		public String getToolTipText(MouseEvent event) {
			ApplicationClient node = (ApplicationClient) clientFrame.getClientContext().getNode();
			StringBuffer text = new StringBuffer(512);
			text.append("<html>");
			// Without a node, the tooltip is just the empty html wrapper.
			if (node != null) {
				ApplicationClientStatus status = node.getStatus();
				text.append("<b>").append(node.getNodeDescription()).append("</b>&nbsp;");
				text.append(node.getNodeVersion());
				String serverAddress = status.getServerAddress();
				if (!serverAddress.equals("")) {
					text.append("<br>");
					text.append("<b>Server: [").append(serverAddress).append("]</b>");
					text.append("<br>");
					text.append(status.getConnectionSpeed());
				}
				MemoryUsage heapMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
				MemoryUsage nonHeapMemory = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
				text.append("<br>");
				text.append("Memory: " + FileTools.sizeToBytes(heapMemory.getUsed() + nonHeapMemory.getUsed()) + " / "
						+ FileTools.sizeToBytes(heapMemory.getCommitted() + nonHeapMemory.getCommitted()));
			}
			text.append("</html>");
			return text.toString();
		}
	}
}
