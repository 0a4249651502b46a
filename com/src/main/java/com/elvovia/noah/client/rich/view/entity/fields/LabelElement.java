package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahException;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Class providing a UI element for a plain label
 *
 */
public class LabelElement extends AbstractFormElement {

	public LabelElement(Form form, EntityFieldSpec fieldSpec)
		throws NoahException {
		super(form, fieldSpec);
	}

	@Override
	protected void doRefresh() throws NoahException {
		super.doRefresh();

		JLabel label = (JLabel) getEditorComponent();

		// A null field value shows as empty text; otherwise its toString() is shown as is.
		Object value = getFieldValue();
		label.setText(value != null ? value.toString() : "");
		label.revalidate();

		// The label's enabled look follows field editability.
		label.setEnabled(isFieldEditable());
		label.setVisible(isFieldVisible());
	}

	@Override
	protected JComponent createEditorComponent() throws NoahException {

		return new JLabel("");
	}
}
