/*
 * A line dock that holds the buttons of all its bands, oriented horizontally for the TOP and
 * BOTTOM regions and vertically otherwise. Bands are kept in a HashMap by name, so getBands and
 * refresh visit them in no set order, unlike the ordered buttons inside one band. Bands call
 * addButtonDockable, which adds each button directly or wraps it as a draggable ButtonDockable
 * depending on useDockableButtons. Theme, theme level and button sizes all come from the owning
 * ribbon.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.DockingManager;
import com.javadocking.dock.DockingMode;
import com.javadocking.dock.LineDock;
import com.javadocking.dock.Position;
import com.javadocking.dockable.ButtonDockable;
import com.javadocking.dockable.Dockable;
import com.javadocking.drag.DragListener;

import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * Container to group ribbon bands referring to a common task groups. Each belongs to one ribbon, that can be set to
 * a docking region.
 *
 */
public class JRibbonTask extends LineDock {
    private static final long serialVersionUID = 8234616613064640199L;
    /**
     * Empty margin in pixels applied on all four sides.
     */
    static final int MARGIN = 2;
    /** Ribbon container */
    JRibbon ribbon;
    /** Reference name of the task */
    String name;
    /** Title text defined by a localization key */
    String title;
    /** Bands associated to the task (buttons) */
    HashMap<String, JRibbonBand> bands;
    /** Flag to indicate if new pressed toggle button will deactivate others inside the task */
    boolean togglesAsRadioButtons;

    /** Flag to wrap buttons into dockables so they can be dragged */
    boolean useDockableButtons;

    public JRibbonTask(JRibbon ribbon, String name, String titleKey, int region,
                       Position position, boolean togglesAsRadioButtons) {
        // Orientation 0 for TOP or BOTTOM matches the horizontal toolbar lines JRibbon builds for
        // those regions.
        if (region == Position.TOP || region == Position.BOTTOM) {
            setOrientation(0);
        } else {
            setOrientation(1);
        }
        setHorizontalDockingMode(DockingMode.TOOL_BAR_HORIZONTAL);
        setVerticalDockingMode(DockingMode.TOOL_BAR_VERTICAL);

        this.ribbon = ribbon;
        // The container style is applied first, then the background is overridden with the action
        // button colour below.
        ribbon.getTheme().getStyle(ribbon.getThemeLevel(), "infoview.container.panel").apply(this);
        setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
        setOpaque(true);
        setBackground(ribbon.getTheme().getStyle(1, "infoview.actions.button").getBackground());

        this.name = name;
        this.title = StringDictionary.getInstance().getString(titleKey);
        // A band added under an existing name replaces the older one here, though buttons already
        // added for it stay in the dock.
        bands = new HashMap<String, JRibbonBand>(10);
        this.togglesAsRadioButtons = togglesAsRadioButtons;
        // Off by default; buttons are plain components unless setUseDockableButtons(true) is
        // called.
        this.useDockableButtons = false;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public JRibbonBand addBand(String bandName, boolean togglesAsRadioButtons) {
        return addBand(bandName, bandName, togglesAsRadioButtons);
    }

    public JRibbonBand addBand(String bandName, String titleKey, boolean togglesAsRadioButtons) {
        JRibbonBand band = new JRibbonBand(this, bandName, titleKey, togglesAsRadioButtons);
        bands.put(bandName, band);
        return band;
    }

    protected void addButtonDockable(String id, JComponent button) {
        if (this.useDockableButtons) {
            // The dockable is identified by the action id, and the drag listener goes on both
            // mouse and motion events so a press-and-drag starts a docking drag; the position
            // equal to the current count appends it at the end.
            ButtonDockable dockable = new ButtonDockable(id, button);
            DragListener dragListener = DockingManager.getDockableDragListenerFactory().createDragListener(dockable);
            button.addMouseListener(dragListener);
            button.addMouseMotionListener(dragListener);
            this.addDockable(dockable, new Position(getDockableCount()));
        } else {
            this.add(button);
        }
    }

    public JRibbonBand getBand(String bandName) {
        return bands.get(bandName);
    }

    /**
     * Order is unspecified because bands live in a HashMap.
     */
    public Iterator<JRibbonBand> getBands() {
        return bands.values().iterator();
    }

    public void refresh(Dockable dockable) {
        for (JRibbonBand band : bands.values()) {
            band.refresh(dockable);
        }
        // Forces an immediate layout so buttons hidden or shown by the band refreshes are
        // rearranged before validate and repaint.
        getLayout().layoutContainer(this);
        this.validate();
        this.repaint();
    }

    public JRibbon getRibbon() {
        return ribbon;
    }

    public int getThemeLevel() {
        return ribbon.getThemeLevel();
    }

    public UITheme getTheme() {
        return ribbon.getTheme();
    }

    /**
     * Read by bands to decide whether toggles get the radio listener and whether a click also
     * clears other bands.
     */
    public boolean useTogglesAsRadioButtons() {
        return togglesAsRadioButtons;
    }

    public boolean seDockableButtons() {
        return this.useDockableButtons;
    }

    /**
     * Only buttons added after this call are affected; earlier ones keep how they were added.
     */
    public void setUseDockableButtons(boolean value) {
        this.useDockableButtons = value;
    }
}
