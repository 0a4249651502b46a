/*
 * Groups action models into a band whose buttons are built with the owning task's theme and then
 * placed into that task, keeping models and buttons in two insertion-ordered maps keyed by action
 * name. addAction creates each button, and refresh later asks every model for its visibility and
 * enabled state against a dockable. When the band or its task is in radio mode, the band listens
 * to its own toggle buttons: actionPerformed deselects the other toggles of this band and, if the
 * task flag is set, calls resetBandToggles on every other band of the task.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Container used to group a set of actions on a ribbon. Toggle buttons inside a band can be configured to act as
 * radio buttons instead of real toggle.
 *
 * @see com.elvovia.medical.imaging.view.ribbon.JRibbonTask
 * @see com.elvovia.medical.imaging.view.ribbon.JRibbon
 */
public class JRibbonBand implements ActionListener {
    private static final long serialVersionUID = -996215522650714882L;
    /**
     * Height of a band title strip; JRibbonPopupGallery.BandBorder uses it both for the painted
     * strip and for its top inset.
     */
    static final int BAND_TITLE_HEIGHT = 16;
    static final int BAND_MARGIN = 4;
    /** Task container */
    JRibbonTask task;
    /** Reference name */
    String name;
    /** Title text defined by a localization key */
    String title;
    /** Actions associated to the band (buttons) */
    LinkedHashMap<String, RibbonActionModel> actionModels;
    /**
     * Keyed by the same action name as actionModels; refresh, resetBandToggles and actionPerformed
     * look buttons up by model name, so both maps must receive the same keys.
     */
    LinkedHashMap<String, JComponent> actionComponents;

    /**
     * Flag to indicate if band must have only one toggle button selected.
     */
    boolean togglesAsRadioButtons;

    public JRibbonBand(JRibbonTask task, String name, String titleKey, boolean togglesAsRadioButtons) {
        this.task = task;
        this.name = name;
        // The title is resolved once, here, from the localization key.
        this.title = StringDictionary.getInstance().getString(titleKey);
        actionModels = new LinkedHashMap<String, RibbonActionModel>(10);
        actionComponents = new LinkedHashMap<String, JComponent>(10);
        this.togglesAsRadioButtons = togglesAsRadioButtons;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Adds a new action model to the band and creates a new button inside linked task.
     *
     * @param action model with button information to be created.
     */
    public void addAction(RibbonActionModel action) {
        UITheme theme = task.getTheme();
        int level = task.getThemeLevel();
        // A model whose name is already present replaces the earlier entry here and in
        // actionComponents below.
        actionModels.put(action.getName(), action);

        int W = task.getRibbon().getButtonWidth();
        int H = task.getRibbon().getButtonHeight();
        // Buttons are 1.4 times the icon size, rounded to the nearest pixel: a 24 icon gives 24 *
        // 1.4 + 0.5 = 34.1, so 34; a 32 icon gives 45.3, so 45.
        int size1 = (int) (W * 1.4 + 0.5);
        int size2 = (int) (H * 1.4 + 0.5);

        AbstractButton button = null;
        if (action.isToggle()) {
            button = theme.createToggleButton(level, false,
                    action.getIcon(W, H),
                    action.getName(), action.getLabelKey(), size1, size2, action);
            // The radio listener is attached only when the band or the task flag is set; otherwise
            // the toggle works independently of the others.
            if (togglesAsRadioButtons || task.useTogglesAsRadioButtons()) {
                button.addActionListener(this);
            }
        } else {
            button = theme.createButton(level, false,
                    action.getIcon(W, H),
                    action.getName(), action.getLabelKey(), null, size1, size2, action);
        }
        // The theme gives the button a text from the label key; it is moved into the tooltip
        // before being cleared so the button shows only its icon.
        button.setToolTipText(button.getText());
        button.setText(null);

        actionComponents.put(action.getName(), button);
        // The task decides whether the button is added directly or wrapped as a draggable
        // dockable.
        task.addButtonDockable(action.getName(), button);
    }

    /**
     * Applies each model's own visibility and enabled rules for the given dockable to the button
     * stored under the model's name.
     */
    public void refresh(Dockable dockable) {
        for (RibbonActionModel model : actionModels.values()) {
            JComponent button = actionComponents.get(model.getName());
            button.setVisible(model.isVisible(dockable));
            button.setEnabled(model.isEnabled(dockable));
        }
    }

    public JRibbonTask getTask() {
        return task;
    }

    public RibbonActionModel getAction(String actionName) {
        return actionModels.get(actionName);
    }

    public JComponent getComponent(String id) {
        return actionComponents.get(id);
    }

    /**
     * Deselects every toggle of this band; setSelected fires no ActionEvent, so this does not
     * re-enter actionPerformed on any band.
     */
    protected void resetBandToggles() {
        for (RibbonActionModel model : actionModels.values()) {
            JComponent button = actionComponents.get(model.getName());
            if (model.isToggle()) {
                ((JToggleButton) button).setSelected(false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (RibbonActionModel model : actionModels.values()) {
            JComponent button = actionComponents.get(model.getName());
            if (model.isToggle()) {
                if (button != e.getSource()) {
                    ((JToggleButton) button).setSelected(false);
                }
            }
        }
        // With only the band flag set, exclusivity stays inside this band; the task flag extends
        // it to toggles in all other bands of the task.
        if (task.useTogglesAsRadioButtons()) {
            Iterator<JRibbonBand> iter = task.getBands();
            while (iter.hasNext()) {
                JRibbonBand band = iter.next();
                if (band != this) {
                    band.resetBandToggles();
                }
            }
        }
    }
}
