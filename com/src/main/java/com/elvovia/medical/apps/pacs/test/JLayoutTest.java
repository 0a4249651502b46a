/*
 * Shows a frame whose content panel is laid out with TableLayout and filled with AWT Buttons from
 * createLabel. The constructor uses createComponents2, while createComponents holds a second grid
 * arrangement.
 */
package com.elvovia.medical.apps.pacs.test;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class JLayoutTest extends JFrame {

	private static final long serialVersionUID = -8890620766981973900L;

	public JLayoutTest() throws HeadlessException {
		super("Layout Test");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createComponents2(), BorderLayout.CENTER);
	}

	protected Component createLabel(String s) {
		return new Button(s);
	}

	private JPanel createComponents() {

		JPanel panel = new JPanel();
		
		double cols[] = { 0.30, 0.70 };
		// In TableLayout a size above 1 is pixels and a size from 0 to 1 is a share of the
		// leftover space, so here row 0 is 100 pixels and rows 1 to 3 each take a third of the
		// rest.
		double rows[] = { 100, 1.0 / 3, 1.0 / 3, 1.0 / 3 };
		TableLayout layout = new TableLayout(cols, rows);
		panel.setLayout(layout);

		// The four-number constraint spans columns 0 to 1 in row 0, so the params button covers
		// the full width.
		panel.add(createLabel("params"), "0, 0, 1, 0");
		panel.add(createLabel("1"), "0, 1");
		panel.add(createLabel("2"), "0, 2");
		panel.add(createLabel("3"), "0, 3");
		panel.add(createLabel("main"), "1, 1, 1, 3");

		return panel;
	}

	private JPanel createComponents2() {

		JPanel panel = new JPanel();
		double t = 100.0;
		double b = 50.0;
		double space = 5.0;
		double cols[] = { TableLayoutConstants.FILL };
		// Odd rows hold no component and act as 5, 4 and 4 pixel gaps, and the final -1 is FILL,
		// so row 6 takes the remaining height.
		double rows[] = { t, space, b, 4, 300, 4, -1 };
		TableLayout layout = new TableLayout(cols, rows);
		panel.setLayout(layout);

		panel.add(createLabel("params"), "0, 0");
		panel.add(createLabel("1"), "0, 2");
		panel.add(createLabel("2"), "0, 4");
		panel.add(createLabel("3"), "0, 6");

		return panel;
	}

	public static void main(String[] args) {
		JLayoutTest test = new JLayoutTest();
		test.setBounds(100, 100, 800, 600);
		test.setVisible(true);
	}
}
