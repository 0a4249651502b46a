package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.collection.FilterOperator;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.rich.view.entity.fields.OptionsElement;
import com.elvovia.noah.client.rich.view.entity.fields.TextFieldContextMenu;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This is a QuickPick aid field used for Options Fields (Many-to-One associations).
 * It is a formatted text field that allows you to enter part of the name of the entity 
 * on the target collection, and displays a pop-up list with entities matching that
 * name.
 * 
 */

public class JBoundQuickPickField  extends JFormattedTextField implements BoundComponent, ActionListener, DocumentListener {

    private static final long serialVersionUID = -1053057543157997774L;
    OptionsElement element;
    EntityFieldRef labelField;
    Entity selectedEntity;
    int maxPickListSize;
    boolean isQuickPickListOpen;
    StringFieldSpec.TextConverter textConverter;

    static final String EMPTY = "";
    
    /**
     * getOptionsCollection is called for its side effect of setting labelField, which
     * setSelectedEntity and the pick list need to read labels. Its return value is discarded here.
     */
    public JBoundQuickPickField (OptionsElement element) throws NoahException {
        this.element = element;

        // Initializes the collection and label field
        getOptionsCollection();
        
        // Set up default options
        selectedEntity = null;

        // Add listener for changes to the text so the value can be cleared
        getDocument().addDocumentListener(this);
        
        // Set the behaviour for lost focus. When the user navigates away, commit
        // the entered value, or revert back to last valid value if it is invalid
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT); 
                  
        // Add text converter to the key listener for this field
        textConverter = ((OptionsFieldSpec) element.getSpec()).getTextConverter();
        if (textConverter != null) {
            // Each typed character is converted as it is typed. commitEdit converts the whole text
            // again, which also covers pasted text.
            addKeyListener (new KeyAdapter() {
               @Override
               public void keyTyped (KeyEvent event) {
                   event.setKeyChar(textConverter.convertChar(event.getKeyChar()));
               }
            });
        }

        // Add the context (right-click) menu to the field, but no scroll menu 
        addMouseListener (new TextFieldContextMenu (element.getTheme(),this,false));

    }
    
    /**
     * Returns null when the info source cannot be resolved. The exception is logged, not thrown.
     * labelField is only replaced when a collection is found, so it otherwise keeps its earlier
     * value.
     */
    protected EntityCollection getOptionsCollection () throws NoahException {
        NoahContext context = element.getContext();
        OptionsFieldSpec spec = (OptionsFieldSpec) element.getSpec();
        EntityCollection collection = null;
        
        try {
            Entity entity = element.getEntity();
            collection = (EntityCollection) spec.getOptionsCollectionViewSpec().getInfoSource(context,entity);
        }
        catch (Exception e) {
            context.logException(e);
        }
        
        // Get the underlying field in the entity collection
        if (collection != null)
                labelField = EntityFields.getField (collection.getEntityClass(), spec.getLabelField());
        
        return collection; 
    }

    public void clearOption () {
        NoahContext context = element.getContext();
        try {
            setSelectedEntity(null,true);
        } catch (Exception e) {
            context.logException(e);
        }
    }
    
    /**
     * Resolves the field's text to an entity and stores it in the element. An entity already
     * chosen (from the list, the dialog or setSelectedEntity) wins over the text. Empty text
     * commits null, which clears the option.
     */
    @Override
    public void commitEdit() throws ParseException {
        NoahContext context = element.getContext();
        OptionsFieldSpec spec = (OptionsFieldSpec) element.getSpec();
        boolean errors = false;

        try {
            Entity selected = null;
            
            // If we have a selected entity, we set it before 
            // trying to search the text entered in the field
            if (selectedEntity != null)
                selected = selectedEntity;
            else {

                String text = getText();
                if (text != null && !text.equals(EMPTY)) {

                    // If a text converter is available to this field, this will sanitise
                    // the current text (eg. force to uppercase) 
                    if (textConverter != null)
                        text = textConverter.convertText(text);

                    // Attempt to locate the text. This queries the collection matching
                    // the value of the option field with what was typed.
                    EntityCollection collection = getOptionsCollection();
                    EntityFindConstraints c = collection.createConstraints(context);
                    c.setExpression(c.eq(context,spec.getLabelField(),text));
                    // The result is accepted only when exactly one entity matches the converted
                    // text. Any other count is passed to handleException with the field label and
                    // collection title.
                    EntityFindSet set = collection.findEntities(context,c,1,2,1,false);
    
                    if (set.getSize() == 1) // If found use that entity, else if not found...
                        selected = set.getEntityAt(context,1);
                    else // Signal an error
                        context.handleException("CLI0010", new String[] {element.getLabelText(), collection.getTitle()});

                }
            }
            element.setFieldValue(selected);
        }
        catch (Exception e) {
            errors = true;
            // Every failure is turned into a ParseException. This lets COMMIT_OR_REVERT restore
            // the last valid text when focus is lost.
            throw new ParseException(EMPTY,0);
        }
        finally {
            // Messages are shown on both success and failure. On failure, focus is requested later
            // with invokeLater so that it runs after the event currently being handled.
            element.showMessages(errors);
            if (errors)
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()	{
                        JBoundQuickPickField.this.requestFocusInWindow();
                    }
                });
        }
        
        // Only reached when no exception was thrown above.
        super.commitEdit();

    }
    
    
    ////////////////////////////////////
    //                                //
    // ActionListener implementation. //
    //                                //
    ////////////////////////////////////

    @Override
    public void actionPerformed(ActionEvent event) {
        // Triggered because someone selected an item in the QuickPick list
        Object source=event.getSource();
        if (source instanceof JMenuItem) {
            // Menu items built by updateQuickPickList carry an EntityItem action, so its UID
            // identifies the chosen entity.
            EntityItem action = (EntityItem) ((JMenuItem) event.getSource()).getAction();
            NoahContext context = element.getContext();
        
            // Set the entity to what was selected from the pick list
            try {
                setSelectedEntity(getOptionsCollection().getEntity(context, action.getUID()),true);
            } catch (Exception e) {
                context.logException(e);
            }
        }
        else 
            if (source instanceof JButton) {
                String name = ((JButton)source).getName();
                // Button names select the behaviour. Buttons with any other name are ignored.
                if (name.equals("entity.pickOption"))
                    openPickList();
                else
                    if (name.equals("entity.clearOption"))
                        clearOption();
            }
            
        
    }
    
    ///////////////////////////////////
    //                               //
    // JBoundQuickPickField members  //
    //                               //
    ///////////////////////////////////

    public Entity getSelectedEntity () {
        return selectedEntity;
    }
    
    /**
     * Shows the entity's label and, when commit is true, stores the entity in the element. If that
     * commit fails, the previous entity is restored with commit false, so the recovery cannot
     * recurse, and is then committed directly.
     */
    public void setSelectedEntity (Entity selectedEntity, boolean commit) throws NoahException {
    	NoahContext context = element.getContext();
    	
    	Entity previousEntity = this.selectedEntity;
    	
        // setText fires document events that reset selectedEntity to null. For that reason the new
        // entity is assigned only after the text is set. A null entity or missing labelField
        // clears the text.
        setText ((selectedEntity!=null&&labelField!=null)?(String)labelField.getValue(context,selectedEntity):null);
        this.selectedEntity = selectedEntity;
        
        if (commit) {
        	try {
        		commitEdit();
        	} catch (Exception e) {
        		
        		// Restore last valid value
        		setSelectedEntity(previousEntity,false);
        		try {
        			commitEdit();
        		} catch (Exception e2) {
        			context.logException(e2);
        		}

        		element.showMessages(true);
        		context.logException(e);
        	}
        }
        
        // Leaves no text highlighted after the programmatic change.
        setSelectionStart(0);
        setSelectionEnd(0);
    }
 
    /**
     * Any edit to the text invalidates the chosen entity. commitEdit then searches by the typed
     * text instead.
     */
    public void changedUpdate(DocumentEvent event) {
       selectedEntity = null;
    }

    public void insertUpdate(DocumentEvent event) {
       selectedEntity = null;
    }

    public void removeUpdate(DocumentEvent event) {
       selectedEntity = null;
    }
    
    @Override
    protected void processFocusEvent (FocusEvent event) {
        super.processFocusEvent(event);

        // Avoids auto-selection of entire text when pop-up list closes
        if (event.getID()==FocusEvent.FOCUS_GAINED && isQuickPickListOpen) {
            setCaretPosition(getText().length());
            isQuickPickListOpen = false;
        }
    }
    
    /**
     * Shows a popup under the field listing entities whose label field is "like" the current text,
     * with at most 20 entries. Empty text, or no match, shows nothing.
     */
    public void updateQuickPickList () {
        NoahContext context = element.getContext();
        OptionsFieldSpec spec = (OptionsFieldSpec) element.getSpec();
        EntityItem action;
        
        String text = getText();
        if (text == null || (text != null && text.equals(EMPTY))) 
            return;
        
        try {
                                    
            EntityCollection collection =  getOptionsCollection();
            
            EntityFindConstraints c = collection.createConstraints(context);
            c.setExpression(c.like(spec.getLabelField(),text));

            EntityFindSet set = collection.findEntities(context,c,1,20,20,false);

            int size = set.getSize();
            if (size == 0)
                return;
            
            // Build a popup menu to display the QuickPick list
            UITheme theme = element.getForm().getEntityView().getViewContainer().getClientFrame().getTheme();
            
            JPopupMenu popup = theme.createPopupMenu();
    
            // Find set positions start at 1.
            for (int i=1;i<=size;i++) {
                Entity entity = set.getEntityAt(context,i);
                String label = (String) labelField.getValue(context,entity);
                action = new EntityItem(entity.getUID(),label);
                JMenuItem item = theme.createMenuItem();
                item.setAction(action);
                popup.add(item);
                // Routes menu item selections back to actionPerformed.
                action.setActionDelegate(this);
            }
            popup.show(this, 0, getHeight());
            isQuickPickListOpen = true;
            
        } catch (Exception e) {
            context.logException(e);
        }
        
    }

    public void openPickList () {
        // Opens the pick list with option to select a particular entity
        NoahContext context = element.getContext();
        OptionsFieldSpec spec = (OptionsFieldSpec) element.getSpec();
        EntityView entityView = element.getForm().getEntityView();
        ClientFrame clientFrame = entityView.getViewContainer().getClientFrame();
        
        String prompt = StringDictionary.getInstance().getString("Dialog.SelectEntity.title");
        
        EntitySelectionDialog dialog = clientFrame.getSelectionDialog(prompt + " " + element.getLabelText());

        try {
            InfoViewsContents contents = new InfoViewsContents ();
            CollectionViewSpec viewSpec = spec.getOptionsCollectionViewSpec();
            // When a filter field is set and the text is not blank, the dialog opens on a copy of
            // the view spec with a "like" filter on that text, so the shared spec is not altered.
            String filterField = spec.getFilterField();

            // If filterField is specified, it will be used as a filter for matches
            // with the content of the entity field of the QuickPick box.
            // The filter is applied to a copy of the view spec.
            if (filterField != null) {
                String text = getText();
                if (text != null && !text.trim().equals("")) {
                    viewSpec = viewSpec.copy(viewSpec.getName());
                    EntityCollection collection = (EntityCollection) viewSpec.getInfoSource(context,null);
                    CollectionViewFilter filter = new CollectionViewFilter(context,collection);
                    filter.setFieldFilter(context,filterField,new FilterOperator(context,collection,"like"),text,null,true);
                    viewSpec.setDefaultUserFilter(filter);
                }
            }

            contents.setSpec(viewSpec);
            contents.setModeName("collectionview.Select");
            contents.setInfoSource(getOptionsCollection());
            contents.setParentView(entityView);
            dialog.open(entityView,contents);

            Entity selectedEntity = dialog.getSelectedEntity();
            // A null result leaves the current value unchanged.
            if (selectedEntity != null) 
                setSelectedEntity(selectedEntity,true);

        } catch (Exception e) {
            context.logException(e);
        }
        
    }

    /////////////////////////////////////
    //                                 //
    // BoundComponent implementation   //
    //                                 //
    /////////////////////////////////////

    
    public FormElement getElement() {
        return element;
    }
    
    public boolean isQuickPickListOpen () {
        return isQuickPickListOpen;
    }
    
}
