/*
 * Edits a field that picks entities from a set of options, choosing the editor from the spec. A
 * positive visible-row count gives list mode: a multi-selection JBoundList, or otherwise a
 * single-selection JBoundComboBox. A count of zero or less gives a JBoundOptionList with a
 * quick-pick field. doRefresh pushes the field value into whichever editor was built, usesKey
 * reports which keys that editor claims, and onKeyEvent acts on F2, F3 and Shift+Delete for the
 * option list.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.rich.view.entity.fields.options.JBoundComboBox;
import com.elvovia.noah.client.rich.view.entity.fields.options.JBoundList;
import com.elvovia.noah.client.rich.view.entity.fields.options.JBoundOptionList;
import com.elvovia.noah.client.rich.view.entity.fields.options.JBoundQuickPickField;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Class providing a UI element for selecting options
 *
 */
public class OptionsElement extends AbstractFormElement {

	/**
	 * 
	 * @param form
	 * @param fieldSpec
	 * @throws NoahException
	 */
	public OptionsElement(Form form, EntityFieldSpec fieldSpec)
		throws NoahException {
		super(form, fieldSpec);
	}

	/**
	 * @return True when the editor component is a list (or a dropdown), false
	 * when it is a option field or group.
	 *
	 */
	public boolean isList() {

		// Every cast below depends on this test and on allowsMultiSelection, so the spec must not
		// change them after the editor is created.
		return ((OptionsFieldSpec) getSpec()).getVisibleRowsCount() > 0;
	}

	@Override
	protected void doRefresh() throws NoahException {
		super.doRefresh();

		JComponent editor = getEditorComponent();

		final Object value = getFieldValue();

		if (isList()) {
			OptionsFieldSpec fieldSpec = (OptionsFieldSpec) getSpec();

			// In multi-selection mode the field value must be an ArrayList of entities.
			if (fieldSpec.allowsMultiSelection())
				((JBoundList) editor).setValue(
								(ArrayList<? extends Entity>) value);
			else {
				((JBoundComboBox) editor).refresh();

				// When the combo has no null option but the field is null, the field takes the
				// combo's current selection after the refresh, so the field does not stay null
				// while the combo shows an entry.
				if (!fieldSpec.hasNullOption() && value == null) {
					final Entity defaultValue =
							((JBoundComboBox) editor).getValue();

					// Set default value asynchronously

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								// Any failure while storing the default is ignored.
								setFieldValue(defaultValue);
							} catch (Exception ex) {
								// Do nothing
							}
						}
					});
				} else
					((JBoundComboBox) editor).
							setValue((Entity) value);
			}
		} else {
			((JBoundOptionList) editor).setValue((Entity) value);
		}

		editor.setEnabled(isFieldEditable());
		editor.setVisible(isFieldVisible());
	}

	@Override
	protected JComponent createEditorComponent() throws NoahException {
		if (isList()) {
			OptionsFieldSpec fieldSpec = (OptionsFieldSpec) getSpec();

			if (fieldSpec.allowsMultiSelection())
				return createListEditorComponent();
			else
				return createDropDownEditorComponent();

		} else
			return createPopUpEditorComponent();
	}

	protected JComponent createListEditorComponent()
		throws NoahException {

		return new JBoundList(this);
	}

	protected JComponent createDropDownEditorComponent()
		throws NoahException {

		return new JBoundComboBox(this);
	}

	protected JComponent createPopUpEditorComponent()
		throws NoahException {

		return new JBoundOptionList(this);
	}

	@Override
	public boolean usesKey(KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		int mods = evt.getModifiersEx();

		if (isList()) {
			if (!((OptionsFieldSpec) getSpec()).allowsMultiSelection()) {
				if (((JBoundComboBox) getEditorComponent()).
						isPopupVisible()) {
					// With the combo popup open, plain Escape and Enter belong to the popup.
					if (keyCode == KeyEvent.VK_ESCAPE && mods == 0)
						return true;

					if (keyCode == KeyEvent.VK_ENTER && mods == 0)
						return true;
				}
			} else {
				// In multi-selection mode, plain Space toggles list selection and is claimed.
				if (keyCode == KeyEvent.VK_SPACE && mods == 0)
					return true;
			}
		} else {
			JBoundOptionList optionList = (JBoundOptionList) getEditorComponent();

			// For the option list, plain Escape and Enter are claimed only while the quick-pick
			// list is closed; F2 and F3 are claimed always.
			if (keyCode == KeyEvent.VK_ESCAPE && mods == 0 &&
					!optionList.getQuickPickField().isQuickPickListOpen())
				return true;

			if (keyCode == KeyEvent.VK_ENTER && mods == 0 &&
					!optionList.getQuickPickField().isQuickPickListOpen())
				return true;

			if (keyCode == KeyEvent.VK_F2 && mods == 0)
				return true;

			if (keyCode == KeyEvent.VK_F3 && mods == 0)
				return true;
		}

		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent evt) {
		// An event already consumed counts as handled.
		if (evt.isConsumed())
			return true;

		boolean usesKey = false;

		int id = evt.getID();
		int keyCode = evt.getKeyCode();
		int mods = evt.getModifiersEx();

		// Only key releases of non-modifier keys are handled, so pressing Shift, Ctrl or Alt alone
		// does nothing.
		if (id == KeyEvent.KEY_RELEASED &&
				keyCode != KeyEvent.VK_SHIFT &&
				keyCode != KeyEvent.VK_CONTROL &&
				keyCode != KeyEvent.VK_ALT) {
			if (!isList()) {
				JBoundQuickPickField qpField =
						((JBoundOptionList) getEditorComponent()).
									getQuickPickField();

				if (keyCode == KeyEvent.VK_F2 && mods == 0) {
					qpField.updateQuickPickList();
					usesKey = true;

				} else if (keyCode == KeyEvent.VK_F3 && mods == 0) {
					qpField.openPickList();
					usesKey = true;

				} else if (keyCode == KeyEvent.VK_DELETE &&
						mods == InputEvent.SHIFT_DOWN_MASK) {
					qpField.clearOption();
					usesKey = true;
				}
			}
		}

		// A handled key is consumed so other listeners ignore it.
		if (usesKey)
			evt.consume();

		return usesKey;
	}	
}
