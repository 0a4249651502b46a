package com.elvovia.noah.client.rich.common;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * An empty, transparent panel that only takes up space.
 */
public class JPlaceHolder extends JPanel {
	private static final long serialVersionUID = -3790563725810418420L;

	public JPlaceHolder() {
		setOpaque(false);
	}

	/**
	 * A placeholder of a fixed width and height.
	 */
	public JPlaceHolder(int width, int height) {
		this();
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
	}
}
