/*
 * Sets the mouseOver flag on a flat button or toggle-button UI on hover and repaints the button,
 * so its paint method can draw a hover border.
 */
package com.elvovia.noah.client.rich.theme.flat.button;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.event.MouseInputAdapter;

class ButtonMouseHandler extends MouseInputAdapter {
	private boolean someButtonDepressed;

	public ButtonMouseHandler() {
	}

	public void mousePressed(MouseEvent e) {
		someButtonDepressed = true;
	}

	public void mouseReleased(MouseEvent e) {
		someButtonDepressed = false;
	}

	public void mouseEntered(MouseEvent e) {
		// Entering is ignored while a press on this button is still held. Exiting always clears
		// the flag.
		if (!someButtonDepressed) {
			setMouseOver((AbstractButton) e.getSource(), true);
		}
	}

	protected void setMouseOver(AbstractButton button, boolean highlight) {
		// Only these two UIs carry the flag; any other UI is just repainted.
		if (button.getUI() instanceof FlatButtonUI) {
			((FlatButtonUI) button.getUI()).mouseOver = highlight;
		} else if (button.getUI() instanceof FlatToggleButtonUI) {
			((FlatToggleButtonUI) button.getUI()).mouseOver = highlight;
		}
		button.repaint();
	}

	public void mouseExited(MouseEvent e) {
		setMouseOver((AbstractButton) e.getSource(), false);
	}
}
