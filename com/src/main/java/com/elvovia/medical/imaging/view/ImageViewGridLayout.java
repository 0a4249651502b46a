/*
 * Arranges JImageView instances in a Swing GridLayout of rows by columns inside its own JPanel. It
 * grows or shrinks the inherited imageViews array as the grid changes, so views that survive keep
 * their series and order. bind must run first: it stores the panel, which setImagesLayout reads
 * for width and frame border, and builds a default 2x2 grid. setImagesLayout(int) turns a view
 * count into rows and columns and hands them to setImagesLayout(rows, columns), which rebuilds the
 * grid. Views are addressed row-major, and Ctrl+A selects them all when the base class leaves the
 * key unconsumed.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.noah.common.NoahException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Supports an image view group arranged in a grid of
 * rows and columns.
 *
 */

public class ImageViewGridLayout extends ImageViewLayout {
	
	/**
	 * Bounds only the perfect-square search in setImagesLayout(int), so counts 1, 4, 9, 16, 25 and
	 * 36 get square grids without consulting layoutMap.
	 */
	public static final int MAX_ROWS = 6;
	public static final int MAX_COLUMNS = 6;
	
	// contains the best rows x columns layout for a particular number of images
	static final HashMap<Integer, int[]> layoutMap = new HashMap<Integer, int[]>(10);
	
	/**
	 * Both start at zero, so the first setImagesLayout call with a positive size never takes the
	 * no-change early return.
	 */
	int viewRows = 0;
	int viewColumns = 0;
	
	// container component
	protected JPanel grid = new JPanel();

	// customization option for subclasses
	boolean addGridToPanel;
	/**
	 * Passed to dispose() of the views dropped when the grid shrinks; false unless a subclass
	 * changes it.
	 */
	protected boolean sharedSeries;
	
	static {
		// Each entry is {rows, columns} for a view count; e.g. 7 maps to 2x4, giving 8 cells with
		// one spare. Entries for perfect squares are never read, because the square search finds
		// those counts first.
		layoutMap.put(1,  new int[] { 1, 1 });
		layoutMap.put(2,  new int[] { 1, 2 });
		layoutMap.put(3,  new int[] { 2, 2 });
		layoutMap.put(4,  new int[] { 2, 2 });
		layoutMap.put(5,  new int[] { 2, 3 });
		layoutMap.put(6,  new int[] { 2, 3 });
		layoutMap.put(7,  new int[] { 2, 4 });
		layoutMap.put(8,  new int[] { 2, 4 });
		layoutMap.put(9,  new int[] { 3, 3 });
		layoutMap.put(10, new int[] { 2, 5 });
		layoutMap.put(11, new int[] { 3, 4 });
		layoutMap.put(12, new int[] { 3, 4 });
		layoutMap.put(13, new int[] { 3, 5 });
		layoutMap.put(14, new int[] { 3, 5 });
		layoutMap.put(15, new int[] { 3, 5 });
		layoutMap.put(16, new int[] { 4, 4 });
		layoutMap.put(17, new int[] { 3, 6 });
		layoutMap.put(18, new int[] { 3, 6 });
		layoutMap.put(19, new int[] { 4, 5 });
		layoutMap.put(20, new int[] { 4, 5 });
		layoutMap.put(21, new int[] { 4, 6 });
		layoutMap.put(22, new int[] { 4, 6 });
		layoutMap.put(23, new int[] { 4, 6 });
		layoutMap.put(24, new int[] { 4, 6 });
		layoutMap.put(25, new int[] { 5, 5 });
		layoutMap.put(26, new int[] { 5, 6 });
		layoutMap.put(27, new int[] { 5, 6 });
		layoutMap.put(28, new int[] { 5, 6 });
		layoutMap.put(29, new int[] { 5, 6 });
		layoutMap.put(30, new int[] { 5, 6 });
		layoutMap.put(31, new int[] { 5, 7 });
		layoutMap.put(32, new int[] { 5, 7 });
		layoutMap.put(33, new int[] { 5, 7 });
		layoutMap.put(34, new int[] { 5, 7 });
		layoutMap.put(35, new int[] { 5, 7 });
		layoutMap.put(36, new int[] { 6, 6 });
	}
	
	public ImageViewGridLayout() {
		grid.setBorder(null);
		addGridToPanel = true;
		sharedSeries = false;
	}
	
	/**
	 * super.bind stores the panel and rebinds any existing views before the grid is added and laid
	 * out. If the grid is already 2x2, the default call returns false and keeps the current views.
	 */
	public void bind(JImageViewPanel panel) throws NoahException {
		super.bind(panel);
		if (addGridToPanel) {
			panel.add(grid, BorderLayout.CENTER);
		}
		setImagesLayout(2, 2);	// default
	}
	
	public JComponent getComponent() {
		return grid;
	}
	
	/**
	 * Trace: 9 gives 3x3 from the square loop; 7 is not a square and layoutMap gives 2x4; 0,
	 * negative counts or 40 match neither and fall back to 4x4.
	 */
	public boolean setImagesLayout(int viewCount) {
		int rows = -1;
		int columns = -1;
		// square grids for perfect squares
		for (int index = 1; index <= MAX_ROWS; index++) {
			if (index * index == viewCount) {
				rows = index;
				columns = index;
				break;
			}
		}
		if (rows == -1) {
			int[] layout = layoutMap.get(viewCount);
			if (layout != null) {
				rows = layout[0];
				columns = layout[1];
			}
		}
		if (rows == -1) {
			rows = 4;
			columns = 4;
		}
		// build the grid
		return setImagesLayout(rows, columns);
	}
	
	/**
	 * Purpose: Assemble the grid of image views and their borders.
	 * 
	 * @param rows
	 * @param columns
	 * @return true if images were rebuilt/reset, false otherwise.
	 */
	public boolean setImagesLayout(int rows, int columns) {
		
		// no change -> no action
		if ((viewRows == rows) && (viewColumns == columns)) {
			// Returning early keeps views, series and grid children untouched when the shape is
			// unchanged.
			return false;
		}
		
		Color background = Color.black;
		
		// add or remove images from image array if necessary
		int oldArrayLength = (imageViews != null) ? imageViews.length : 0;
		int newArrayLength = rows * columns;
		
		// Shrinking disposes the tail views and keeps the first newArrayLength in order. From 3x3
		// to 2x2, views 4 to 8 are disposed. Kept view 3, once at row 1 column 0, lands at row 1
		// column 1 because cells are reassigned row-major.
		if (oldArrayLength > newArrayLength) {
			// dispose and remove unneeded image views
			JImageView newViews[] = new JImageView[newArrayLength];
			for (int index = newArrayLength; index < oldArrayLength; index++) {
				imageViews[index].dispose(sharedSeries);
			}
			System.arraycopy(imageViews, 0, newViews, 0, newArrayLength);
			imageViews = newViews;
		}
		else if (oldArrayLength < newArrayLength) {
			// create new image views
			JImageView newViews[] = new JImageView[newArrayLength];
			// Only the slots past the old length get fresh views, so the copy below fills the
			// front slots without overwriting a new view.
			for (int index = oldArrayLength; index < newArrayLength; index++) {
				newViews[index] = new JImageView(panel, false);
				newViews[index].setBackground(background);
				newViews[index].setBorder(panel.getFrameBorder());
				newViews[index].updateCursor(null, null);
			}
			// keep existing views
			if (imageViews != null) {
				System.arraycopy(imageViews, 0, newViews, 0, oldArrayLength);
			}
			imageViews = newViews;
		}

		viewRows = rows;
		viewColumns = columns;
		
		// All children are removed and re-added in array order, since GridLayout places components
		// by insertion order.
		grid.removeAll();
		grid.setLayout(new GridLayout(viewRows, viewColumns));

		// estimate the size of the individual swatches;
		// the actual size comes from the grid layout
        int dimension = panel.getWidth() / viewColumns;
        // Width 800 with 4 columns gives 200x200. Before the panel is sized, its width is 0 and
        // the floor gives 10x10.
        dimension = Math.max(dimension, 10);
        
		int imageCount = viewRows * viewColumns;
		for (int offset = 0; offset < imageCount; offset++) {
			imageViews[offset].setPreferredSize(new Dimension(dimension, dimension));
			// Offset 5 with 3 columns yields row 5 / 3 = 1 and column 5 % 3 = 2.
			imageViews[offset].setGridCell(offset / viewColumns, offset % viewColumns);
			grid.add(imageViews[offset].getViewContainer());
		}
		
		// force border update and re-layout of grid
		panel.validate();
		panel.repaint();
		
		return true;
	}

	public JImageView getViewAt(int row, int column) {
		// Row-major lookup; row 1, column 2 in a 3-column grid reads index 5.
		return imageViews[row * viewColumns + column];
	}
	
	public void openViewAt(JPatientView patientView, int row, int column, ImageSeries series) {
		JImageView imageView = imageViews[row * viewColumns + column];
		// Passes true so the view receives a clone of the series rather than the given instance.
		openViewAt(patientView, imageView, series, true);
    }

	public int getViewColumns() {
		return viewColumns;
	}

	public int getViewRows() {
		return viewRows;
	}

	public Image createThumbnail(int preferredWidth, int preferredHeight) {
		GraphicsConfiguration gc = grid.getGraphicsConfiguration();
		// getGraphicsConfiguration returns null until the grid is displayable, so this needs the
		// grid to be on screen.
		BufferedImage image = gc.createCompatibleImage(preferredWidth, preferredHeight);
		Graphics g = image.getGraphics();
		// paintAll draws at the grid's own size without scaling, so the image holds only its
		// top-left preferredWidth by preferredHeight region.
		grid.paintAll(g);
		g.dispose();
		return image;
	}

	public void dispose() {
		super.dispose();
		// The base dispose has already disposed the views and cleared the panel; clearing grid as
		// well means this layout cannot be bound again.
		grid = null;
	}
	
	protected boolean addGridToPanel() {
		return addGridToPanel;
	}
	
	/**
	 * Takes effect only if set before bind, which is where the flag is read.
	 */
	protected void setAddGridToPanel(boolean value) {
		addGridToPanel = value;
	}

	public void selectAllViews() {
		ContentSelectionModel selectionModel = panel.getViewer().getContentSelection();
		// Selection is cleared first, so afterwards it holds exactly the grid's views; each view
		// is repainted so its selected state shows.
		selectionModel.clearSelection();
		int imageViewCount = getImageViewCount();
		for (int offset = 1; offset <= imageViewCount; offset++) {
			JImageView imageView = getImageViewAt(offset);
			selectionModel.addSeriesSelection(imageView, false);
			imageView.repaint();
		}
	}
	
	public boolean onKeyEvent(KeyEvent e) {
		// let the base class handle the event first
		boolean consumed = super.onKeyEvent(e);
		if (!consumed) {
			int type = e.getID();
			int code = e.getKeyCode();
			int mods = e.getModifiersEx();
			// Presses of a bare Shift, Ctrl or Alt key are ignored, so only the A key itself can
			// act.
			if (type == KeyEvent.KEY_PRESSED && 
					code != KeyEvent.VK_SHIFT && 
					code != KeyEvent.VK_CONTROL && 
					code != KeyEvent.VK_ALT) {
				if (code == KeyEvent.VK_A) {
					// Only the Ctrl bit is tested, so Ctrl+Shift+A also selects all views.
					if ((mods & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) {
						selectAllViews();
						consumed = true;
					}
				}
			}
		}
		return consumed;
	}

}
