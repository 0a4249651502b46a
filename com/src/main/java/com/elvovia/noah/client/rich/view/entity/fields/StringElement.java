/*
 * Form element for text fields that picks its editor from the spec. A multi-line StringFieldSpec
 * gets a JBoundTextArea; any other spec gets a JBoundTextField with a formatter built from the
 * optional mask. Refresh pushes the basic field value into whichever editor exists, then applies
 * editable state to the editor and visibility to both editor and label. usesKey lets multi-line
 * editors keep the Enter key.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldMaskSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;

public class StringElement extends AbstractFormElement {
    public StringElement(Form form, EntityFieldSpec fieldSpec) throws NoahException {
        super(form, fieldSpec);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void doRefresh() throws NoahException {
        super.doRefresh();
        
        JComponent component = getEditorComponent();
        Object value = getBasicFieldValue();
        
        // The editor type was chosen by the same isMultiLine test when it was created, so this
        // test picks the matching cast.
        if (isMultiLine()) 
            ((JBoundTextArea) component).setValue(value);
        else 
            ((JFormattedTextField) component).setValue(value);
        component.setEnabled(isFieldEditable());
        boolean visible = isFieldVisible();
        // Visibility applies to the label as well as the editor, while the enabled state applies
        // to the editor only.
        getLabelComponent().setVisible(visible);
        component.setVisible(visible);
    }
    
    /**
     * With no mask, builds a plain DefaultFormatter in insert mode. Otherwise builds a
     * MaskFormatter from the mask spec, setting the placeholder string and the invalid and valid
     * character sets only when the spec gives them.
     */
    @SuppressWarnings("deprecation")
    protected JFormattedTextField.AbstractFormatter createFormatter() throws NoahException {
        NoahContext ctx = getContext();
        JFormattedTextField.AbstractFormatter formatter = null;
        try {
            StringFieldMaskSpec maskSpec = ((StringFieldSpec) getSpec()).getMask();
            if (maskSpec == null) {
                formatter = new DefaultFormatter();
                ((DefaultFormatter) formatter).setOverwriteMode(false);
            }
            else {
                formatter = new MaskFormatter(maskSpec.getMask());
                MaskFormatter mf = (MaskFormatter) formatter;
                if (maskSpec.getPlaceholder() != null)
                    mf.setPlaceholder(maskSpec.getPlaceholder());
                mf.setPlaceholderCharacter(maskSpec.getPlaceholderChar());
                if (maskSpec.getInvalidCharacters() != null)
                    mf.setInvalidCharacters(maskSpec.getInvalidCharacters());
                if (maskSpec.getValidCharacters() != null)
                    mf.setValidCharacters(maskSpec.getValidCharacters());
                mf.setValueContainsLiteralCharacters(maskSpec.containsLiteralChars());
            }
        } catch (Exception e) {
            // Errors go to the context handler instead of being thrown. If the MaskFormatter
            // constructor rejects the mask, or the spec is not a StringFieldSpec, formatter is
            // still null and null is returned.
            ctx.handleException(e);
        }
        return formatter;
    }
    
    /**
     * Any spec that is not a StringFieldSpec counts as single-line.
     */
    protected boolean isMultiLine() {
        boolean multiLine = false;
        EntityFieldSpec fieldSpec = getSpec();
        if (fieldSpec instanceof StringFieldSpec)
            multiLine = ((StringFieldSpec) fieldSpec).isMultiLine();
        return multiLine;
    }

    @Override
    protected JComponent createEditorComponent() throws NoahException {
        JComponent component;
        if (isMultiLine()) {
            component = new JBoundTextArea(this);
        }
        else {
            JFormattedTextField.AbstractFormatter formatter = createFormatter();            
            component = new JBoundTextField(this, formatter);
        }
        return component;
    }
    
    @Override
    public boolean usesKey(KeyEvent evt) {
        boolean uses = false;
        // Only multi-line editors claim a key, and only Enter, so single-line fields return false
        // for every key.
        if (isMultiLine()) 
            if (UITheme.isEnterKey(evt))
                uses = true;
        return uses;
    }
}
