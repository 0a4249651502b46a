// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.ashape.interaction.InteractionListener;
import com.solterio.ashape.interaction.MouseKeyInteractor;
import com.solterio.ashape.shapes.AShape;
import com.solterio.ashape.shapes.AShapeContext;
import com.solterio.calendar.category.Category;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyKey;
import com.solterio.util.gfx.geometry.AbsRect;
import com.solterio.util.gfx.geometry.numbers.AtEnd;
import com.solterio.util.gfx.geometry.numbers.AtStart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * The category tree with a check box per category (CHECK_SELECTED_KEY; "checkClicked") and a
 * selectable label (the label-selected key; "labelClicked"). The check boxes take the category's
 * "treeCheckBox" and "treeCheckBoxOutline" shape overrides. New categories start checked.
 */
public class CategoryTreeBean extends JComponent {
	private static final long serialVersionUID = 1L;
	public static final PropertyKey CHECK_SELECTED_KEY = PropertyKey.getKey("checkSelected");
	private static final PropertyKey LABEL_SELECTED_KEY = PropertyKey.getKey("labelSelected");
	private final JTree tree = new JTree(new DefaultTreeModel(CategoryDepository.getRoot()));
	private final List<InteractionListener> listeners = new ArrayList<>();
	private Object rootId = CategoryDepository.getRoot().getId();
	private Paint backgroundPaint;
	private Font folderFont, leafSelectedFont;
	private int folderRowHeight = 20, leafRowHeight = 20, folderCheckWidth = 18, iconTextGap = 4;
	private boolean folderCheckVisible = true, folderLabelSelectable = true, leafLabelSelectable = true, underline;
	private AbsRect leafCheckPlace = new AbsRect(new AtStart(2), new AtStart(3), new AtEnd(-2), new AtEnd(-3));

	public CategoryTreeBean() {
		setLayout(new BorderLayout());
		tree.setOpaque(false);
		tree.setRowHeight(0);
		tree.setCellRenderer(new Renderer());
		add(tree);
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { pressed(e); }
		});
		reload();
	}

	public JTree getTree() { return tree; }
	public PropertyKey getLabelSelectedKey() { return LABEL_SELECTED_KEY; }
	public void addInteractionListener(InteractionListener l) { listeners.add(l); }

	public void setRootCategoryId(Object id) {
		rootId = id;
		reload();
	}

	/** With auto revalidation the tree follows the categories added to or removed from the depository. */
	public void setCategoryAutoRevalidate(boolean auto) {
		if (auto)
			CategoryDepository.addPropertyChangeListener(e -> {
				if ("categories".equals(e.getPropertyName()))
					SwingUtilities.invokeLater(this::reload);
			});
	}

	private void reload() {
		Category root = CategoryDepository.getCategory(rootId);
		if (root == null)
			return;
		for (Category c : root.getChildrenDeep())
			if (c.getProperty(CHECK_SELECTED_KEY) == null)
				c.setProperty(CHECK_SELECTED_KEY, Boolean.TRUE, Boolean.FALSE);
		tree.setModel(new DefaultTreeModel(root));
	}

	public void setRootVisible(boolean b) { tree.setRootVisible(b); }
	public void setShowsRootHandles(boolean b) { tree.setShowsRootHandles(b); }

	public void setBackgroundPaint(Paint p) {
		backgroundPaint = p;
		repaint();
	}

	public void setFolderFont(Font f) { folderFont = f; }
	public void setLeafSelectedFont(Font f) { leafSelectedFont = f; }
	public void setFolderRowHeight(int h) { folderRowHeight = h; }
	public void setLeafRowHeight(int h) { leafRowHeight = h; }
	public void setFolderCheckVisible(boolean b) { folderCheckVisible = b; }
	public void setFolderCheckWidth(int w) { folderCheckWidth = w; }
	public void setFolderIconTextGap(int gap) { iconTextGap = gap; }
	public void setFolderLabelSelectable(boolean b) { folderLabelSelectable = b; }
	public void setLeafLabelSelectable(boolean b) { leafLabelSelectable = b; }
	public void setLeafCheckPlaceRect(AbsRect r) { leafCheckPlace = r; }

	/** Non-zero underlines the selected leaf labels. */
	public void setLeafMouseOverUnderline(Integer mode) { underline = mode != null && mode != 0; }
	private int checkWidth(Category c) { return c.isLeaf() ? leafRowHeight : folderCheckVisible ? folderCheckWidth : 0; }

	private void pressed(MouseEvent e) {
		int row = tree.getRowForLocation(e.getX(), e.getY());
		if (row < 0)
			return;
		Rectangle b = tree.getRowBounds(row);
		Category c = (Category) tree.getPathForRow(row).getLastPathComponent();
		MouseKeyInteractor i = new MouseKeyInteractor(c, null, b, AShapeContext.EMPTY, listeners);
		if (e.getX() < b.x + checkWidth(c)) {
			c.setProperty(CHECK_SELECTED_KEY, !MigUtil.isTrue(c.getProperty(CHECK_SELECTED_KEY)), Boolean.TRUE);
			i.fire("checkClicked", e);
		} else if (c.isLeaf() ? leafLabelSelectable : folderLabelSelectable) {
			c.setProperty(LABEL_SELECTED_KEY, !MigUtil.isTrue(c.getProperty(LABEL_SELECTED_KEY)), Boolean.TRUE);
			i.fire("labelClicked", e);
		}
		tree.repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (backgroundPaint != null) {
			((Graphics2D) g).setPaint(backgroundPaint);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/** Paints a row: check box, then label. */
	private final class Renderer extends JComponent implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;
		private Category cat;

		public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
			cat = (Category) value;
			Font f = !leaf && folderFont != null ? folderFont : MigUtil.isTrue(cat.getProperty(LABEL_SELECTED_KEY)) && leafSelectedFont != null ? leafSelectedFont : t.getFont();
			setFont(f);
			int w = checkWidth(cat) + iconTextGap + getFontMetrics(f).stringWidth(cat.getName()) + 4;
			setPreferredSize(new Dimension(w, leaf ? leafRowHeight : folderRowHeight));
			return this;
		}

		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int cw = checkWidth(cat);
			if (cw > 0) {
				Rectangle2D box = leafCheckPlace.place(new Rectangle(0, 0, cw, getHeight()), 0, 0);
				Map<String, Map<Object, Object>> o = CategoryDepository.getOverrides(cat.getId());
				Object fill = o != null && o.get("treeCheckBox") != null ? o.get("treeCheckBox").get(AShape.A_PAINT) : null;
				Object line = o != null && o.get("treeCheckBoxOutline") != null ? o.get("treeCheckBoxOutline").get(AShape.A_PAINT) : null;
				g.setPaint(fill instanceof Paint ? (Paint) fill : Color.WHITE);
				g.fill(box);
				g.setPaint(line instanceof Paint ? (Paint) line : Color.GRAY);
				g.draw(box);
				if (MigUtil.isTrue(cat.getProperty(CHECK_SELECTED_KEY))) {
					g.setColor(Color.DARK_GRAY);
					double x = box.getX(), y = box.getY(), w = box.getWidth(), h = box.getHeight();
					g.drawLine((int) (x + w * .25), (int) (y + h * .5), (int) (x + w * .45), (int) (y + h * .75));
					g.drawLine((int) (x + w * .45), (int) (y + h * .75), (int) (x + w * .8), (int) (y + h * .25));
				}
			}
			g.setFont(getFont());
			g.setColor(CategoryTreeBean.this.getForeground() != null ? CategoryTreeBean.this.getForeground() : Color.BLACK);
			int tx = cw + iconTextGap, ty = (getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
			g.drawString(cat.getName(), tx, ty);
			if (underline && cat.isLeaf() && MigUtil.isTrue(cat.getProperty(LABEL_SELECTED_KEY)))
				g.drawLine(tx, ty + 1, tx + g.getFontMetrics().stringWidth(cat.getName()), ty + 1);
			g.dispose();
		}
	}
}
