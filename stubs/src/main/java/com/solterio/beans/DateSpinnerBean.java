// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.beans;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.Border;

/**
 * A date spinner stepping one calendar field; each change goes to its date group connector. Its
 * arrows are the look and feel's spinner buttons, so arrow colour, size, placement and press
 * offset keep their look-and-feel values.
 */
public class DateSpinnerBean extends JComponent {
	private static final long serialVersionUID = 1L;
	private final SpinnerDateModel model = new SpinnerDateModel(new Date(), null, null, Calendar.YEAR);
	private final JSpinner spinner = new JSpinner(model);
	private DateGroupConnectorBean connector;
	private Paint backgroundPaint;

	public DateSpinnerBean() {
		setLayout(new BorderLayout());
		spinner.setOpaque(false);
		add(spinner);
		model.addChangeListener(e -> {
			if (connector != null)
				connector.setDate(model.getDate().getTime());
		});
	}

	private JFormattedTextField field() { return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField(); }
	public void setCalendarField(int field) { model.setCalendarField(field); }
	public void setDateFormatString(String format) { spinner.setEditor(new JSpinner.DateEditor(spinner, format)); }

	public void setDateGroupConnector(DateGroupConnectorBean c) {
		connector = c;
		c.setDate(model.getDate().getTime());
	}

	/** The text alignment (SwingConstants). */
	public void setAlignment(int alignment) { field().setHorizontalAlignment(alignment); }
	public void setEditorBorder(Border border) { field().setBorder(border); }
	public void setEditorOpaque(boolean opaque) { field().setOpaque(opaque); }

	public void setBackgroundPaint(Paint p) {
		backgroundPaint = p;
		repaint();
	}

	public void setArrowColor(Color c) { }

	public void setArrowSize(int size) { }

	public void setButtonPlacement(int placement) { }

	public void setPressOffset(Point offset) { }

	@Override
	protected void paintComponent(Graphics g) {
		if (backgroundPaint != null) {
			((Graphics2D) g).setPaint(backgroundPaint);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
