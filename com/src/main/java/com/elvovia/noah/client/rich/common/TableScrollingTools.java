package com.elvovia.noah.client.rich.common;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;

/**
 * Helpers for tables inside scroll panes.
 */
public class TableScrollingTools {

	/**
	 * The index of the last row that shows in the table's visible area. When the area reaches past
	 * the rows, that is the last row (-1 for an empty table).
	 */
	public static int getLastVisibleRow(JTable table) {
		Rectangle visible = table.getVisibleRect();
		int row = table.rowAtPoint(new Point(visible.x, visible.y + visible.height - 1));
		return row < 0 ? table.getRowCount() - 1 : row;
	}
}
