package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.rich.view.entity.fields.OptionsElement;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The JBoundOption provides a value and a quick pick interface to option fields,
 * combined with a pick button and a clear button.
 *
 */
public class JBoundOptionList extends JPanel implements BoundComponent, FocusListener {

    private static final long serialVersionUID = 5467115480587539770L;

    /**
     * The FormElement of which this list is a part.
     */
    OptionsElement element;

    /**
     * Edit box with quickpick
     */
    JBoundQuickPickField quickPickField;

    /**
     * Button to pick an option
     */
    JButton pickButton;
    
    /**
     * Button to clear the option
     */
    JButton clearButton;

    /**
     * Construct a JBoundOptionList, using subcomponents edit box and the
     * pick and clear buttons.
     * 
     * @param element the options element
     * @exception NoahException when creating the subcomponents fails
     */
    public JBoundOptionList(OptionsElement element) throws NoahException {
        super();
        // The layout is set before any subcomponent is added with BorderLayout constraints.
        setLayout(new BorderLayout());
        this.element = element;
        createSubComponents();
        // The panel must be focusable to receive focus, which focusGained then forwards to the
        // edit.
        setFocusable(true);
        addFocusListener(this);
    }

    /**
     * Create the subcomponents, the edit, the pick button and the clear button.
     * 
     * @exception NoahException when creating the edit fails
     */
    protected void createSubComponents() throws NoahException {
        EntityView view = element.getForm().getEntityView();
        UITheme theme = view.getViewContainer().getClientFrame().getTheme();
        int level = view.getLevel();
        theme.getStyle(level, "entityview.optionlist").apply(this);
        // This comes after the style, so the panel stays non-opaque whatever the style set.
        setOpaque(false);
        createQuickPickEdit(theme, level);
        // The background is taken from the edit after its own style is applied in
        // createQuickPickEdit.
        setBackground(quickPickField.getBackground());

        // The buttons must follow the edit, because getButtonHeight reads its preferred height.
        createPickButton(theme, level);
        createClearButton(theme, level);
    }
    
    /**
     * Get quick pick field for outside access.
     */
    public JBoundQuickPickField getQuickPickField() {
    	return quickPickField;
    }

    /**
     * The edit field is in fact a JBoundQuickPickField. Width determined by the
     * field spec, and style by the edit entityview.edit style. Hidden when the
     * width is not positive.
     */
    protected void createQuickPickEdit(UITheme theme, int level) throws
            NoahException {
        quickPickField = new JBoundQuickPickField(element);
        quickPickField.addFocusListener(this);
        add(quickPickField, BorderLayout.WEST);
        theme.getStyle(level, "entityview.edit").apply(quickPickField);
       
        int width = element.getSpec().getWidth();
        // A width of zero or less hides the edit, leaving only the buttons.
        if (width > 0)
            quickPickField.setColumns(width);
        else
            quickPickField.setVisible(false);
    }

    protected int getButtonHeight() {
        // The result is the larger of the edit height and the default edit height minus 5; with 22
        // and 24 this gives max(22, 19) = 22.
        return Math.max((int)quickPickField.getPreferredSize().getHeight(), 
                element.getForm().getDefaultEditSize(1).height - 5 );
    }
    
    /**
     * Create the "pick button". Width and height both determined by the button
     * height.
     */
    protected void createPickButton(UITheme theme, int level) {
        int buttonHeight = getButtonHeight();
        pickButton = theme.createButton(level, true, null, "entity.pickOption",
                "entity.pickOption", null, buttonHeight, buttonHeight, quickPickField);
        theme.getStyle(level, "entityview.optionlist.button").apply(pickButton);
        add(pickButton, BorderLayout.CENTER);
    }
    
    /**
     * Create the "clear button". Width and height both determined by the button
     * height.
     */
    protected void createClearButton(UITheme theme, int level) {
        int buttonHeight = getButtonHeight();
        clearButton = theme.createButton(level, true, null, "entity.clearOption",
                "entity.clearOption", null, buttonHeight, buttonHeight, quickPickField);
        theme.getStyle(level, "entityview.optionlist.button").apply(clearButton);
        clearButton.setOpaque(true);
        add(clearButton, BorderLayout.EAST);
    }

    /**
     * Set the current field value of a given entity, display it in the edit, set
     * the selected item in the quick pick list.
     * 
     * @param entity the entity to select
     * @exception NoahException when selecting fails
     */
    public void setValue(Entity entity) throws NoahException {
        quickPickField.setSelectedEntity(entity, false);
    }

    /**
     * Get the currently selected entity
     */
    public Entity getValue() {
        return quickPickField.getSelectedEntity();
    }

    /**
	 * {@inheritDoc}
	 */
    public void setEnabled(boolean enabled) {
        // Disabling a Swing panel does not disable its children, so each one is set explicitly.
        super.setEnabled(enabled);
        quickPickField.setEnabled(enabled);
        pickButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }
    
    /**
     * FocusListener implementation. Pass gained focus to element, and to the
     * edit when this panel itself gained it.
     */
    public void focusGained(FocusEvent e) {
        element.focusGained(e);
        // This listener also receives the edit's focus events. Only focus on the panel itself is
        // forwarded, so the edit's own focus does not request focus again.
        if (e.getComponent() == this)
            quickPickField.requestFocus();
    }

    /**
     * FocusListener implementation. Pass focus loss on to the element.
     */
    public void focusLost(FocusEvent e) {
        // This is reached for focus loss of both the panel and the edit.
        element.focusLost(e);
    }

    /**
     * FormElement implementation
     */
    public FormElement getElement() {
        return element;
    }

}
