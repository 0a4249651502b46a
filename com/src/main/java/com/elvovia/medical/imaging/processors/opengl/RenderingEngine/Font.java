package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import java.text.NumberFormat;

public class Font {

	/** Format used for floating point numbers */
	private NumberFormat m_nf;

	/**
	 * The constructor...
	 */
	public Font() {
		
		// Two decimal places with locale separators, so 3.14159 formats as 3.14.
		m_nf = NumberFormat.getNumberInstance();
		m_nf.setMinimumFractionDigits(2);
		m_nf.setMaximumFractionDigits(2);
	}

	/**
	 * The function to build the font...
	 */
	public void BuildFont() {
		
	}

	/**
	 * The function to destroy the font...
	 */
	public void KillFont() {
		
	}

	/**
	 * The function to draw text with the font...
	 * 
	 * @param text
	 *            -> The text to draw...
	 */
	public void glPrint(String text) {
		RenderingEngine.getInstance().glut.glutBitmapString(4,
				text);
	}

}
