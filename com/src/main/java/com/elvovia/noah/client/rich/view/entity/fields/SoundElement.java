/*
 * Form element that edits a sound field with a JSoundRecorder. Refresh either loads the field's
 * sound into the recorder or resets it to empty, then applies editable and visible state. Dispose
 * releases the recorder before the base element's own cleanup runs.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.media.sound.MemorySoundMedia;

import javax.swing.JComponent;

public class SoundElement extends AbstractFormElement {
    public SoundElement(Form form, EntityFieldSpec fieldSpec) throws NoahException {
        super(form, fieldSpec);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void doRefresh() throws NoahException {
        super.doRefresh();
        
        JSoundRecorder component = (JSoundRecorder) getEditorComponent();
        Object value = getFieldValue();
        // A null value leaves the recorder with no sound: playback stops, the buttons are
        // disabled and the times read 00:00.
        if (value != null)
            component.open((MemorySoundMedia) value);
        else {
            component.recorder.stop();
            component.media = null;
            component.playDurationLabel.setText("00:00");
            component.recDurationLabel.setText("00:00");
        }
        component.setEnabled(isFieldEditable());
        boolean visible = isFieldVisible();
        component.setVisible(visible);
    }

    @Override
    protected JComponent createEditorComponent() throws NoahException {
        return new JSoundRecorder(this);
    }
    
    @Override
    public void dispose() {
        JSoundRecorder component = (JSoundRecorder) getEditorComponent();
        // When getEditorComponent returns null, recorder cleanup is skipped and only the base
        // dispose runs.
        if (component != null)
            component.dispose();
        super.dispose();
    }
}
