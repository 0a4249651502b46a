package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.rich.view.entity.fields.OptionsElement;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * A combo box suitable to hold an options field.
 * 
 */
public class JBoundComboBox extends JComboBox implements BoundComponent, ItemListener {

    private static final long serialVersionUID = -2995721796428087535L;

    OptionsElement element;

    boolean ignoreStateChange;

    transient EntityCollection optionsCollection;

    /**
     * Construct a bound combo box for the given element
     * @param element a FormElement for an options type entity field.
     */
    public JBoundComboBox(OptionsElement element) {
        super();
        this.element = element;
        this.ignoreStateChange = false;
        // The item listener is added only after the first model is loaded, so the selection set
        // while the model is built is never written back into the entity field.
        determineWidth();
        loadOptions();
        addItemListener(this);
        setStyle();
    }

    /**
     * Create a combo box model, and set it, when the options collection
     * supplied by the options collection view spec of the field has changed.
     *
     * @return the text of the previously selected item, or null
     */
    protected String loadOptions(){
        OptionsFieldSpec optionsSpec = (OptionsFieldSpec)element.getSpec();
        NoahContext context = element.getContext();
        String selectedText = null;
        try {
            Entity baseEntity = element.getEntity();
            EntityCollection ec = (EntityCollection)optionsSpec.getOptionsCollectionViewSpec().getInfoSource(context, baseEntity);
            // The model is rebuilt only when the info source returns a different collection
            // instance (a reference comparison). If it returns the same instance, the current
            // model and selection stay and null is returned.
            if (ec != optionsCollection) {
                this.optionsCollection = ec;
                // The text of the old selection is captured before the model is replaced, so
                // refresh can hand it to the new model.
                if (getModel() != null && getModel() instanceof ComboBoxCollectionModel) {
                    Object value = ((ComboBoxCollectionModel)getModel()).getSelectedItem();
                    selectedText = value != null ? value.toString() : null;
                }
                setModel(new ComboBoxCollectionModel(context, this.optionsCollection, baseEntity, optionsSpec));
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown, so construction and refresh carry on.
            context.logException(e);
        }
        return selectedText;
    }

    public void refresh() {
        // The value is null when the options collection did not change, or when nothing was
        // selected before.
        String value = loadOptions();
        if (getModel() != null && getModel() instanceof ComboBoxCollectionModel)
            ((ComboBoxCollectionModel)getModel()).refresh(element.getContext(), value);
    }

    /**
     * Create a prototype display value string of width (in characters) as defined in the spec.
     */
    protected void determineWidth() {
        // The prototype holds one 'O' per spec width unit; a width of 10 gives "OOOOOOOOOO". A
        // negative width throws NegativeArraySizeException.
        char[] fill = new char[element.getSpec().getWidth()];
        Arrays.fill(fill, 'O');
        setPrototypeDisplayValue(new String(fill));
    }

    /**
     * All styling done by the theme object. TODO:make prettier combo with
     * button at the left
     */
    protected void setStyle() {
        EntityView view = element.getForm().getEntityView();
        view.getViewContainer().getClientFrame().getTheme().getStyle(view.getLevel(), "entityview.dropdown").apply(this);
    }

    /**
     * Set the current field value of a given entity
     *
     * @param entity the entity that has just been loaded
     */
    public void setValue(Entity entity) {
        if (getModel() != null && getModel() instanceof ComboBoxCollectionModel) {
            try {
                ComboBoxCollectionModel cm = (ComboBoxCollectionModel)getModel();
                // The flag makes the listener ignore the SELECTED event that setSelectedEntity may
                // fire. The finally block clears it again, so a call that fires no event cannot
                // swallow the next user selection.
                ignoreStateChange = true;
                cm.setSelectedEntity(element.getContext(), entity);
            } finally {
                ignoreStateChange = false;
            }
        }
    }

    /**
     * Get the currently selected entity
     *
     * @exception NoahException lower layers may throw this exception.
     */
    public Entity getValue() throws NoahException {
        // This assumes the model is a ComboBoxCollectionModel; any other model throws
        // ClassCastException.
        ComboBoxCollectionModel cm = (ComboBoxCollectionModel)getModel();
        return cm.getSelectedEntity(element.getContext());
    }

    /**
     * ItemListener implementation. On selection of a value, set this value
     * as the field value of the entity.
     */
    public void itemStateChanged(ItemEvent e) {
        if (getModel() != null && getModel() instanceof ComboBoxCollectionModel) {
            // DESELECTED events for the previous item are ignored, so each change writes the field
            // once.
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            if (ignoreStateChange) {
                ignoreStateChange = false; // expect only one selected event when ignoring
                return;
            }
            boolean failed = false;
            Entity oldValue = null;
            try {
                // The old value is read before the new one is set, so the display can be restored
                // if setFieldValue throws.
                oldValue = (Entity)element.getFieldValue();
                ComboBoxCollectionModel cm = (ComboBoxCollectionModel)getModel();
                Entity newValue = cm.getSelectedEntity(element.getContext());
                element.setFieldValue(newValue);
            } catch (Exception ex) {
                failed = true;
                /**
                 * In case the containing entity decided not to keep the change,
                 * set back the old value without notifying the containing entity.
                 * Otherwise the displayed value might differ from the value
                 * hold by the containing entity, a dangerous situation.
                 */
                ignoreStateChange = true;
                setValue(oldValue);
            } finally {
                // This runs on success and on failure; the flag tells the element which case
                // applies.
                element.showMessages(failed);
                /**
                 * The focus is asked back when an exception occured during
                 * a setFieldValue.
                 */
                if (failed) {
                    // The request is deferred so it runs after the current item event has been
                    // handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            requestFocusInWindow();
                        }
                    });
                }
            }
        }
    }

    /**
     * FormElement implementation
     */
    public FormElement getElement() {
        return element;
    }
}
