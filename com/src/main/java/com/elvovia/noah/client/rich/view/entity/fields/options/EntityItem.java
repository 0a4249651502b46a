/*
 * Action standing for one entity option. It carries the entity's UID and label and uses the label
 * as both the action name and its string form, which ComboBoxCollectionModel compares when
 * matching labels. Performing it forwards to an optional delegate.
 */
package com.elvovia.noah.client.rich.view.entity.fields.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

public class EntityItem extends AbstractAction {
	private static final long serialVersionUID = -5323806346414688824L;
	
	long uid;
    String label;

    ActionListener actionDelegate;

    public EntityItem(long uid, String label) {
        this.uid = uid;
        this.label = label;
        putValue(AbstractAction.NAME, label);
        actionDelegate = null;
    }

    public String getLabel() {
        return label;
    }

    public long getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return label;
    }

    public void setActionDelegate(ActionListener actionDelegate) {
        this.actionDelegate = actionDelegate;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // With no delegate set, performing the action does nothing.
        if (actionDelegate != null)
            actionDelegate.actionPerformed(ae);
    }
}
