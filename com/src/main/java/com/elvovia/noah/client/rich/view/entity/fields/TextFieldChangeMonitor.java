/*
 * Key listener that registers itself on a text field and sets a changed flag for each typed
 * character; callers poll hasChanged and reset the flag with setChanged.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

public class TextFieldChangeMonitor implements KeyListener {
    boolean changed;

    public TextFieldChangeMonitor(JTextField component) {
        component.addKeyListener(this);
        // The flag starts as true, so the first check reports a change until a caller clears it.
        changed = true;
    }

    public void keyTyped(KeyEvent e) {
        changed = true;
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }
    
    public boolean hasChanged() {
        return changed;
    }
    
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
