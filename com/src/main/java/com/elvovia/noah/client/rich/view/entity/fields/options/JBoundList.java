package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.rich.view.entity.fields.OptionsElement;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of options with a check box for each option, inside a scroll pane.
 * The width is determined by the width in the spec.
 *
 */
public class JBoundList extends JScrollPane implements
        BoundComponent, ListSelectionListener, FocusListener {

    private static final long serialVersionUID = 4043149002441773621L;

    /**
     * The FormElement of which this list is a part.
     */
    OptionsElement element;

    /**
     * The list itself
     */
    JListComponent list;

    /**
     * Where the checkboxes and the ListSelectionModel are made consistent.
     */
    CheckListManager checkListManager;

    public JBoundList(OptionsElement element) {
        super();
        this.element = element;
        // The components must exist first, because loadOptions reads the list and the selection
        // reads checkListManager.
        createComponents();
        loadOptions();
        // refresh loads the options again and marks the selection. The listener on the check marks
        // is added afterwards, so this initial marking does not write the field.
        refresh();
        checkListManager.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Determine the width of the list by "measuring" the fixed string. The
     * height is based on the row height and the number of lines.
     */
    protected void determineSize() {
        char[] chars = new char[element.getSpec().getWidth()];
        Arrays.fill(chars, 'O');
        list.setPrototypeCellValue(new String(chars));
        // Width is the prototype cell width plus twice the checkbox width; a cell of 80 with a
        // checkbox of 16 gives 112.
        int width = list.getFixedCellWidth() + checkListManager.getCheckboxWidth() * 2;
        int lineHeight = element.getForm().getDefaultEditSize(1).height;
        // Height is the spec line count times the default line height plus 4; 5 lines of 20 give
        // 104.
        int height = element.getSpec().getHeight() * lineHeight + 4;
        setPreferredSize(new Dimension(width, height));
    }

    /**
     * Build the component. Special cellrenderer was taken care of by a separate
     * class.
     */
    protected void createComponents() {
        EntityView view = element.getForm().getEntityView();
        UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        int level = view.getLevel();
        list = new JListComponent();
        checkListManager = new CheckListManager(list, theme, level);
        theme.getStyle(level, "entityview.list").apply(list);
        list.addFocusListener(this);
        setViewportView(list);
        theme.applyScrollPaneStyle(this, level);

        // This needs checkListManager for the checkbox width, so it must follow its creation.
        determineSize();

        /**
         * Focus gained by the scroll pane is passed on to the list.
         */
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                JBoundList.this.list.requestFocus();
            }

            public void focusLost(FocusEvent e) {
            }
        });
    }

    /**
     * Aftr refreshing the options collection, the check marks still have to be
     * retrieved from the field. FixMe: still very awkward getting back the
     * selected indices in a new list!
     */
    public void refresh() {
        ListSelectionModel selectionModel = checkListManager.getSelectionModel();
        ArrayList<EntityItem> list = loadOptions();
        selectionModel.clearSelection();
        ListModel model = this.list.getModel();
        if (model != null && model instanceof ListCollectionModel) {
            ListCollectionModel lm = (ListCollectionModel)model;
            // The model refresh runs before the rows are compared against the earlier items.
            lm.refresh(element.getContext());
            lm = (ListCollectionModel)model;
            int rows = lm.getSize();
            for (int i = 0; i < rows; i++) {
                // Here list is the local item list returned by loadOptions, which shadows the
                // field. It is null when no new model was set, and then no row is marked.
                if (list != null && list.contains(lm.getElementAt(i)))
                    selectionModel.addSelectionInterval(i, i);
            }
        }
    }

    /**
     * Get entity list of selected values. FixMe: do something nicer with
     * ListSelectionModel.
     *
     * @return A ArrayList of selected entities retrieved direct from the list
     *         of options, so directly related to the entity view data.
     */
    protected ArrayList<? extends Entity> getSelectedEntities(ListSelectionEvent e) throws NoahException {
        ArrayList<Entity> entities = new ArrayList<Entity>(20);
        ListModel model = list.getModel();
        if (model != null && model instanceof ListCollectionModel) {
            ListSelectionModel selectionModel = checkListManager.getSelectionModel();
            ListCollectionModel lm = (ListCollectionModel)model;
            int rows = lm.getSize();
            NoahContext context = element.getContext();
            for (int i = 0; i < rows; i++) {
                // Only the selection model decides whether a row counts as selected.
                boolean selected = selectionModel.isSelectedIndex(i);
                if (selected)
                    entities.add(lm.getItemEntity(context, (EntityItem)lm.getElementAt(i)));
            }
        }
        return entities;
    }

    /**
     * Get the list of selected items, needed for restoring the selection
     * after the list has been refreshed.
     *
     * @return the selected items
     */
    protected ArrayList<EntityItem> getSelectedItems() {
        ArrayList<EntityItem> entities = new ArrayList<EntityItem>(20);
        ListModel model = list.getModel();
        if (model != null && model instanceof ListCollectionModel) {
            ListSelectionModel selectionModel = checkListManager.getSelectionModel();
            ListCollectionModel lm = (ListCollectionModel)model;
            int rows = lm.getSize();
            for (int i = 0; i < rows; i++) {
                // Items are kept rather than indices, because indices do not carry over to a newly
                // built model.
                if (selectionModel.isSelectedIndex(i))
                    entities.add((EntityItem)lm.getElementAt(i));
            }
        }
        return entities;
    }

    /**
     * Set the model created with the parent entity as the parent of the
     * collection
     *
     * @return the items selected before the new model was set, or null
     */
    protected ArrayList<EntityItem> loadOptions() {
    	
        OptionsFieldSpec optionsSpec = (OptionsFieldSpec)element.getSpec();
        NoahContext context = element.getContext();
        ArrayList<EntityItem> selectedItems = null;
        try {
            Entity baseEntity = element.getEntity();
            EntityCollection ec = (EntityCollection)optionsSpec.getOptionsCollectionViewSpec().getInfoSource(context, baseEntity);
            // A null collection leaves the current model in place and returns null. Unlike the
            // combo box, any non-null result builds a new model, even when it is the same
            // collection.
            if (ec != null) {
                // The selection must be read before setModel replaces the model it belongs to.
                selectedItems = getSelectedItems();
                ListCollectionModel lm = new ListCollectionModel(context, ec, baseEntity, optionsSpec);
                list.setModel(lm);

            }
        } catch (Exception e) {
            // Failures are logged, not rethrown.
            context.logException(e);
        }
        return selectedItems;
    }

    /**
     * Set the current field value
     *
     * @param linkedEntities the entities to show as selected
     */
    public void setValue(ArrayList<? extends Entity> linkedEntities) {
        ListModel model = list.getModel();
        if (model != null && model instanceof ListCollectionModel) {
            ListSelectionModel selectionModel = checkListManager.getSelectionModel();
            selectionModel.removeListSelectionListener(this);
            // The selection is cleared first, so a null or empty list leaves no option checked.
            selectionModel.clearSelection();
            if (linkedEntities != null) {
                // Options are matched by UID rather than by object identity, so entities from
                // another load still match their rows.
                HashSet<Object> uids = new HashSet<Object>(linkedEntities.size());
                for (Entity entity : linkedEntities) {
                    uids.add(entity.getUID());
                }
                ListCollectionModel lm = (ListCollectionModel)model;

                int rows = lm.getSize();
                for (int i = 0; i < rows; i++) {
                    if (uids.contains(((EntityItem)lm.getElementAt(i)).getUID()))
                        selectionModel.addSelectionInterval(i, i);
                }
            }
            selectionModel.addListSelectionListener(this);
        }
    }

    /**
     * FormElement implementation
     */
    public FormElement getElement() {
        return element;
    }

    /**
     * ListSelectionListener implementation. Set the selected entities as the
     * field value of the entity.
     */
    public void valueChanged(ListSelectionEvent event) {
        ListModel model = list.getModel();
        if (model != null && model instanceof ListCollectionModel) {
            // Events fired while the selection is still adjusting are skipped; only the final
            // event writes the field.
            if (event.getValueIsAdjusting())
                return;
            boolean failed = false;
            ArrayList<Entity> oldValue = null;
            try {
                // The old value is read first, so the display can be reset if the write fails.
                oldValue = (ArrayList<Entity>)element.getFieldValue();
                element.setFieldValue(getSelectedEntities(event));
            } catch (Exception e) {
                failed = true;
                /**
                 * In case the containing entity decided not to keep the change,
                 * set back the old value without notifying the containing entity.
                 * Otherwise the displayed value might differ from the value
                 * hold by the containing entity, a dangerous situation.
                 */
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
                    // The request is deferred so it runs after the current selection event has
                    // been handled.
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
     * FocusListener implementation. Shifts focus to the list, and passes the
     * gained focus on to the element.
     */
    public void focusGained(FocusEvent e) {
        list.requestFocus();
        element.focusGained(e);
    }

    /**
     * FocusListener implementation. Stores the selected entities in the field
     * and passes the focus loss on to the element.
     */
    public void focusLost(FocusEvent e) {
        try {
            // Any failure here is dropped, so element.focusLost below is always reached.
            element.setFieldValue(getSelectedEntities(null));
        } catch (Exception ex) {
        }
        element.focusLost(e);
    }

    /**
     * The list containing the options. Implements BoundComponent to retrieve
     * the correct element.
     */
    protected class JListComponent extends JList implements BoundComponent {

        private static final long serialVersionUID = -2058718147910492614L;

        public JListComponent() {
            super();
        }

        public FormElement getElement() {
            // This returns the outer element, so lookups through the inner list resolve to the
            // same form element.
            return element;
        }
    }
}
