/*
 * Replacement, written for this project, of com.l2fprod.common.beans.editor.ComboBoxPropertyEditor: a property
 * editor choosing the value from a fixed list in a combo box.
 */
package com.l2fprod.common.beans.editor;

import java.awt.Component;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;

public class ComboBoxPropertyEditor extends PropertyEditorSupport {
	private final JComboBox<Object> combo = new JComboBox<>();

	public ComboBoxPropertyEditor() {
		combo.addActionListener(e -> {
			if (combo.getSelectedItem() != null && !combo.getSelectedItem().equals(getValue()))
				super.setValue(combo.getSelectedItem());
		});
	}

	public void setAvailableValues(Object[] values) {
		combo.removeAllItems();
		for (Object value : values)
			combo.addItem(value);
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		combo.setSelectedItem(value);
	}

	@Override
	public boolean supportsCustomEditor() {
		return true;
	}

	@Override
	public Component getCustomEditor() {
		return combo;
	}
}
