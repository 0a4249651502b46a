/*
 * Form element that edits a field with a password box built by createEditorComponent. Each refresh
 * pushes the current field value into that box, then applies the field's editable and visible
 * state.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahException;

import javax.swing.JComponent;

public class PasswordElement extends AbstractFormElement {
    public PasswordElement(Form form, EntityFieldSpec fieldSpec) throws NoahException {
        super(form, fieldSpec);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void doRefresh() throws NoahException {
        super.doRefresh();
        
        // The cast holds because createEditorComponent below returns a JBoundPasswordField.
        JBoundPasswordField component = (JBoundPasswordField) getEditorComponent();
        Object value = getFieldValue();
        component.setValue(value);
        
        component.setEnabled(isFieldEditable());
        // Only the editor's visibility follows the field here; the label component is not touched.
        boolean visible = isFieldVisible();
        component.setVisible(visible);
    }

    @Override
    protected JComponent createEditorComponent() throws NoahException {
        return new JBoundPasswordField(this);
    }
}
