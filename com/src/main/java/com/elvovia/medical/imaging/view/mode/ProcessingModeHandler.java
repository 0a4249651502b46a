/*
 * Base for the viewer's mouse modes. It holds the view, image, graphics and selection flag set by
 * setCurrentImage, and gives empty event handlers for subclasses to override. Subclasses read
 * these fields inside their handlers, so setCurrentImage must run before events arrive. dispose
 * releases the fields.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

public class ProcessingModeHandler implements MouseMotionListener, MouseListener {
    protected JImageView view;
    protected String name;
    protected ImageModel currentImage;
    protected Graphics2D currentImageGraphics;
    /**
     * Whether the selection changed at the last setCurrentImage; press handlers pass it on to
     * annotations.
     */
    boolean selectionChanged;

    public ProcessingModeHandler(String name) {
        this.name = name;
        currentImage = null;
        currentImageGraphics = null;
    }

    public String getName() {
        return name;
    }

    public ImageModel getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(JImageView view, ImageModel image, Graphics2D graphics, boolean selectionChanged) {
        this.view = view;
        currentImage = image;
        currentImageGraphics = graphics;
        this.selectionChanged = selectionChanged;
    }

    /**
     * Returns null here, so drag handlers that loop over selected images skip the loop unless a
     * subclass overrides this.
     */
    protected ArrayList<ImageModel> getSelectedImages() {
        return null;
    }

    /**
     * Looks up the theme cursor under this handler's name, so the view must already be set.
     */
    public Cursor getCursor(MouseEvent e, ImageObserver observer) {
        return view.getViewer().getTheme().getCursor(name);
    }
    
    // 0x1c00 masks the three mouse button down bits
    protected boolean leftButtonDown(int modifiers) {
        // The BUTTON1, BUTTON2 and BUTTON3 down masks are 0x400, 0x800 and 0x1000. With left and
        // right both held, the masked value is 0x1400, so this returns false; only the left button
        // alone passes.
        return (modifiers & 0x1c00) == InputEvent.BUTTON1_DOWN_MASK;
    }

    protected boolean rightButtonDown(int modifiers) {
        return (modifiers & 0x1c00) == InputEvent.BUTTON3_DOWN_MASK;
    }

    protected boolean middleButtonDown(int modifiers) {
        return (modifiers & 0x1c00) == InputEvent.BUTTON2_DOWN_MASK;
    }

    /**
     * True only for left and right held together with the middle button up.
     */
    protected boolean leftAbdRightButtonDown(int modifiers) {
        return (modifiers & 0x1c00) == (InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK);
    }

    protected boolean controlDown(int modifiers) {
        return (modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
    }

    protected boolean altDown(int modifiers) {
        return (modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public boolean onKeyEvent(KeyEvent e) {
        return false;
    }

    public void cleanUp(JImageView view) {
    }

    public void reset(JImageView view) {
    }

    public void dispose() {
        view = null;
        currentImage = null;
        currentImageGraphics = null;
    }

    public boolean isSelectionChanged() {
        return selectionChanged;
    }
}
