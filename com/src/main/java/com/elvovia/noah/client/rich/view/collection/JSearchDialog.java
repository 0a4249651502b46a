/*
 * Shows a modal one-field form for entering a search value for a column of a collection view. open
 * copies the column's field spec and creates a SearchCriteriaEntity. It points the copy at the
 * typed property (doubleValue, intValue, dateValue or stringValue) that matches the column's
 * declared type, builds a single-field confirm form over that entity and preloads the given value.
 * On confirmation setConfirmed re-reads the entity from the shown view, and callers read the
 * result through isConfirmed and getValue. open sets fieldType, fieldSpec and criteriaEntity, and
 * the later calls read them, so open must come first.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;

import java.awt.HeadlessException;
import java.util.Date;

@SuppressWarnings("rawtypes")
public class JSearchDialog extends JInfoViewDialog implements SearchDialog {
	
	private static final long serialVersionUID = 6442616126511885479L;

	/**
	 * Copy of the column's field spec; open renames it to the accessor property, so the form edits
	 * the criteria entity rather than the collection's entity.
	 */
	EntityFieldSpec fieldSpec;
	/**
	 * Declared type of the searched field in the collection's entity class, set in createEntity;
	 * getAccessorName uses it to pick the property.
	 */
	Class<?> fieldType;
	EntityViewSpec formSpec;
	Entity criteriaEntity;
	boolean confirmed;

	public JSearchDialog(ClientFrame owner, String title) throws HeadlessException {
		super(owner, title, 0, DEFAULT_MODALITY);
		initialize();
	}
	
	public JSearchDialog(InfoViewDialog owner, String title) throws HeadlessException {
		super(owner, title, 0, DEFAULT_MODALITY);
		initialize();
	}

	protected void initialize() {
		setResizable(false);
		fieldSpec = null;
		formSpec = null;
		criteriaEntity = null;
		confirmed = false;
	}
	
	public void setConfirmed(boolean confirm) {
		// Takes the entity back from the first view of the top container, so it must only be
		// called after open has shown the form.
		criteriaEntity = ((EntityView) getTopViewContainer().getFirstView()).getEntity();
		this.confirmed = confirm;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}
	
	protected String getAccessorName() {
		String fieldName = null;
		// Boxed and primitive forms map to the same property. Any other type, or no type yet,
		// gives null, and setValue and getValue then pass a null field name.
		if ((fieldType == Double.class) || (fieldType == double.class))
			fieldName = "doubleValue";
		else if ((fieldType == Integer.class) || (fieldType == int.class))
			fieldName = "intValue";
		else if (fieldType == Date.class)
			fieldName = "dateValue";
		else if (fieldType == String.class)
			fieldName = "stringValue";
		return fieldName;
	}
	
	protected void setValue(Object value) {
		NoahContext ctx = this.getClientContext();
		try {
			if (criteriaEntity != null)
				criteriaEntity.setFieldValue(ctx, getAccessorName(), value);
		} catch (Exception e) {
			ctx.logException(e);
		}
	}
	
	public Object getValue() {
		NoahContext ctx = this.getClientContext();
		Object result = null;
		try {
			if (criteriaEntity != null)
				result = criteriaEntity.getFieldValue(ctx, getAccessorName());
		} catch (Exception e) {
			ctx.logException(e);
		}
		return result;
	}
	
	protected void createEntity(CollectionViewModeSpec modeSpec,
			String source, Class<?> entityClass) {
		NoahContext ctx = this.getClientContext();
		criteriaEntity = null;
		try {
        	// The field type is looked up before the entity is built; if anything here throws,
        	// criteriaEntity stays null and open shows no form.
        	fieldType = EntityFields.getField(entityClass, fieldSpec.getFieldName()).getType();
			ImmutableEntityCollection entities = new ImmutableEntityCollection("noah.search.entities", SearchCriteriaEntity.class, new Entity[0]);
			criteriaEntity = new SearchCriteriaEntity(ctx, entities);
		} catch (Exception e) {
			ctx.logException(e);
		}
	}
	
	protected EntityViewSpec createViewSpec() {
		NoahContext ctx = this.getClientContext();
		EntityViewSpec spec = null;
        try {
        	spec = new EntityViewSpec("noah.SearchCriteria", null, criteriaEntity.getClass());
        	// The cloned spec is re-pointed at the criteria entity's class so the single form
        	// field binds to that entity.
        	fieldSpec.setEntityClass(criteriaEntity.getClass());
        	EntityViewModeSpec modeSpec = new EntityViewModeSpec(spec, "entityview.Confirm", 1, 1);
        	modeSpec.setFieldAt(1, 1, fieldSpec);
        	spec.addModeSpec(modeSpec);
		} catch (Exception e) {
			ctx.logException(e);
			spec = null;
		}
        return spec;
	}
	
	public void open(CollectionView source, String navigatorFieldName, Object fieldValue) {
        
		CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) source.getCurrentModeSpec();
        
        fieldSpec = modeSpec.getField(navigatorFieldName).clone();
        fieldSpec.setRequired(false);
        
        EntityCollection collection = source.getEntityCollection();
        Class<?> entityClass = collection.getEntityClass();

        createEntity(modeSpec, collection.getInfoSourceName(), entityClass);
        fieldSpec.setFieldTitle(fieldSpec.getFieldTitle());
        // Must follow createEntity, because the accessor name depends on the fieldType set there.
        fieldSpec.setFieldName(getAccessorName());
        
        if (criteriaEntity != null) {
            formSpec = createViewSpec();
            if (formSpec != null) {
            	// The value is stored before the form opens, so the field shows it from the start.
            	setValue(fieldValue);
                super.open(source, new InfoViewsContents(formSpec, "entityview.Confirm", criteriaEntity));
            }
        }
	}

    protected void onCancel() {
    	confirmed = false;
    }

	@Override
	protected boolean isDisposable() {
		return false;
	}
}
