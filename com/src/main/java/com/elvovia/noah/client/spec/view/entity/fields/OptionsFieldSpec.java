package com.elvovia.noah.client.spec.view.entity.fields;

import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.StringDictionary;

/**
 * <p>An OptionsFieldSpec models the data of fields in EntityView which the data model refer
 * to a single or many entities in another data model.</p>
 *
 * <p>For example: a Rule entity may have as attribute the field 'site' which it's value
 * may be a single internal entities Site contained into a sites collection.</p>
 *
 * <p>OptionsFieldSpec objects may be used either as single-valued or as multi-valued, in the
 * later case the field value is a collection of entities and is odered according to the
 * 'orderField'.</p>
 *
 * <p>It is assumed that the referenced entity have a key field (usually an Integer id)
 * which it's value is unique among all the entities in the collection.</p>
 *
 *	<p>The fields 'orderField' and 'labelField' points to other OK fields in the same
 * entity. The labelField is the user presentation format of the referenced entity
 * and orderField frequently points to the same field as labelField. It is assumed
 * that the labelField value of all the entities in the collection is unique (this
 * is easily achieved by adding the label field as index to the collection).
 *
 */
public class OptionsFieldSpec extends EntityFieldSpec {
	private static final long serialVersionUID = -2540528857706137934L;

	CollectionViewSpec optionsCollectionSpec;
	String[] orderFields;
	String labelField;
	int visibleRowsCount;
	boolean hasNullOption;
	boolean allowsMultiSelection;
	boolean validateFreeText;
	/**
	 * One shared instance serves every spec built with the short constructor.
	 */
	static StringFieldSpec.TextConverter defaultConverter = new StringFieldSpec.TextUpperCaseConverter();
	StringFieldSpec.TextConverter textConverter;
	String filterField;
	/**
	 * A single order field becomes a one-element array, and null stays null.
	 */
	public OptionsFieldSpec(String bindingName, Class typeClass, String label, 
			                CollectionViewSpec optionsCollectionSpec, String orderField, 
						    String labelField, int visibleRowsCount, boolean allowsMultipleSelection){ 
		this(bindingName, typeClass, label, optionsCollectionSpec, 
			 orderField != null ? new String[]{orderField} : null, 
			 labelField, visibleRowsCount, allowsMultipleSelection);
	}

	public OptionsFieldSpec(String bindingName, Class typeClass, String label, 
			                CollectionViewSpec optionsCollectionSpec, String[] orderFields, 
						            String labelField, int visibleRowsCount, boolean allowsMultipleSelection){ 
		super(bindingName, typeClass, label);
		this.optionsCollectionSpec = optionsCollectionSpec;
		this.orderFields = orderFields;
		this.labelField = labelField;
		// The count is clamped to 1..25, e.g. 0 gives 1, 40 gives 25 and 10 stays 10.
		this.visibleRowsCount = Math.min(Math.max(visibleRowsCount, 1), 25);
		this.hasNullOption = true;
		this.allowsMultiSelection = allowsMultipleSelection;
		this.validateFreeText = true;		
		this.textConverter = null;
	}

	/**
	 * Unlike the longer constructor: no order fields, an unclamped row count of 0, single
	 * selection, and the shared upper-case converter.
	 */
	public OptionsFieldSpec(String bindingName, Class typeClass, String label, 
 		                    CollectionViewSpec entityViewSpec, String labelField){ 
		super(bindingName, typeClass, label);
		this.optionsCollectionSpec = entityViewSpec;
		this.orderFields = null;
		this.labelField = labelField;
		this.visibleRowsCount = 0;
		this.hasNullOption = true;
		this.allowsMultiSelection = false;
		this.validateFreeText = true;
		this.textConverter = defaultConverter;
	}

	public CollectionViewSpec getOptionsCollectionViewSpec() {
		return this.optionsCollectionSpec;
	}

	/**
	 * Requires a non-null options collection spec.
	 */
	public String getOptionsCollectionName() {
		return this.optionsCollectionSpec.getEntityCollectionName();
	}

	public String getLabelField() {
		return this.labelField;
	}

	public String[] getOrderFields() {
		return this.orderFields;
	}

	public int getVisibleRowsCount() {
		return this.visibleRowsCount;
	}

	public boolean validateFreeText() {
		return this.validateFreeText;
	}

	public void setValidateFreeText(boolean b) {
		this.validateFreeText = b;
	}

	public int getType() {
		return 5;
	}

	/**
	 * Renders the referenced value's toString in braces, e.g. "{x}".
	 */
	public String format(Object value) {
		StringDictionary bundle = StringDictionary.getInstance();
		if(value == null) {
			return bundle.getString("Label.null");
		} else { 
			return "{" + value.toString() + "}";
		}
	}

	/**
	 * Always null: values come from the options collection, not from text.
	 */
	public Object parse(String s) {
		return null;
	}

	public boolean hasNullOption() {
		return hasNullOption;
	}

	public void setHasNullOption(boolean b) {
		hasNullOption = b;
	}

	public StringFieldSpec.TextConverter getTextConverter() {
		return textConverter;
	}

	public void setTextConverter(StringFieldSpec.TextConverter converter) {
		this.textConverter = converter;
	}

	public boolean allowsMultiSelection() {
		return allowsMultiSelection;
	}

	public String getFilterField() {
		return this.filterField;
	}

	public void setFilterField(String field) {
		this.filterField = field;
	}
}
