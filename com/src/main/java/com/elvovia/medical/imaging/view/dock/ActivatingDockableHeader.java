/*
 * Builds the header strip shown for a dockable: an optional icon, its title and a row of action
 * buttons, laid out in a one-row TableLayout. Two action panels are built up front, one for the
 * unselected state and one for the selected state. Whenever the selection or the unselected mode
 * changes, addActions swaps which panel sits in the last column and recomputes the cached sizes.
 * When painted, the title turns bold only while the dockable's content is the viewer's current
 * view, so a repaint after the viewer changes its view updates the emphasis.
 */
package com.elvovia.medical.imaging.view.dock;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.javadocking.DockingManager;
import com.javadocking.component.SelectableHeader;
import com.javadocking.dock.Position;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.StateActionDockable;
import com.javadocking.dockable.action.ShowActionMode;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ActivatingDockableHeader extends JPanel implements SelectableHeader {
	private static final long serialVersionUID = -5228311286505256309L;

	/**
	 * Used both as the header height and as the width given to each action button in the actions
	 * column.
	 */
	private static final int HEADER_HEIGHT = 16;
	private static final int MAXIMUM_WIDTH = java.lang.Integer.MAX_VALUE;
	private static final int DIVIDER_WIDTH = 6;

	private Dockable dockable;
	private boolean selected;
	private JLabel titleLabel;
	private JLabel iconLabel;
	private JPanel actionPanel, selectedActionPanel;
	private Dimension preferredSize;
	private int position = Position.TOP;
	/**
	 * showActionMode picks the buttons shown while unselected and selectedShowActionMode picks
	 * those shown while selected; each is passed to createActionPanel.
	 */
	private ShowActionMode showActionMode, selectedShowActionMode;
	/**
	 * Carries the selected property events fired by setSelected.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Both fonts come from the title label at construction; activeFont is its bold form, which
	 * paint uses for the current view.
	 */
	Font activeFont;
	Font normalFont;

	/**
	 * Unselected headers show only the first row of actions; selected ones show every row.
	 */
	public ActivatingDockableHeader(Dockable dockable, int position) {
		this(dockable, position, ShowActionMode.FIRST_ROW_ACTIONS, ShowActionMode.ALL_ACTIONS);
	}

	public ActivatingDockableHeader(Dockable dockable, int position, ShowActionMode showActionMode,
			ShowActionMode selectedShowActionMode) {

		setOpaque(false);

		this.dockable = dockable;
		this.position = position;
		this.showActionMode = showActionMode;
		this.selectedShowActionMode = selectedShowActionMode;

		// Both panels must exist before addActions runs, since it picks one of them; either may be
		// null when the dockable offers no matching actions.
		this.actionPanel = createActionPanel(showActionMode);
		this.selectedActionPanel = createActionPanel(selectedShowActionMode);

		Icon icon = dockable.getIcon();

		// Columns are a 2-pixel margin, the icon (0 without an icon), a divider (also 0 without an
		// icon), the title filling the rest, a divider and the actions. The add calls use columns
		// 1, 3 and 5. addActions sets the width of the actions column.
		double[][] size = { { 2, icon != null ? HEADER_HEIGHT : 0, icon != null ? DIVIDER_WIDTH : 0,
				TableLayout.FILL, DIVIDER_WIDTH, 0 }, // Columns
				{ TableLayout.FILL } }; // Rows

		this.setLayout(new TableLayout(size));

		if (icon != null) {
			iconLabel = DockingManager.getComponentFactory().createJLabel();
			iconLabel.setIcon(dockable.getIcon());
			this.add(iconLabel, "1, 0");
		}

		titleLabel = DockingManager.getComponentFactory().createJLabel();
		titleLabel.setText(dockable.getTitle());
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleLabel.setHorizontalTextPosition(SwingConstants.LEFT);

		normalFont = titleLabel.getFont();
		activeFont = normalFont.deriveFont(Font.BOLD);
		this.add(titleLabel, "3, 0");

		// Places the unselected panel, since selected starts false, and sizes its column.
		addActions();

		setSizes();
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {

		boolean oldSelected = this.selected;
		// The panels are swapped only on a real change, but revalidation, repaint and the event
		// happen on every call; PropertyChangeSupport drops the event itself when the old and new
		// values are equal.
		if (this.selected != selected) {
			this.selected = selected;
			addActions();
		}

		revalidate();
		repaint();

		propertyChangeSupport.firePropertyChange("selected", oldSelected, selected);

	}

	/**
	 * Listeners are registered both with the local support, which delivers the selected events,
	 * and with the component, which delivers Swing's own property changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
		super.addPropertyChangeListener(propertyChangeListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
		super.removePropertyChangeListener(propertyChangeListener);
	}

	/**
	 * Returns the size cached by setSizes rather than asking the layout, so the height is always
	 * HEADER_HEIGHT and the width follows calculatePreferredWidth.
	 */
	public Dimension getPreferredSize() {
		return this.preferredSize;
	}

	public ShowActionMode getSelectedShowActionMode() {
		return selectedShowActionMode;
	}

	public void setSelectedShowActionMode(ShowActionMode selectedShowActionMode) {
		this.selectedShowActionMode = selectedShowActionMode;
	}

	public ShowActionMode getShowActionMode() {
		return showActionMode;
	}

	/**
	 * Rebuilds only the unselected panel from the new mode; addActions then shows it if the header
	 * is unselected and resizes the header.
	 */
	public void setShowActionMode(ShowActionMode showActionMode) {
		this.showActionMode = showActionMode;
		if (actionPanel != null)
			remove(actionPanel);
		actionPanel = createActionPanel(showActionMode);
		addActions();
		revalidate();
		repaint();
	}

	protected JPanel getActionPanel() {
		return actionPanel;
	}

	public JPanel getSelectedActionPanel() {
		return selectedActionPanel;
	}

	protected JLabel getIconLabel() {
		return iconLabel;
	}

	protected JLabel getTitleLabel() {
		return titleLabel;
	}

	protected int getHeaderHeight() {
		return HEADER_HEIGHT;
	}

	protected int getHeaderMaximumWidth() {
		return MAXIMUM_WIDTH;
	}

	/**
	 * Precondition: the dockable must be a StateActionDockable whose content is a JDockableView,
	 * or the casts throw ClassCastException while painting. The font is set before super.paint, so
	 * this same paint already uses it.
	 */
	public void paint(Graphics g) {

		JDockableView view = (JDockableView) ((StateActionDockable) this.getDockable()).getContent();
		JImagingViewer viewer = view.getViewer();
		boolean currentView = viewer.getCurrentView() == view;

		titleLabel.setFont(currentView ? activeFont : normalFont);

		super.paint(g);
	}

	/**
	 * Both panels are removed first, so at most one is ever in column 5. That column then gets 16
	 * pixels per button of the shown panel, for example 48 for three buttons, or 0 when that panel
	 * is null.
	 */
	private void addActions() {
		if (actionPanel != null)
			remove(actionPanel);
		if (selectedActionPanel != null)
			remove(selectedActionPanel);

		if (selected && selectedActionPanel != null)
			this.add(selectedActionPanel, "5, 0");
		else if (!selected && actionPanel != null)
			this.add(actionPanel, "5, 0");

		JPanel shownPanel = selected ? selectedActionPanel : actionPanel;
		((TableLayout) getLayout()).setColumn(5, shownPanel != null ? shownPanel.getComponentCount() * HEADER_HEIGHT : 0);

		setSizes();
	}

	/**
	 * Returns null when the dockable has no actions, when the mode is neither ALL_ACTIONS nor
	 * FIRST_ROW_ACTIONS, or, in FIRST_ROW_ACTIONS mode, when the first row is null or empty.
	 */
	private JPanel createActionPanel(ShowActionMode showActionMode) {
		JPanel actionPanel = null;

		Action[][] actions = dockable.getActions();

		if (actions != null && actions.length > 0) {
			if (showActionMode == ShowActionMode.ALL_ACTIONS) {
				actionPanel = new JPanel();

				actionPanel.setOpaque(false);
				actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));

				// Rows are added from last to first, while actions within a row keep their order;
				// null rows are skipped.
				for (int i = actions.length - 1; i >= 0; i--) {
					if (actions[i] != null) {
						for (int j = 0; j < actions[i].length; j++) {
							actionPanel.add(DockingManager.getComponentFactory().createIconButton(actions[i][j]));
						}
					}
				}
			}
			// We create an icon button for each action in the first
			// row of actions.
			else if (showActionMode == ShowActionMode.FIRST_ROW_ACTIONS) {
				Action[] actionRow = actions[0];
				if (actionRow != null && actionRow.length > 0) {
					actionPanel = new JPanel();

					actionPanel.setOpaque(false);
					actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.X_AXIS));

					for (int j = 0; j < actionRow.length; j++) {
						actionPanel.add(DockingManager.getComponentFactory().createIconButton(actionRow[j]));
					}
				}
			}
		}

		return actionPanel;
	}

	/**
	 * Minimum and preferred size are kept equal, with a fixed height.
	 */
	protected void setSizes() {
		int preferredWidth = calculatePreferredWidth();

		setMinimumSize(new Dimension(preferredWidth, getHeaderHeight()));

		preferredSize = new Dimension(preferredWidth, getHeaderHeight());
	}

	/**
	 * The width is the icon label width, two dividers, the title width and the wider of the
	 * unselected button total and, when selected, the selected button total. For example, a
	 * 16-pixel icon, a 64-pixel title and three 14-pixel buttons give 16 + 6 + 64 + 6 + 42 = 134.
	 */
	protected int calculatePreferredWidth() {
		int preferredWidth = 0;

		if (iconLabel != null) {
			preferredWidth += iconLabel.getPreferredSize().width;
		}

		int actionsWidth = 0;

		if (actionPanel != null) {
			for (int i = 0; i < actionPanel.getComponentCount(); i++) {
				actionsWidth += actionPanel.getComponent(i).getPreferredSize().width;
			}
		}

		int selectedActionsWidth = 0;

		if (selected && selectedActionPanel != null) {
			for (int i = 0; i < selectedActionPanel.getComponentCount(); i++) {
				selectedActionsWidth += selectedActionPanel.getComponent(i).getPreferredSize().width;
			}
		}

		if (actionsWidth > selectedActionsWidth) {
			selectedActionsWidth = actionsWidth;
		}

		preferredWidth += DIVIDER_WIDTH + titleLabel.getPreferredSize().width + DIVIDER_WIDTH
				+ selectedActionsWidth;

		return preferredWidth;
	}

	protected Dockable getDockable() {
		return dockable;
	}
}
