package com.elvovia.noah.client.rich.view.entity;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Focus traversal across form elements that skips those that are not editable or not visible; the
 * container must be a Form.
 */
public class FormFocusPolicy
extends FocusTraversalPolicy {

	static FormFocusPolicy instance = new FormFocusPolicy();


	public static FormElement getFirstElement (Form f) {

		FormElement first = f.getFirstFormElement();
		if (first == null) {
			return null;
		}

		// Move forward to first visible and editable form element
		FormElement fe = first;

		// Stops after one full cycle; when no element qualifies, the first element is returned
		// anyway.
		do {
			// Skip elements that are not editable, or not visible
			boolean skip = true;

			try {
				if (fe.isFieldEditable() && fe.isFieldVisible()) {
					skip = false;
				}
			}
			catch (Exception e) {}

			if (skip) {
				fe = f.getNextFormElement (fe);
			}
			else {
				break;
			}
		}
		while (fe != first);

		return fe;
	}


	public static FormElement getElementAfter (Form f, FormElement e) {

		if (e == null) {
			return null;
		}

		FormElement fe = f.getNextFormElement(e);

		// When no other element qualifies, the walk returns e itself; a null successor ends it
		// with null.
		while (fe != null && fe != e) {
			// Skip elements that are not editable, or not visible
			boolean skip = true;

			try {
				if (fe.isFieldEditable() && fe.isFieldVisible()) {
					skip = false;
				}
			}
			catch (Exception ie) {}

			if (skip) {
				fe = f.getNextFormElement (fe);
			}
			else {
				break;
			}
		}

		return fe;
	}


	public static FormElement getElementBefore (Form f, FormElement e) {

		if (e == null) {
			return null;
		}

		FormElement fe = f.getPreviousFormElement(e);

		// There is no null check, so the previous-element chain must lead back to e.
		while (fe != e) {
			// Skip elements that are not editable, or not visible
			boolean skip = true;

			try {
				if (fe.isFieldEditable() && fe.isFieldVisible()) {
					skip = false;
				}
			}
			catch (Exception ie) {}

			if (skip) {
				fe = f.getPreviousFormElement (fe);
			}
			else {
				break;
			}
		}

		return fe;
	}


	public static FormElement getLastElement (Form f) {

		FormElement last = f.getLastFormElement();
		if (last == null) {
			return null;
		}

		// Move backward to last visible and editable form element
		FormElement fe = last;

		// Stops after one full cycle; when no element qualifies, the last element is returned
		// anyway.
		do {
			// Skip elements that are not editable, or not visible
			boolean skip = true;

			try {
				if (fe.isFieldEditable() && fe.isFieldVisible()) {
					skip = false;
				}
			}
			catch (Exception e) {}

			if (skip) {
				fe = f.getPreviousFormElement (fe);
			}
			else {
				break;
			}
		}
		while (fe != last);

		return fe;
	}


	public static FormFocusPolicy getInstance() {
		return instance;
	}


	protected FormFocusPolicy() {
		super();
	}


	// FocusTraversalPolicy
	public Component getComponentAfter(Container aContainer,
			Component aComponent) {

		// Components not bound to a form element get no successor from this policy.
		if (!BoundComponent.class.isAssignableFrom(aComponent.getClass())) {
			return null;
		}

		FormElement ne = getElementAfter(
				(Form) aContainer, ((BoundComponent) aComponent).getElement()
		);

		return ne != null ? ne.getEditorComponent() : null;
	}


	public Component getComponentBefore(Container aContainer,
			Component aComponent) {

		if (!BoundComponent.class.isAssignableFrom(aComponent.getClass())) {
			return null;
		}

		FormElement ne = getElementBefore(
				(Form) aContainer, ((BoundComponent) aComponent).getElement()
		);

		return ne != null ? ne.getEditorComponent() : null;
	}


	public Component getFirstComponent(Container aContainer) {

		FormElement fe = getFirstElement((Form) aContainer);

		return fe != null ? fe.getEditorComponent() : null;
	}


	public Component getLastComponent(Container aContainer) {

		FormElement fe = getLastElement((Form) aContainer);

		return fe != null ? fe.getEditorComponent() : null;
	}


	public Component getDefaultComponent(Container aContainer) {
		// No default component is offered.
		return null;
	}
}
