/*
 * Lets an editor component report the form element it belongs to, for key dispatch and focus
 * tracking.
 */
package com.elvovia.noah.client.rich.view.entity;

public interface BoundComponent {
	public FormElement getElement();
}
