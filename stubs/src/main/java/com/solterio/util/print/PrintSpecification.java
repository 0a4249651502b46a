// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.util.print;

/**
 * How a calendar is printed: over how many pages across and down (null: as many as it needs), laid
 * out at an aspect ratio (width / height; null: as shown), and whether it is stretched to fill
 * the pages.
 */
public class PrintSpecification {
	private Integer pageCountX, pageCountY;
	private Double printableAspectRatio;
	private boolean stretchToFit;

	public Integer getPageCountX() { return pageCountX; }
	public void setPageCountX(Integer n) { pageCountX = n; }
	public Integer getPageCountY() { return pageCountY; }
	public void setPageCountY(Integer n) { pageCountY = n; }
	public Double getPrintableAspectRatio() { return printableAspectRatio; }
	public void setPrintableAspectRatio(Double ratio) { printableAspectRatio = ratio; }
	public boolean isStretchToFit() { return stretchToFit; }
	public void setStretchToFit(boolean stretch) { stretchToFit = stretch; }
}
