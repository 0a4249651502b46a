/*
 * Holds one control point of a transfer function: x is its voxel-value position, y its opacity
 * fraction and color its color stop, with shape constants and a size for drawing.
 */
package com.elvovia.medical.imaging.processors.vrt;

import java.awt.Color;

public class TransferFunctionNode {
	public final static int ROUND = 0; 
	public final static int SQUARE = 1;
	public final static int TRIANGLE = 2;
	public double x, y;
	public int shape;
	public Color color;
	public int size;
	public Color interpolated;
	
	TransferFunctionNode() { 
		x = 0; y = 0; shape = ROUND; 
		color = Color.white;
		interpolated = null;
		size = 10;
	}
	
	/**
	 * Leaves color null, which refreshLUT treats as a node that shapes opacity only.
	 */
	TransferFunctionNode(double newx, double newy) {
		x = newx; y = newy; shape = ROUND; 
		color = null;
		size = 10;
	}
	
	TransferFunctionNode(double newx, double newy, Color aColor) {
		x = newx; y = newy; shape = ROUND;
		color = aColor;
		size = 10;
	}

	public String toString() {
		String result = "";
		String separator = ", ";
		result += "x: " + x + separator;
		result += "y: " + y + separator;
		result += "shape: " + shape + separator;
		result += "color: " + color + separator;
		result += "size:  " + size + separator;
		return result;
	}

}
