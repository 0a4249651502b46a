/*
 * Links two transfer-function nodes with a drawing color and width; new edges start blue with
 * width 1, and toString joins both nodes' text with these values.
 */
package com.elvovia.medical.imaging.processors.vrt;

import java.awt.Color;

public class TransferFunctionEdge {
	public TransferFunctionNode from, to;
	public Color color;
	public int width;
	
	TransferFunctionEdge(TransferFunctionNode aFrom, TransferFunctionNode aTo) {
		from = aFrom;
		to = aTo;
		color = Color.blue;
		width = 1;
	}

	public String toString() {
		String result = ""; 
		String separator = ", ";
		result += "from: " + this.from + separator ;
		result += "to: " + this.to + separator;
		result += "color: " + color.toString() + separator;
		result += "width: " + width;
		return result;
	}
}
