package com.elvovia.medical.imaging.view.dock;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.javadocking.DockingManager;
import com.javadocking.dock.LeafDock;
import com.javadocking.dock.SplitDock;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.dockable.DraggableContent;
import com.javadocking.drag.DragListener;
import com.javadocking.event.DockableEvent;
import com.javadocking.event.DockingEvent;
import com.javadocking.event.DockingEventSupport;
import com.javadocking.event.DockingListener;
import com.javadocking.visualizer.Externalizer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A Swing panel that is its own docking content: getContent returns this panel, and equals and
 * hashCode depend on the ID alone.
 */
public class JDockableView extends JPanel implements Dockable, DraggableContent {
	private static final long serialVersionUID = 5606025783286951955L;

	protected JImagingViewer viewer;
	private String id;
	private String title;
	private String description;
	private Icon icon;
	private int dockingModes;

    /**
     * The last docking mode.
     */
	private int lastDockingMode;

    /**
     * Indicates whether the dockable has a header.
     */
	private boolean withHeader;

    /**
     * The dock containing this component.
     */
	private LeafDock dock;

    /**
     * The possible states for this dockable.
     */
	private int possibleStates;

    /**
     * The state of this dockable.
     */
	private int state;

    /**
     * The visualizer component if needed.
     */
	private Object visualizer;

    /**
     * The property change support of this Dockable.
     */
	private PropertyChangeSupport propertyChangeSupport;

    /**
     * The docking event support of this Dockable.
     */
	private DockingEventSupport dockingEventSupport;

    /**
     * The size of the component saved before it was undocked.
     */
    Dimension lastSize;

    /**
     * A null id throws IllegalArgumentException before any drag listener is attached. The viewer
     * given here is replaced by rebind after each docking.
     */
    public JDockableView(JImagingViewer viewer, String id, String title, Icon icon, int modes) {
    	setBorder(new EmptyBorder(1, 1, 1, 1));
    	this.viewer = viewer;
        // No docking mode used yet.
        this.lastDockingMode = 0;
        this.withHeader = true;
        // Normal, closed, maximized, minimized and externalized.
        this.possibleStates = 31;
        // Closed.
        this.state = DockableState.CLOSED;

        // Create support for property listeners, unless a listener added during super construction already created it.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }

        // Create support for docking listeners.
        dockingEventSupport = new DockingEventSupport();

        // Initialize the ID.
        if (id == null) {
            throw new IllegalArgumentException("Dockable with ID null.");
        }
        this.id = id;
        // Create the drag and drop listener.
        DragListener dockableDragListener = DockingManager
                .getDockableDragListenerFactory().createDragListener(this);
        // Add the listener.
        addDragListener(dockableDragListener);

        this.title = title;
        this.icon = icon;
        // Fixed set of docking modes; the modes argument is not used.
        this.dockingModes = 2147354623;

        this.addDockingListener(new DockingListener() {
			
			@Override
			public void dockingWillChange(DockingEvent event) {
				// A null destination dock means the view is leaving its dock. Any other
				// destination is a dock it is entering.
				if (event.getDestinationDock() == null) {
                    // The dockable is being undocked.
                    // Save the size if the size is not 0,0.  If the size is 0,0, then use the preferred size
                    lastSize = JDockableView.this.getSize();
                    // Only the width is tested, so a zero width falls back to the preferred size
                    // even when the height is non-zero.
                    if (lastSize.width == 0) {
                        lastSize = JDockableView.this.getPreferredSize();
                    }
				}
                else {
                    // The dockable is being docked.
                    // Restore the previous size.
                    if (lastSize != null) {
                        // The preferred size is set as well, so the receiving dock's layout can
                        // use the saved size and not only the current bounds.
                        JDockableView.this.setSize(lastSize);
                        JDockableView.this.setPreferredSize(lastSize);
                    }
                }
			}
			
			@Override
			public void dockingChanged(DockingEvent event) {
                if (event.getDestinationDock() != null) {
                    // Restore the previous size.
                    if (lastSize != null) {
                        // The size is applied again once docking has finished, in case the new
                        // dock resized the view while adding it.
                        JDockableView.this.setSize(lastSize);
                        JDockableView.this.setPreferredSize(lastSize);
                        
                        // Lay out the enclosing split dock again.
                        JComponent splitDock = (JComponent) SwingUtilities.getAncestorOfClass(SplitDock.class, JDockableView.this);
                        // The view may sit in a dock with no SplitDock ancestor. In that case no
                        // relayout is requested.
                        if (splitDock != null) {
                        	splitDock.revalidate();
                        	splitDock.repaint();
                        }
                    }

        			// The viewer is looked up from the new place in the component tree. With no
        			// JImagingViewer ancestor, rebind stores null.
        			JImagingViewer viewer = (JImagingViewer) SwingUtilities.getAncestorOfClass(JImagingViewer.class, JDockableView.this);
        			rebind(viewer);
                }
            }
		});
    }
    
    /**
     * Replaces the viewer unconditionally, null included. getViewer returns whatever was bound
     * last.
     */
    public void rebind(JImagingViewer viewer) {
    	this.viewer = viewer;
    }

    public JImagingViewer getViewer() {
    	return this.viewer;
    }

    public void activate() {}

    /**
     * Handle Key events
     *
     * @param e Key Event
     * @return True if Key Stroke is "consumed"
     */
    public boolean onKeyEvent(KeyEvent e) {
    	// No key is consumed by default.
    	return false;
    }

    /**
     * Get the unique ID of the element.
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the dock in which the dockable is docked.
     */
    public void setDock(LeafDock dock) {
        // Fires a "dock" change to this class's own listeners. PropertyChangeSupport sends nothing
        // when old and new are equal and non-null.
        LeafDock oldValue = this.dock;
        this.dock = dock;
        propertyChangeSupport.firePropertyChange("dock", oldValue, dock);
    }

    /**
     * Gets the dock in which this dockable is docked.
     */
    public LeafDock getDock() {
        return dock;
    }

    /**
     * Get the component that has to be docked (the panel, a container,...).
     */
    public Component getContent() {
        return this;
    }

    /**
     * Get the title of the element (displayed in its tab or its header).
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get a longer description of the element (for example its use).
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the icon associated with the element.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Gets the different docking modes accepted by the dockable.
     */
    public int getDockingModes() {
        return dockingModes;
    }

    /**
     * Sets the last docking mode used for the dockable.
     */
    public void setLastDockingMode(int lastDockingMode) {
        this.lastDockingMode = lastDockingMode;
    }

    /**
     * Gets the last docking mode.
     */
    public int getLastDockingMode() {
        return lastDockingMode;
    }

    /**
     * Means the dockable has a header (normally the panel prevents this header
     * to be drawn).
     */
    public boolean isWithHeader() {
        return withHeader;
    }

    /**
     * Sets the new state (see DockableState for the different states).
     */
    public void setState(int newState, Object visualizer) {
        // The state is stored first. State 1 needs a LeafDock and state 16 an Externalizer,
        // otherwise NullPointerException or IllegalArgumentException is thrown. Every other state
        // accepts any visualizer, null included.
        state = newState;
        // Closing clears the dock and fires a "dock" change. The visualizer field keeps its old
        // value, but getVisualizer returns null while closed.
        if (newState == DockableState.CLOSED) {
            // Closed.
            setDock(null);
        }
        else if (newState == DockableState.NORMAL) {
            // Normal: check visualizer param.
            if (!(visualizer instanceof LeafDock)) {
                if (visualizer == null) {
                    throw new NullPointerException("Visualizer is null.");
                }
                else {
                    throw new IllegalArgumentException(
                            "The visualizer should be a com.javadocking.dock.LeafDock when "
                                    + "the dockable is in state DockableState.NORMAL, not ["
                                    + visualizer.getClass() + "].");
                }
            }
            // Set the dock.
            setDock((LeafDock)visualizer);
            
            // In state 1 the LeafDock is held both as dock and as visualizer.
            this.visualizer = visualizer;
        }
        else if (newState == DockableState.EXTERNALIZED) {
            // Externalized: check visualizer param.
            if (!(visualizer instanceof Externalizer)) {
                if (visualizer == null) {
                    throw new NullPointerException("Visualizer is null.");
                }
                else {
                    throw new IllegalArgumentException(
                            "The visualizer should be a com.javadocking.visualizer.Externalizer "
                                    + "when the dockable is in state DockableState.EXTERNALIZED, "
                                    + "not [" + visualizer.getClass() + "].");
                }
            }
            this.visualizer = visualizer;
        }
        else {
            this.visualizer = visualizer;
        }
    }

    /**
     * Gets the visualizer of the dockable depending on the state (see
     * DockableState for the different states). The visualizer can be a dock or
     * an externalizer.
     */
    public Object getVisualizer() {
        // State 1 answers with the dock, state 2 with null, and every other state with the stored
        // visualizer.
        if (state == DockableState.NORMAL) {
            return dock;
        }
        else if (state == DockableState.CLOSED) {
            return null;
        }
        else {
            return visualizer;
        }
    }

    /**
     * Gets the dockable state (see DockableState for the different states).
     */
    public int getState() {
        return state;
    }

    /**
     * Gets the possible states (see DockableState for the different states).
     */
    public int getPossibleStates() {
        return possibleStates;
    }

    /**
     * Gets the different actions associated with the dockable. This dockable
     * has none.
     */
    public Action[][] getActions() {
        return null;
    }

    /**
     * Adds a property change listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // These listeners only hear the dock, icon, title and description events fired through
        // this class's own support, not the properties Component fires itself.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Adds a docking listener.
     */
    public void addDockingListener(DockingListener listener) {
        dockingEventSupport.addDockingListener(listener);
    }

    /**
     * Removes a docking listener.
     */
    public void removeDockingListener(DockingListener listener) {
        dockingEventSupport.removeDockingListener(listener);
    }

    /**
     * Notifies the docking listeners about a docking event before the docking
     * has changed.
     */
    public void fireDockingWillChange(DockableEvent e) {
        dockingEventSupport.fireDockingWillChange(e);
    }

    /**
     * Notifies the docking listeners about a docking event after the docking
     * has changed.
     */
    public void fireDockingChanged(DockableEvent e) {
        dockingEventSupport.fireDockingChanged(e);
    }

    /**
     * Sets whether the dockable has a header.
     */
    public void setWithHeader(boolean withHeader) {
        this.withHeader = withHeader;
    }

    /**
     * Sets the different docking modes accepted by the dockable.
     */
    public void setDockingModes(int val) {
        dockingModes = val;
    }

    /**
     * Sets the icon of this dockable.
     */
    public void setIcon(Icon icon) {
        Icon oldValue = this.icon;
        this.icon = icon;
        propertyChangeSupport.firePropertyChange("icon",
                oldValue, icon);
    }

    /**
     * Sets the title of this dockable.
     */
    public void setTitle(String newTitle) {
        String oldValue = this.title;
        this.title = newTitle;
        propertyChangeSupport.firePropertyChange("title",
                oldValue, this.title);
    }

    /**
     * Sets the description of this dockable.
     */
    public void setDescription(String description) {
        String oldValue = this.description;
        this.description = description;
        propertyChangeSupport.firePropertyChange(
                "description", oldValue, description);
    }

    /**
     * Sets the possible states (see DockableState for the different states).
     */
    public void setPossibleStates(int possibleStates) {
        this.possibleStates = possibleStates;
    }

    /**
     * Adds the drag listener.
     * 
     * @param listener
     *            The drag listener.
     */
    public void addDragListener(DragListener listener) {
        // The same listener gets both mouse and mouse-motion events, since a drag needs the press
        // as well as the moves.
        this.addMouseListener(listener);
        this.addMouseMotionListener(listener);
    }

    /**
     * The dockables and dockings are identified by ID.
     */
    public boolean equals(Object anObject) {
        // Return false if the object is not a dockable.
        if (!(anObject instanceof Dockable)) {
            return false;
        }

        // Return false if the ID of the dockable is different.
        Dockable dockable = (Dockable)anObject;
        return getID().equals(dockable.getID());
    }

    /**
     * Matches equals, because both use only the ID.
     */
    public int hashCode() {
        return getID().hashCode();
    }

    public String toString() {
        return "dockable [" + getID() + "]";
    }
}
