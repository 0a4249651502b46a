/*
 * Renders a dockable action as a fixed 14-pixel square icon label that behaves like a button.
 * Hovering swaps a 1-pixel empty border for a gray line border. A click runs the action with an
 * ActionEvent whose command is the action's short description and whose modifiers come from the
 * mouse event.
 */
package com.elvovia.medical.imaging.view.dock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;

class HeaderIconButton extends JLabel {
	private static final long serialVersionUID = 1050093179809112L;

	/**
	 * Preferred, minimum and maximum sizes are all set to this value, so a layout such as
	 * BoxLayout never stretches the button.
	 */
	private static final Dimension DEFAULT_SIZE = new Dimension(14, 14);
	private static final int BORDER = 1;
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(BORDER, BORDER, BORDER, BORDER);
	/**
	 * This line border is one pixel thick, matching EMPTY_BORDER, so hovering does not shift the
	 * icon.
	 */
	private static final Border LINE_BORDER = BorderFactory.createLineBorder(Color.gray);

	private Action action;

	public HeaderIconButton(Action action) {
		setDimensions();

		// Set the action of the icon button.
		setAction(action);

		// Add the click listener that will execute the action of the icon
		// button upon click.
		addMouseListener(new ClickListener());

		this.setBorder(EMPTY_BORDER);
		setOpaque(false);
	}

	public Point getToolTipLocation(MouseEvent e) {
		// Places the tooltip 3 pixels to the right and above the button; with the 14-pixel height,
		// the vertical offset is -24.
		return new Point(3, -getHeight() - 10);
	}

	public Action getAction() {
		return action;
	}

	/**
	 * The action of the icon button. The action is executed when the user clicks
	 * on the icon.
	 */
	public void setAction(Action action) {
		// A null action is rejected because ClickListener calls it without a check.
		if (action == null) {
			throw new IllegalArgumentException("Acion is null.");
		}
		this.action = action;
		// The icon and tooltip are read only from AbstractAction instances; other actions keep
		// whatever icon and tooltip the label already has.
		if (action instanceof AbstractAction) {
			Icon icon = (Icon) action.getValue(AbstractAction.SMALL_ICON);
			setIcon(icon);

			String shortDescription = (String) action.getValue(AbstractAction.SHORT_DESCRIPTION);
			setToolTipText(shortDescription);
		}
	}

	private void setDimensions() {
		// Set the appropriate dimensions.
		setPreferredSize(DEFAULT_SIZE);
		setMaximumSize(DEFAULT_SIZE);
		setMinimumSize(DEFAULT_SIZE);
	}

	private class ClickListener extends MouseAdapter {

		public void mouseClicked(MouseEvent evt) {
			ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					(String) HeaderIconButton.this.action.getValue(AbstractAction.SHORT_DESCRIPTION), evt.getModifiers());
			HeaderIconButton.this.action.actionPerformed(actionEvent);
		}

		public void mouseEntered(MouseEvent evt) {
			setBorder(LINE_BORDER);
		}

		public void mouseExited(MouseEvent evt) {
			setBorder(EMPTY_BORDER);
		}
	}
}
