/*
 * Swing action for a sub-action entry that carries a name, an optional icon and an arbitrary
 * value; performing it does nothing by itself.
 */
package com.elvovia.noah.client.rich.view.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class DefaultSubAction extends AbstractAction implements SubActionModel.SubAction {

    private static final long serialVersionUID = 9140435775025157863L;
    Object value;

    public DefaultSubAction(String name, Object value) {
        super(name);
        this.value = value;
    }

    public DefaultSubAction(String name, Object value, Icon icon) {
        super(name, icon);
        this.value = value;
    }

    public void actionPerformed(ActionEvent e) {
    	// do nothing here
    }

    /**
     * Overload with no key, distinct from AbstractAction.getValue(String).
     */
    public Object getValue() {
        return value;
    }
}
