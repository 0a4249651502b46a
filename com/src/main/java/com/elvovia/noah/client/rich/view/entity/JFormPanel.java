/*
 * Builds a Swing form panel with GridBagLayout from the entity view's current mode spec.
 * createForm first turns each field spec into a FormElement, stored both in a row/column grid and
 * in a name index kept in insertion order. It then adds each element's label and editor to the
 * panel and installs the focus policy and a focus redirector. Each spec cell uses two layout
 * columns, the label at an even x and the editor at the odd x after it. The name index drives
 * first/last/previous/next navigation and required-field checks, and refresh can rebuild the
 * layout when fields are marked to refresh on change.
 */
package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.common.JFocusRedirector;
import com.elvovia.noah.client.rich.common.JPlaceHolder;
import com.elvovia.noah.client.rich.view.entity.fields.JBoundTextArea;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ArrayTools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

public class JFormPanel extends JPanel implements Form {

	private static final long serialVersionUID = 658354672363656907L;

	EntityView entityView;
	/**
	 * When true, the form shows only the mode spec's header fields as one 1x1 cell, with no
	 * vertical padding around labels and editors.
	 */
	boolean isHeaderForm;

	// Storage for all form elements allocated by the viewmode grid and fields
	FormElement elementGrid[][][];

	// Ordered index of all form elements by field name
	LinkedHashMap /* <String,FormElement> */ formElementsIndex;

	/**
	 * Measured once from the theme font by calculateDefaultEditSize and combined by
	 * getDefaultEditSize.
	 */
	int editColumnWidth;
	int editBorderWidth;
	int editHeight;

	/**
	 * Added as the last child by createForm and re-added after each rebuild in refresh; isEmpty
	 * treats a panel holding only this as empty.
	 */
	JFocusRedirector focusRedirector;

	/**
	 * Filled lazily from FormFocusPolicy when first read.
	 */
	FormElement currentElement;

	/**
	 * Set by createFormElements when any field spec, title fields included, asks to refresh on
	 * change; it makes refresh rebuild the components and makes hidden fields drop out of the
	 * layout.
	 */
	boolean refreshOnChange;

	public JFormPanel( EntityView entityView ) throws NoahException {
		this( entityView, false );
	}

	public JFormPanel( EntityView entityView, boolean isHeaderForm )
			throws NoahException {
		super();
		// The constructor only stores settings and measures edit sizes; createForm must run before
		// the grid, the index and the redirector exist, and most methods below read them without a
		// null check.
		this.entityView = entityView;
		this.isHeaderForm = isHeaderForm;

		this.setOpaque( false );

		this.setLayout( new GridBagLayout() );

		// Calculate standard edit column size
		calculateDefaultEditSize( entityView.getViewContainer().getClientFrame().
				getTheme().getStyle( entityView.getLevel(), "entityview.edit" ).getFont() );
	}

	
	/**
	 * Measures two throwaway text fields of one and two columns in the given font. Their width
	 * difference is one column, and the rest of the two-column width is the border. For example,
	 * widths 14 and 22 give a column of 8 and a border of 22 - 16 = 6. The height adds 4 pixels to
	 * the preferred height.
	 */
	protected void calculateDefaultEditSize( Font font ) {
		JFormattedTextField tf1 = new JFormattedTextField();
		tf1.setFont( font );
		tf1.setColumns( 1 );
		
		int w1 = tf1.getPreferredSize().width;

		JFormattedTextField tf2 = new JFormattedTextField();
		tf2.setFont( font );
		tf2.setColumns( 2 );
				
		int w2 = tf2.getPreferredSize().width;	
		
		editColumnWidth = w2 - w1;
		editBorderWidth = w2 - (2 * editColumnWidth);
		editHeight = tf2.getPreferredSize().height + 4;
	}
	
	public Dimension getDefaultEditSize( int columns ) {
		
		// With a column of 8 and a border of 6, ten columns give 10 * 8 + 6 = 86 pixels.
		int w = ( columns * editColumnWidth ) + editBorderWidth;
		
		return new Dimension( w, editHeight );
	}
	
	public EntityView getEntityView() {
		return entityView;
	}

	public NoahContext getContext() {
		return entityView.getContext();
	}
	
	/**
	 * The panel counts as empty with no children, or when its only child is null or the focus
	 * redirector that createForm adds even when no field produced a component.
	 */
	public boolean isEmpty() {
		if (this.getComponentCount() == 0) {
			return true;
		}
		if (this.getComponentCount() > 1) {
			return false;
		} else {
			Component component = this.getComponent(0);

			if (component == null) {
				return true;
			}

			if (JFocusRedirector.class.isAssignableFrom(component.getClass())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Makes the panel its own focus cycle root, so traversal stays inside the form and follows the
	 * policy set in createForm.
	 */
	public boolean isFocusCycleRoot() {
		return true;
	}

	public void validateRequiredFields() throws NoahException {
		NoahContext context = getContext();
		
		// Walks the elements in index order and reports each required one whose value is null
		// through the context with code JFX0014 and its label; later fields are checked only if
		// handleException returns.
		Iterator itr = formElementsIndex.values().iterator();
		while( itr.hasNext() ) {
			FormElement element = ( FormElement ) itr.next();
			if( element.isFieldRequired() ) {
				if( element.getFieldValue() == null ) {
					context.handleException("JFX0014", new String[] { 
							element.getLabelText() });
				}
			}
		}		
	}	
	
	/**
	 * Pushes pending text from the focused formatted field or text area into its value. Nothing
	 * happens when no component has focus, when the redirector has it, or when the focused
	 * component is outside the current focus cycle. Commit errors go to the client context and
	 * don't propagate.
	 */
	public void commitCurrentField() throws NoahException {

		KeyboardFocusManager focusMgr = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();

		Component focusedItem = focusMgr.getFocusOwner();
		if (focusedItem == null)
			return;

		if (focusedItem == focusRedirector) {
			return;
		}

		if (focusedItem.isFocusCycleRoot( focusMgr.getCurrentFocusCycleRoot() )) {
			
			if( ( focusedItem instanceof JFormattedTextField ) && ( focusedItem.isEnabled() ) ) {
				try{
					((JFormattedTextField)focusedItem).commitEdit();
				}catch( Exception e ){
					this.getEntityView().getViewContainer().getClientFrame().getClientContext().handleException( e );
				}
			} else if( ( focusedItem instanceof JBoundTextArea.JTextAreaComponent ) &&  ( focusedItem.isEnabled() ) ) {
				try{
					((JBoundTextArea.JTextAreaComponent)focusedItem).commitEdit();
				}catch( Exception e ){
					this.getEntityView().getViewContainer().getClientFrame().getClientContext().handleException( e );
				}
			}
			
			// The component is passed to the redirector even when it was neither a formatted field
			// nor a text area.
			if( focusRedirector != null ){ 
				focusRedirector.bounceFocus( focusedItem );
			}
			
		}
	}

	/*
	 * Activate the refresh method for each form element.
	 * This method checks any dependent field logic, and update the fields
	 * with new modes or new values
	 */
	public void refresh() {

		int rowCount;
		int colCount;

		EntityViewModeSpec modeSpec = 
			(EntityViewModeSpec) entityView.getCurrentModeSpec();
		
		// A header form is always one cell, whatever the mode spec's dimensions.
		if( this.isHeaderForm ) {
			rowCount = 1;
			colCount = 1;
		} else {
			rowCount = modeSpec.getRowCount();
			colCount = modeSpec.getColumnCount();
		}
		
		for( int row = 0; row < rowCount; row++ ) {
			for( int col = 0; col < colCount; col++ ) {

				FormElement[] elements = elementGrid[row][col];
				if (elements != null) {
					int elementCount = elements.length;

					for (int i = 0; i < elementCount; i++) {
						try {
							elements[i].refresh();
						} catch( Exception e ){
							// Each element's failure is only logged, so the remaining elements
							// still refresh.
							this.entityView.getViewContainer().getClientFrame().getClientContext().logException( e );
						}
					}
				}
			}
		}
		
		if( refreshOnChange ) {
			// The existing elements are not recreated; only their components are laid out again,
			// because visibility decides what createFormComponents adds. removeAll also drops the
			// redirector, so it is added back, and validate redoes the layout.
			this.removeAll();
			
			try {
				createFormComponents();
			} catch( Exception e ) {
				e.printStackTrace();
			}
			if( focusRedirector != null ) {
				this.add( focusRedirector );
			}
			this.validate();
			this.repaint();
		}
	}
	
	/**
	 * The filler goes in the even column after the last cell, at gridx = colCount * 2; with three
	 * columns that is 6. Its weightx of 1 absorbs spare width so the cells stay packed to the
	 * left.
	 */
	protected GridBagConstraints getFillerConstaints(int row, int col) {
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = col * 2;
		constraints.gridy = row;

		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		constraints.weightx = 1.0;

		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		return constraints;
	}

	protected GridBagConstraints getLabelConstaints(int row, int col) {
		GridBagConstraints constraints = new GridBagConstraints();

		// Labels take the even layout column of their cell and are right-aligned against their
		// editor.
		constraints.gridx = col * 2;
		constraints.gridy = row;

		constraints.gridwidth = 1;
		constraints.gridheight = 1;

		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.VERTICAL;

		int padding = isHeaderForm ? 0 : 4;
		constraints.insets = new Insets( padding, 4, padding, 2 );

		return constraints;
	}

	/**
	 * A span of n cells covers 2n - 1 layout columns, so the editor also covers the label columns
	 * it passes over. For example, col 1 with colSpan 2 gives gridx 3 and width 3, covering x 3 to
	 * 5. A span below 1 counts as 1; rowSpan is used as given.
	 */
	protected GridBagConstraints getEditorConstaints( int row, int col, int colSpan, int rowSpan ) {

		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = col * 2 + 1;
		constraints.gridy = row;

		if( colSpan < 1 ) {
			colSpan = 1;
		}
			
		constraints.gridwidth = colSpan * 2 - 1;
		constraints.gridheight = rowSpan;

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;

		int padding = isHeaderForm ? 0 : 4;
		constraints.insets = new Insets( padding, 4, padding, 16 );
		
		return constraints;
	}

	public void createForm() throws NoahException {

		// The index must exist before createFormElements fills it, and the components must be
		// added before the policy can find the first component the redirector points at.
		formElementsIndex = new LinkedHashMap();
		createFormElements();
		createFormComponents();

		// Set form focus traversal policy.
		FocusTraversalPolicy focusPolicy = FormFocusPolicy.getInstance();
		this.setFocusTraversalPolicy(focusPolicy);

		Component firstFocusComponent = focusPolicy.getFirstComponent(this);
		focusRedirector = new JFocusRedirector(firstFocusComponent);
		this.add(focusRedirector);
	}

	public FormElement getFormElement( String fieldName ) {
		// Returns null for a name not in the index.
		return (FormElement) formElementsIndex.get( fieldName );
	}

	protected void createFormElements() throws NoahException {
		EntityViewModeSpec modeSpec = 
			(EntityViewModeSpec) entityView.getCurrentModeSpec();

		EntityFieldSpec fieldSpecs[][][];
		String[] titleFields = null;

		int rowCount;
		int colCount;

		if (this.isHeaderForm) {

			fieldSpecs = new EntityFieldSpec[1][1][];
			fieldSpecs[0][0] = modeSpec.getHeaderFields();
			
			rowCount = 1;
			colCount = 1;
			
		} else {

			fieldSpecs = modeSpec.getGrid();
			
			rowCount = modeSpec.getRowCount();
			colCount = modeSpec.getColumnCount();

			// Array of title fields
			titleFields = modeSpec.getTitleFields();
		}

		// The flag is reset here, so it reflects only the specs scanned below.
		elementGrid = new FormElement[rowCount][colCount][];
		refreshOnChange = false;
		
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {

				if( fieldSpecs[ row ][ col ] != null ) {

					int length = fieldSpecs[ row ][ col ].length;
					FormElement[] elementLine = new FormElement[ length ];

					for (int i = 0; i < length; i++) {
						elementLine[i] = Noah.createFormElement( this, fieldSpecs[row][col][i] );
											
						// Title fields are forced to refresh on change by changing the shared
						// field spec itself.
						if( ( titleFields !=  null ) && ( ArrayTools.contains( titleFields, fieldSpecs[row][col][i].getFieldName() ) ) ) {
							fieldSpecs[row][col][i].setRefreshOnChange( true );
						}
						
						if( fieldSpecs[row][col][i].refreshOnChange() ) {
							refreshOnChange = true;
						}
						// A repeated field name replaces the earlier element in the index but
						// keeps that name's original position in the order.
						formElementsIndex.put( fieldSpecs[row][col][i].getFieldName(), elementLine[i] );
					}
					
					elementGrid[row][col] = elementLine;
				}
			}
		}
	}

	public void setCurrentFormElement( FormElement element ) {
		currentElement = element;
	}

	public FormElement getCurrentFormElement() {
		if( currentElement == null ) {
			currentElement = FormFocusPolicy.getFirstElement( this );
		}
		
		return currentElement;
	}

	public FormElement getFirstFormElement() {
		// The first element in insertion order, or null when the index is empty.
		Iterator itr = formElementsIndex.keySet().iterator();

		FormElement element = null;
		if( itr.hasNext() ) {
			String key = (String) itr.next();
			element = (FormElement) formElementsIndex.get( key );
		}

		return element;
	}

	public FormElement getLastFormElement() {

		FormElement element = null;

		Iterator itr = formElementsIndex.keySet().iterator();
		while( itr.hasNext() ) {
			String key = (String) itr.next();
			element = (FormElement) formElementsIndex.get( key );
		}

		return element;
	}

	/**
	 * Returns the element just before inputElement in index order. For the first element the loop
	 * does not stop, so the result wraps to the last: with keys A, B, C and input A, it returns C.
	 * An unknown name also gives the last element.
	 */
	public FormElement getPreviousFormElement( FormElement inputElement ) {

		String fieldName = inputElement.getSpec().getFieldName();

		FormElement prevElement = null;

		Iterator itr = formElementsIndex.keySet().iterator();
		while( itr.hasNext() ) {
			String key = (String) itr.next();
			if( key.equals( fieldName ) ) {
				if( prevElement != null ) {
					break;
				}
			}

			prevElement = (FormElement) formElementsIndex.get( key );
		}

		return prevElement;
	}

	/**
	 * Returns the element after inputElement and wraps to the first after the last. With A, B, C
	 * and input C it returns A; an unknown name also gives the first element.
	 */
	public FormElement getNextFormElement(FormElement inputElement) {
		if (formElementsIndex == null) {
			return null;
		}

		String fieldName = inputElement.getSpec().getFieldName();

		Iterator itr = formElementsIndex.keySet().iterator();

		FormElement nextElement = null;
		FormElement firstElement = null;

		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (firstElement == null) {
				firstElement = (FormElement) formElementsIndex.get(key);
			}

			if (key.equals(fieldName) == true) {
				break;
			}
		}

		// Get next element if the next itr is there
		if (itr.hasNext()) {
			String key = (String) itr.next();
			nextElement = (FormElement) formElementsIndex.get(key);
		}
		// ...else get the first one in the list
		else {
			nextElement = firstElement;
		}

		return nextElement;
	}

	protected void createFormComponents() throws NoahException {

		int gridCurrentRow;
		int gridColCount;
		
		EntityViewModeSpec modeSpec = 
			(EntityViewModeSpec) entityView.getCurrentModeSpec();

		int rowCount;
		int colCount;
		int[][] colSpans;
		int[][] rowSpans;
		
		if( this.isHeaderForm ) {
			rowCount = 1;
			colCount = 1;
			
			colSpans = new int[1][1];
			colSpans[0][0] = 1;
			
			rowSpans = new int[1][1];
			rowSpans[0][0] = 1;
		} else {
			rowCount = modeSpec.getRowCount();
			colCount = modeSpec.getColumnCount();
			colSpans = modeSpec.getColumnSpans();
			rowSpans = modeSpec.getRowSpans(); 
		}
		
		// Create each form component for each element in the element grid
		gridColCount = 0;
		gridCurrentRow = 0;
		for (int row = 0; row < rowCount; row++) {
			
			int fields = 0;
			int col;
			for (col = 0; col < colCount; col++) {

				FormElement[] elements = elementGrid[row][col];
				if (elements != null) {

					// With refreshOnChange set, a single hidden field loses both its label and its
					// editor. A cell with several elements always keeps its first label and
					// editor.
					if( elements.length > 1 || elements[0].isFieldVisible() || ( ! this.refreshOnChange ) ) {
						add(elements[0].getLabelComponent(),
								getLabelConstaints(gridCurrentRow, col));
					}

					JComponent element = elements[0].getEditorComponent();

					int length = elements.length;
					if( length == 1 ) {
						// Add single element (skip if hidden)
						if( elements[0].isFieldVisible() || ( ! this.refreshOnChange ) ) {
							add(element, getEditorConstaints(gridCurrentRow, col, colSpans[row][col], rowSpans[row][col] ));
							gridColCount++;
							fields++;
						}
					} else {
						// Extra elements in a cell share one left-aligned flow panel, with a
						// 30-pixel gap before each label and 6 pixels between label and editor.
						JPanel compositePanel = new JPanel();
						compositePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0 ));							
						compositePanel.setOpaque(false);
						compositePanel.add(element);
						
						// Add each element (skip if hidden)
						for (int i = 1; i < length; i++) {
							
							if( elements[i].isFieldVisible() || ( ! this.refreshOnChange ) ) {
								compositePanel.add( new JPlaceHolder( 30, 1 ) );
								compositePanel.add(elements[i].getLabelComponent());							
								compositePanel.add( new JPlaceHolder( 6, 1 ) );
								compositePanel.add(elements[i].getEditorComponent());
	
								gridColCount++;
								fields++;
							}
						}
						
						add( compositePanel, getEditorConstaints( gridCurrentRow, col, colSpans[row][col], rowSpans[row][col] ) );
					}
					
				}
			}

			// Add an invisible filling component after the last column of each row with fields.
			// This will absorb the extra horizontal amount in the layout
			if( fields > 0 ) {
				// After the loop, col equals colCount, so the filler lands after the last cell.
				add(new JPlaceHolder(), getFillerConstaints(gridCurrentRow,col));
				gridCurrentRow++;
			}
				
		}
	}

	public Component getDefaultComponent() {
		FocusTraversalPolicy policy = this.getFocusTraversalPolicy();
		// Uses the policy installed by createForm.
		return policy.getFirstComponent( this );
	}
	
	protected void disposeFormComponents() {

		// Returns early when the panel is already disposed or no elements were created. Otherwise
		// the grid is walked with the current mode spec's dimensions.
		if( entityView == null ) {
			return;
		}

		if( elementGrid == null ) {
			return;
		}
		
		int row;
		int rowCount;
		int col;
		int colCount;
		
		EntityViewModeSpec modeSpec = 
			(EntityViewModeSpec) entityView.getCurrentModeSpec();

		if( this.isHeaderForm ) {
			rowCount = 1;
			colCount = 1;
		} else {
			rowCount = modeSpec.getRowCount();
			colCount = modeSpec.getColumnCount();

		}
		
		for( row = 0; row < rowCount; row++ ) {
			for( col = 0; col < colCount; col++) {

				FormElement[] elements = elementGrid[row][col];
				if (elements != null) {
					int length = elements.length;
					for (int i = 0; i < length; i++) {
						if (elements[i] != null) {
							elements[i].dispose();
						}
					}
				}

			}
		}

	}

	public void dispose() {
		// Elements are disposed before their components are removed, then the references are
		// dropped.
		disposeFormComponents();

		this.removeAll();
		
		this.entityView = null;
		elementGrid = null;

		formElementsIndex.clear();
		formElementsIndex = null;

		focusRedirector = null;
	}
	
}
