/*
 * Base for a form element that binds one entity field to a Swing label and an editor inside a
 * form. The constructor reads the view level, builds the label and the subclass-supplied editor,
 * and registers itself as the editor's focus listener. Edits go through setFieldValue, which
 * writes to the entity through the field reference, marks the view modified, rolls back on failure
 * and then triggers refresh or the change handler. Refresh works out label visibility and color
 * from the view mode, the field reference and the spec. Focus events swap the label styles and
 * tell the form which element is current.
 */
package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class AbstractFormElement implements FormElement, FocusListener {

	Form form;
	int level;

	Class entityClass;
	EntityFieldSpec spec;
	EntityFieldRef field;

	String labelText;
	JLabel label;
	UIElementStyle normalLabelStyle, focusLabelStyle;
	JComponent editor;

	protected boolean inRefresh;

	/**
	 * Generic method to let form elements handle their key-events
	 */
	public static boolean elementUsesKey(KeyEvent ev) {

		// Only sources implementing BoundComponent are mapped to an element; any other source
		// yields false.
		if (ev.getSource() instanceof BoundComponent) {
			return ((BoundComponent) ev.getSource()).getElement().usesKey(ev);
		}

		return false;
	}


	/**
	 * Generic method to let form elements handle their key-events
	 */
	public static boolean elementOnKeyEvent(KeyEvent ev) {

		// Same dispatch as elementUsesKey, but here the element acts on the event.
		if (ev.getSource() instanceof BoundComponent) {
			return ((BoundComponent) ev.getSource()).getElement().onKeyEvent(ev);
		}

		return false;
	}


	public AbstractFormElement(Form form, EntityFieldSpec spec)
		throws NoahException {

		this.form = form;
		// The level must be read before createLabelComponent, which looks up theme styles by it.
		level = form.getEntityView().getLevel();
		this.spec = spec;
		this.field = spec.getField();

		// Failures go to the context's exception handler instead of the caller, so label or editor
		// can stay null after construction; the focus listener is only added once an editor
		// exists.
		try {
			label = createLabelComponent();
			editor = createEditorComponent();
			editor.addFocusListener(this);
		}
		catch (Exception e) {
			form.getContext().handleException(e);
		}

		inRefresh = false;
	}


	public final EntityFieldSpec getSpec () {
		return spec;
	}


	public Form getForm () {
		return form;
	}


	public FormElement getPreviousElement() {
		return form.getPreviousFormElement(this);
	}


	public FormElement getNextElement() {
		return form.getNextFormElement(this);
	}


	public NoahContext getContext() {
		return form.getContext();
	}


	public Class getValueClass() {
		return field.getType();
	}


	public void showMessages(boolean highlightIfValueInvalid) {
		showMessages(highlightIfValueInvalid, null);
	}


	public void showMessages(boolean highlightIfValueInvalid, ParseException pe) {

		// The view is cleared first, so afterwards it holds only this element's messages and the
		// context's messages.
		MessageView mv = form.getEntityView().getViewContainer().getMessageView();
		mv.clearMessages();
		String msgString;

		if (highlightIfValueInvalid) {
			msgString = 
				EntityFields.getFieldTitle(
					form.getEntityView().getEntity().getCollection().getInfoSourceName(),
					getSpec().getFieldName()
				);
			String uiMsg = 
				MessageFormat.format(
					StringDictionary.getInstance().getString("CLI0008"),
					msgString
				);
			// The CLI0008 message carries the field title; the optional parse error follows it
			// under CLI0012 with the raw field name.
			mv.setMessage(
				MessageView.ERROR,
				null,
				"(CLI0008) " + uiMsg
			);
			
			if (pe != null) {
				msgString = 
					MessageFormat.format(
						StringDictionary.getInstance().getString("CLI0012"),
						getSpec().getFieldName(),
						pe.getMessage()
					);
				mv.addMessage(
					MessageView.ERROR,
					null,
					"(CLI0012) " + msgString
				);
			}
		}

		// Context messages are added whether or not highlighting was asked for.
		mv.addContextMessages(getContext());
	}


	/**
	 * Returns null for every name by default; subclasses can override it.
	 */
	protected Object getContainedFieldValue (String name)
	throws NoahException {
		return null;
	}


	public MeasureUnit getFieldUnit() throws NoahException {

		NoahContext cx = getContext();
		MeasureUnit unit = null;
		
		// Any exception is logged and null is returned, so callers can't tell a failed lookup from
		// a field without a unit; getFieldValue treats read failures the same way.
		try {
			unit = field.getUnit(cx, form.getEntityView().getEntity());
		}
		catch (Exception e) {
			cx.logException(e);
		}
		
		return unit;
	}


	protected Object getBasicFieldValue() throws NoahException {
		return getFieldValue();
	}


	public Object getFieldValue() throws NoahException {

		EntityView ev = form.getEntityView();
		NoahContext cx = getContext();
		Object value = null;
		
		try {
			value = field.getValue(cx, ev.getEntity());
		}
		catch (Exception e) {
			cx.logException(e);
		}
		
		return value;
	}


	public void setFieldValue(Object newValue)
		throws NoahException {

		// Guards calls made after dispose, which sets form to null.
		if (form == null) {
			return;
		}

		EntityView ev = form.getEntityView();
		// A failed read gives null here, so a failed read followed by a null new value returns
		// early as unchanged.
		Object oldValue = getFieldValue();

		if (ObjectTools.safeEquals(oldValue, newValue)) {

			// Don't do anything if values are the same
			return;
		}

		Entity entity = ev.getEntity();
		NoahContext cx = getContext();

		// Clear old field-messages
		cx.clearMessages();

		// Messages are already cleared at this point, even when this guard returns.
		if (inRefresh) {
			// Don't do anything when in the middle of refresh
			return;
		}

		Exception fe = null;

		// This second read only tells whether the old value was readable; when it wasn't, oldValue
		// is the null from getFieldValue, and writing it back would put null into the entity, so
		// the restore is skipped.
		boolean oldValueRead = true;
		try {
			field.getValue(cx, entity);
		}
		catch (Exception e) {
			oldValueRead = false;
		}

		try {
			field.setValue(cx, entity, newValue);

			// Since we managed to set the value on the entity, set the
			// view-status flag to "modified"
			form.getEntityView().setIsModified(true);
		}
		catch (Exception e) {
			fe = e;

			// Restore the old value of the entity
			try {
				if (oldValueRead) {
					field.setValue(cx, entity, oldValue);
				}
			}
			catch (Exception ee) {
				cx.logException(ee);
			}
		}

		// Refresh and the change handler run even when setting failed, so they see the restored
		// value; the stored exception is handled only after both.
		if (spec.refreshOnChange()) {
			ev.updateView(new RefreshEvent(ev, RefreshEvent.UPDATE));
			ev.getViewContainer().requestViewFocusAt(ev, 0);
		}

		EntityFieldSpec.ValueChangeHandler vch = spec.getChangeHandler();
		if (vch != null) {
			vch.valueChanged(cx, form.getEntityView(), spec);
		}

		if (fe != null) {
			cx.handleException(fe);
		}
	}


	public boolean isFieldEditable() throws NoahException {

		// Checks run in the order view mode, field reference, spec; the first two can only veto,
		// and the spec decides otherwise.
		EntityViewModeSpec evms = 
			(EntityViewModeSpec) form.getEntityView().getCurrentModeSpec();
		if (evms.isViewOnly()) {

			// View only, not editable
			return false;
		}

		NoahContext cx = getContext();
		Entity entity = form.getEntityView().getEntity();
		if (!field.canSetValue(cx, entity)) {

			// Field is readonly, not editable
			return false;
		}

		// Otherwise, go by this field's system setting
		return spec.isEditable();
	}


	public boolean isFieldRequired() throws NoahException {

		NoahContext cx = getContext();
		Entity entity = form.getEntityView().getEntity();
		// The field reference can force required; when it doesn't, the spec decides, e.g. field
		// false and spec true gives true.
		if (!field.isRequired(cx, entity)) {

			// Field not forced to be required
			return spec.isRequired();
		}

		// Otherwise, return true
		return true;
	}


	public boolean isFieldVisible() throws NoahException {

		NoahContext cx = getContext();
		Entity entity = form.getEntityView().getEntity();
		if (!field.canGetValue(cx, entity)) {

			// Field is not readable, not visible
			return false;
		}

		// Otherwise, go by this field's system setting
		return spec.isVisible();
	}


	public void refresh() throws NoahException {

		// Guards setFieldValue against editor updates made while refreshing; the flag is reset
		// when doRefresh returns or throws.
		inRefresh = true;
		
		try {
			doRefresh();
		}
		finally {
			inRefresh = false;
		}
	}


	protected void doRefresh() throws NoahException {

		// Only the label's visibility is set here.
		boolean visible = isFieldVisible();
		JComponent lc = getLabelComponent();

		if (lc != null) {
			lc.setVisible(visible);
		}

		setLabelColor();
	}


	protected void setLabelColor() {

		NoahContext cx = getContext();
		boolean required = false;
		boolean editable = false;

		// A failed required check is logged and treated as not required; a failed editable check
		// is ignored and treated as not editable, which disables the label.
		try {
			required = isFieldRequired();
		}
		catch (Exception e) {
			cx.logException(e);
		}

		try {
			editable = isFieldEditable();
		}
		catch (Exception e) {
			// Nothing needs to be done
		}

		Color lfColor = UIManager.getColor("Label.foreground");
		JComponent c = getLabelComponent();
		c.setEnabled(editable);

		if (required) {
			Color hiColor;

			// Example: a foreground value of 200 picks the lighter blue (128,128,255) and one of
			// 50 the darker (16,16,255); fields that are not required get Label.foreground back.
			if (UITools.getColorValue(lfColor) > 128) {
				hiColor = new Color(128, 128, 255);
			}
			else {
				hiColor = new Color(16, 16, 255);
			}

			c.setForeground(hiColor);
		}
		else {
			c.setForeground(lfColor);
		}
	}


	public final Entity getEntity() {
		return form.getEntityView().getEntity();
	}


	protected JLabel createLabelComponent() throws Exception {

		// labelText keeps the plain title so setLabelSuffix can rebuild it.
		labelText = spec.getFieldTitle();
		JLabel label = new JLabel(labelText);
		label.setVerticalAlignment(JLabel.TOP);
		
		// A null or empty title gives a zero-size label and leaves both styles null; the focus
		// handlers check the label width before applying a style.
		if (labelText == null || labelText.equals("")) {
			label.setSize(0, 0);
		}
		else {

			UITheme t = form.getEntityView().getViewContainer().getClientFrame().getTheme();

			focusLabelStyle = t.getStyle(level, "entityview.label.focus");
			normalLabelStyle = t.getStyle(level, "entityview.label.normal");
			normalLabelStyle.apply(label);
			label.revalidate();
		}

		return label;
	}
	
	
	public UITheme getTheme() {
		return form.getEntityView().getViewContainer().getClientFrame().getTheme();		
	}


	public String getLabelText() {
		return labelText;
	}


	protected void setLabelSuffix(String suffix) {

		// Example: title Weight with suffix kg gives Weight kg; a null suffix restores the title
		// alone.
		labelText = suffix == null ? spec.getFieldTitle() : spec.getFieldTitle() + " " + suffix;
		label.setText(labelText);
	}


	public final JComponent getLabelComponent() {
		return label;
	}


	protected abstract JComponent createEditorComponent()
	throws NoahException;


	public final JComponent getEditorComponent() {
		return editor;
	}


	public void focusGained(FocusEvent ev) {

		if (label != null && label.getWidth() > 0) {

			focusLabelStyle.apply(label);
			setLabelColor();
		}

		// The form's current element follows focus.
		form.setCurrentFormElement(this);
	}


	public void focusLost(FocusEvent ev) {

		// Don't apply styles if other component is not visible
		JComponent c = getEditorComponent();

		if (c != null) {
			Component t = SwingUtilities.getRoot(c);
			if (t != null) {
				if (!t.isVisible()) {
					return;
				}
			}
		}

		// Unset the focus style for this element
		if (label != null && label.getWidth() > 0) {
			normalLabelStyle.apply(label);
			setLabelColor();
		}

		// Only a BoundComponent receiving focus moves the current element; when focus goes to any
		// other component, the current element stays as it was.
		Component oc = ev.getOppositeComponent();
		if (oc != null && oc instanceof BoundComponent) {

			FormElement fe = ((BoundComponent) oc).getElement();
			form.setCurrentFormElement(fe);
		}
	}


	/**
	 * Defaults claim no keys; subclasses can override both methods.
	 */
	public boolean usesKey(KeyEvent ev) {
		return false;
	}


	public boolean onKeyEvent(KeyEvent ev) {
		return false;
	}


	public void dispose() {

		// After this, setFieldValue returns at once because form is null.
		form = null;

		entityClass = null;
		spec = null;
		field = null;

		labelText = null;
		label = null;
		normalLabelStyle = null;
		focusLabelStyle = null;
		editor = null;
	}
}
