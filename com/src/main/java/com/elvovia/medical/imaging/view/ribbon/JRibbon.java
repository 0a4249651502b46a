package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.medical.imaging.view.dock.ToolbarLineDock;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.javadocking.dock.BorderDock;
import com.javadocking.dock.Dock;
import com.javadocking.dock.DockingMode;
import com.javadocking.dock.Position;
import com.javadocking.dock.factory.CompositeToolBarDockFactory;
import com.javadocking.dock.factory.ToolBarDockFactory;
import com.javadocking.dockable.Dockable;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toolbar container that groups sets of buttons into tasks.
 */
public class JRibbon extends BorderDock implements ChangeListener {
    private static final long serialVersionUID = -6787608642210530908L;
    JImagingViewer viewer;
    ArrayList<JRibbonTask> tasks;
    HashMap<String, JRibbonTask> taskMap;

    HashMap<Object, ToolbarLineDock> toolbarDocks;

    int buttonWidth;
    int buttonHeight;

    /**
     * Button size depends on screen area per head, e.g. 2560x1440 with one head gives 3,686,400
     * and 28 px; 3840x2160 with two heads gives 4,147,200 and 28 px; with one head, 32 px.
     * getHeadCount must not be zero.
     */
    public JRibbon(JImagingViewer viewer, Dock dock) {
        super(new CompositeToolBarDockFactory(), dock);

        viewer.getTheme().getStyle(1, "infoview.container.panel").apply(this);

        // Must be set before the background below, because getTheme reads the theme through this
        // field.
        this.viewer = viewer;
        tasks = new ArrayList<>(10);
        taskMap = new HashMap<>(10);
        int size = 24;
        Rectangle rect = viewer.getBounds();
        int area = (rect.width * rect.height) / viewer.getHeadCount();
        if (area > 5000000) {
            size = 32;
        } else if (area > 3000000) {
            size = 28;
        }
        buttonWidth = buttonHeight = size;

        setMode(MODE_TOOL_BAR);
        setOpaque(true);
        setBackground(getTheme().getStyle(1, "infoview.actions.button").getBackground());
    }

    public JRibbonTask addTask(String taskName, int dockIndex, Position position, boolean togglesAsRadioButtons) {
        return addTask(taskName, taskName, dockIndex, position, togglesAsRadioButtons);
    }

    /**
     * Adds an action to the given task and band, creating them if they don't exist yet.
     *
     * @param taskName        name of the {@link JRibbonTask} to lookup for. A new one is created if name doesn't exist
     * @param taskIsSingleton flag passed to a newly created task to make its toggle buttons act as radio buttons
     * @param bandName        name of the {@link JRibbonBand} to lookup for. A new one is created if name doesn't exist
     * @param bandIsSingleton flag passed to a newly created band to make its toggle buttons act as radio buttons
     * @param actionModel     action to add to the band
     */
    public void addAction(String taskName, boolean taskIsSingleton,
                          String bandName, boolean bandIsSingleton,
                          RibbonActionModel actionModel) {
        JRibbonTask task = getTask(taskName);
        if (task == null) {
            // Tasks created here always go to dock region 3, after the tasks already present.
            task = addTask(taskName, Position.TOP, new Position(tasks.size()), taskIsSingleton);
        }
        JRibbonBand band = task.getBand(bandName);
        if (band == null) {
            band = task.addBand(bandName, bandIsSingleton);
        }
        band.addAction(actionModel);
    }

    /**
     * Returns the toolbar dock of the given region, creating it on first use.
     */
    protected ToolbarLineDock getToolbarDock(int dockIndex) {
        // Region docks are made lazily, one per dock index, keyed by the boxed index.
        if (toolbarDocks == null) {
            toolbarDocks = new HashMap<Object, ToolbarLineDock>(4);
        }
        ToolbarLineDock tbDock = toolbarDocks.get(dockIndex);
        if (tbDock == null) {
            ToolBarDockFactory factory = new ToolBarDockFactory() {
                @Override
                public Dock createDock(Dockable dockable, int dockingModes) {
                    // Docks made by this factory get the same opaque button background as the
                    // ribbon.
                    Dock dock = super.createDock(dockable, dockingModes);
                    int level = 1;
                    if (JComponent.class.isAssignableFrom(dock.getClass())) {
                        ((JComponent) dock).setOpaque(true);
                        ((JComponent) dock).setBackground(
                                JRibbon.this.getTheme().getStyle(level, "infoview.actions.button").getBackground());
                    }
                    return dock;
                }
            };
            int orientationMode = 1;
            // Regions 3 and 4 use orientation 0 and all others 1; JRibbonTask picks its
            // orientation by the same rule, so keep both in step.
            if (dockIndex == Position.TOP || dockIndex == Position.BOTTOM) {
                orientationMode = 0;
            }
            tbDock = new ToolbarLineDock(viewer.getTheme(),
                    orientationMode, false, factory, DockingMode.TOOL_BAR_HORIZONTAL, DockingMode.TOOL_BAR_VERTICAL);
            tbDock.setColor(getTheme().getStyle(1, "infoview.actions.button").getBackground());
            setDock(tbDock, dockIndex);
            toolbarDocks.put(dockIndex, tbDock);
        }
        return tbDock;
    }

    /**
     * Adds a new task tab to the ribbon.
     *
     * @param taskName             task id.
     * @param taskTitleKey         title key to find localized value
     * @param dockIndex            docking region of the task
     * @param position             position passed to the task
     * @param togglesAsRadioButton flag to make the toggle buttons of the task act as radio buttons
     * @return created task object
     */
    public JRibbonTask addTask(String taskName, String taskTitleKey, int dockIndex, Position position,
                               boolean togglesAsRadioButton) {
        // A repeated task name replaces the map entry only; the earlier task stays in the list and
        // in its dock, so refresh still reaches it but getTask no longer does.
        JRibbonTask task = new JRibbonTask(this, taskName, taskTitleKey, dockIndex, position, togglesAsRadioButton);
        tasks.add(task);
        taskMap.put(taskName, task);
        ToolbarLineDock tbDock = getToolbarDock(dockIndex);
        // New tasks are appended after the region's existing children.
        tbDock.addChildDock(task, new Position(tbDock.getChildDockCount()));
        return task;
    }

    public JRibbonTask getTask(String taskName) {
        return taskMap.get(taskName);
    }

    /**
     * A JDockableView source is used directly, a JImageView maps to its view panel, and anything
     * else, including null, falls back to the viewer's current view.
     */
    public void refresh(Object source) {
        for (JRibbonTask task : tasks) {
            if (task != null) {
                Dockable dockable;
                if (source instanceof JDockableView) {
                    dockable = (JDockableView) source;
                } else if (source instanceof JImageView) {
                    dockable = ((JImageView) source).getViewPanel();
                } else {
                    dockable = viewer.getCurrentView();
                }
                task.refresh(dockable);
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Change events ignore their source and refresh against the current view.
        refresh(null);
    }

    public int getThemeLevel() {
        return 1;
    }

    public UITheme getTheme() {
        return viewer.getTheme();
    }

    /**
     * Returns the first match in task order; within a task, band order follows a HashMap and is
     * unspecified. Null if no band has the id.
     */
    public JComponent getComponent(String id) {
        Iterator<JRibbonTask> iter = tasks.iterator();
        while (iter.hasNext()) {
            JRibbonTask task = iter.next();
            for (JRibbonBand band : task.bands.values()) {
                JComponent component = band.getComponent(id);
                if (component != null) {
                    return component;
                }
            }
        }
        return null;
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    /**
     * Sizes are read when buttons are created, so a change here affects only buttons added
     * afterwards.
     */
    public void setButtonWidth(int buttonWidth) {
        this.buttonWidth = buttonWidth;
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public void setButtonHeight(int buttonHeight) {
        this.buttonHeight = buttonHeight;
    }

    /**
     * After this, getTheme and refresh with a non-view source will fail on the cleared viewer.
     */
    public void dispose() {
        viewer = null;
    }

}
