/*
 * Shows a grid of action buttons inside a popup menu placed just below a button. The constructor
 * styles the panel from the viewer theme and sets a BandBorder carrying the localized title. Each
 * call to open rebuilds the grid from the model matrix, wraps the panel in a new popup from the
 * theme and shows it. Every gallery button has this panel as a listener, so any click hides the
 * popup through actionPerformed, while the model itself is handed to the theme's button factory.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;
import com.javadocking.dockable.Dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * Popup menu to select an option from a gallery instead the ribbon.
 * It can be attached to a button instead put a set of options.
 *
 */
public class JRibbonPopupGallery extends JPanel implements ActionListener {
    private static final long serialVersionUID = -941990402067607892L;
    JImagingViewer viewer;
    String name;
    String title;

    /**
     * Row-major matrix; createGrid and refresh take the column count from the first row, so there
     * must be at least one row and every row must be at least that long.
     */
    RibbonActionModel[][] actionModels;
    LinkedHashMap<String, JComponent> actionComponents;

    /**
     * Set by open and cleared by actionPerformed after the popup is hidden.
     */
    JPopupMenu popup;

    public JRibbonPopupGallery(JImagingViewer viewer, String galleryName, String titleKey,
                               RibbonActionModel[][] actionModels) {
        this.viewer = viewer;
        UITheme theme = viewer.getTheme();
        int level = 1;
        theme.getStyle(level, "infoview.container.panel").apply(this);
        this.name = galleryName;
        this.title = StringDictionary.getInstance().getString(titleKey);
        // The outline and title strip use the table selection colour, and the title text is drawn
        // in the panel background colour on top of that strip.
        Color brdColor = theme.getStyle(level, "collectionview.table.selection").getBackground();
        Color bckColor = theme.getStyle(level, "infoview.container.panel").getBackground();
        setBorder(new BandBorder(title, brdColor, bckColor));

        this.actionModels = actionModels;
    }

    public void open(AbstractButton button) {
        // The buttons are recreated from the current actionModels on every open, and a new popup
        // is created each time.
        createGrid(actionModels);
        this.popup = viewer.getTheme().createPopupMenu();
        popup.add(this);
        // Anchored at x 0 and y equal to the button height, so the popup's top edge sits on the
        // button's bottom edge.
        popup.show(button, 0, button.getHeight());
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Discards any previous buttons and removes them from the panel before setting a new
     * GridLayout, so repeated opens do not stack duplicates.
     */
    protected void createGrid(RibbonActionModel[][] actionModels) {
        if (this.actionModels != null) {
            this.actionModels = null;
        }
        if (actionComponents != null) {
            actionComponents.clear();
            actionComponents = null;
            this.removeAll();
            this.validate();
        }
        this.actionModels = actionModels;
        actionComponents = new LinkedHashMap<String, JComponent>(10);
        // For a 2 x 3 matrix this gives GridLayout(2, 3), and buttons are added row by row,
        // filling each row left to right.
        int rows = this.actionModels.length;
        int cols = this.actionModels[0].length;
        setLayout(new GridLayout(rows, cols));
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                addButton(this.actionModels[r][c]);
            }
        }
    }

    protected void addButton(RibbonActionModel action) {
        UITheme theme = viewer.getTheme();
        // Sizes come from the viewer's first ribbon, so gallery buttons match it: a 28 icon gives
        // 28 * 1.4 + 0.5 = 39.7, so 39 pixels.
        JRibbon ribbon = viewer.getRibbon(0);
        int W = ribbon.getButtonWidth();
        int H = ribbon.getButtonHeight();
        int size1 = (int) (W * 1.4 + 0.5);
        int size2 = (int) (H * 1.4 + 0.5);
        AbstractButton button = null;
        if (action.isToggle()) {
            button = theme.createToggleButton(1, false,
                    action.getIcon(W, H),
                    action.getName(), action.getLabelKey(), size1, size2, action);
        } else {
            button = theme.createButton(1, false,
                    action.getIcon(W, H),
                    action.getName(), action.getLabelKey(), null, size1, size2, action);
        }
        button.setToolTipText(button.getText());
        button.setText(null);
        // Lets the gallery close its popup after any button is clicked.
        button.addActionListener(this);

        // Duplicate names in the matrix overwrite this entry, so refresh then reaches only the
        // last button added under that name.
        actionComponents.put(action.getName(), button);
        this.add(button);
    }

    /**
     * Refreshes all the gallery buttons based on the available actions.
     *
     * @param dockable reference to current panel or dialog that has focus.
     */
    public void refresh(Dockable dockable) {
        // Requires createGrid to have run through open, since actionComponents is null until then.
        int rows = actionModels.length;
        int cols = actionModels[0].length;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                RibbonActionModel model = actionModels[r][c];
                JComponent button = actionComponents.get(model.getName());
                button.setVisible(model.isVisible(dockable));
                button.setEnabled(model.isEnabled(dockable));
            }
        }
        // Revalidates and repaints so the visibility and enabled changes show at once.
        this.validate();
        this.repaint();
    }

    public RibbonActionModel[][] getActionModels() {
        return actionModels;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Once cleared, further clicks do nothing until open creates a new popup.
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    /**
     * Border painting a one-pixel outline plus a filled title strip with the title text.
     */
    static class BandBorder implements Border {
        String title;
        Color borderColor;
        Color textColor;
        Insets insets;

        public BandBorder(String title, Color brdColor, Color txtColor) {
            this.title = title;
            this.borderColor = brdColor;
            this.textColor = txtColor;
            // Top inset is BAND_TITLE_HEIGHT + 4 = 20 pixels so content starts below the strip;
            // the other sides get 4.
            this.insets = new Insets(JRibbonBand.BAND_TITLE_HEIGHT + 4, 4, 4, 4);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            // Not opaque because only the outline and the title strip are painted.
            return false;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color bck = g.getColor();
            g.setColor(borderColor);
            // Width - 1 and height - 1 keep the outline inside the component bounds; the strip
            // then fills the full width for 16 pixels.
            g.drawRect(x, y, width - 1, height - 1);
            g.fillRect(x, y, width, JRibbonBand.BAND_TITLE_HEIGHT);
            g.setColor(textColor);
            g.setFont(UITools.getArialFont(Font.BOLD, 11));
            // Baseline at y + 12 keeps the 11-point bold text inside the 16-pixel strip, inset 2
            // pixels from the left.
            g.drawString(title, x + 2, y + 4 + 8);
            g.setColor(bck);
        }
    }
}
