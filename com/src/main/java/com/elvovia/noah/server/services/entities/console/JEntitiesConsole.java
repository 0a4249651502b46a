/*
 * Shows a server's entities as a tree on one side of a horizontal splitter, with the selected
 * node's detail view on the other side. Components are built in initialize, not in the
 * constructor. createTree installs a fresh tree model rooted at a ProviderNode and empties the
 * detail pane. On each selection the last node in the path is handed this console and returns its
 * own detail view. The console's getters expose the shared base, folder and collection views.
 * refresh rebuilds the tree only once the console is initialized.
 */
package com.elvovia.noah.server.services.entities.console;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.JServiceConsole;
import com.elvovia.noah.server.services.entities.console.base.JBaseProperties;
import com.elvovia.noah.server.services.entities.console.collection.JCollectionProperties;
import com.elvovia.noah.server.services.entities.console.node.EntitiesNode;
import com.elvovia.noah.server.services.entities.console.node.ProviderNode;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * JEntitiesConsole displays the entities tree of the server and the details of the selected node.
 *
 */
public class JEntitiesConsole extends JServiceConsole implements TreeSelectionListener {
	private static final long serialVersionUID = -4030706139088960807L;
	InfoViewContainer viewContainer;
	JComponent splitter;
	JTree basesTree;
	JPanel propertiesPane;
	JBaseProperties baseView;
	JFolderProperties folderView;
	JCollectionProperties collectionView;
	
	public JEntitiesConsole(ServerConsole serverConsole) {
		super(serverConsole, "Entities");
		setLayout(new BorderLayout());
	}
	
	protected void initialize(NoahContext context) throws NoahException {
		viewContainer = new JInfoViewContainer(getContainer(), 1);
		UITheme theme = getContainer().getTheme();

		basesTree = new JTree();
		basesTree.addTreeSelectionListener(this);
		JScrollPane treeScroller = new JScrollPane();
		((JServerConsole)getContainer()).applyScrollerStyle(treeScroller);
		treeScroller.setViewportView(basesTree);
		propertiesPane = new JPanel(new BorderLayout());
		theme.getStyle(1).apply(propertiesPane);
		// The tree sits inside a scroller, and the splitter holds both the scroller and the
		// properties pane.
		splitter = theme.createHorizontalSplitter(1, new JComponent[]{treeScroller, propertiesPane});
		add(splitter, BorderLayout.CENTER);
		
		baseView = new JBaseProperties(getContainer());
		folderView = new JFolderProperties(getContainer());
		collectionView = new JCollectionProperties(getContainer(), viewContainer);
		
		createTree(context);
	}

	protected void createTree(NoahContext context) {
		ProviderNode node = new ProviderNode(context, 1);
		// The true argument makes the model ask each node whether it allows children, instead of
		// treating every childless node as a leaf.
		DefaultTreeModel treeModel = new DefaultTreeModel(node, true);
		basesTree.setModel(treeModel);
		
		// Any detail view shown for the previous tree is removed along with that tree's model.
		propertiesPane.removeAll();
		propertiesPane.revalidate();
		propertiesPane.repaint();
		validate();
		repaint();
	}

	public void valueChanged(TreeSelectionEvent event) {
		JComponent propertiesView = null;
		int pathCount = event.getPath().getPathCount();
		if(pathCount > 0) {
			// The last path component is the selected node; the cast requires every node in the
			// model to be an EntitiesNode.
			EntitiesNode node = (EntitiesNode) event.getPath().getPathComponent(pathCount-1);
			propertiesView = node.getDetailView(this);
		}
		// The pane is cleared even when the node offers no view, so in that case it stays empty.
		propertiesPane.removeAll();
		if(propertiesView != null) {
			propertiesPane.add(propertiesView, BorderLayout.CENTER);
		}
		propertiesPane.revalidate();
		propertiesPane.repaint();
	}
	
	public void refresh() {
		super.refresh();
		// Skipped until initialize has run, because basesTree and propertiesPane exist only after
		// that.
		if(initialized) createTree(getContainer().getClientContext());
	}

	public JBaseProperties getBaseView() {
		return baseView;
	}

	public JFolderProperties getFolderView() {
		return folderView;
	}

	public JCollectionProperties getCollectionView() {
		return collectionView;
	}

	public InfoViewContainer getInfoViewContainer() {
		return viewContainer;
	}
}
