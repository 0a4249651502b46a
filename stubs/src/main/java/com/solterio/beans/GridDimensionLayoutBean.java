// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import com.solterio.util.gfx.geometry.SizeSpec;

/** The size of the rows (time rows, or lines of day cells) of one dimension of a date area. */
public class GridDimensionLayoutBean {
	private SizeSpec rowSizeNormal;

	public void setRowSizeNormal(SizeSpec size) { rowSizeNormal = size; }

	/** The row size in pixels, or 0 when none is set (rows share the space). */
	public int getRowSize() { return rowSizeNormal != null ? Math.round(rowSizeNormal.getSize(0)) : 0; }
}
