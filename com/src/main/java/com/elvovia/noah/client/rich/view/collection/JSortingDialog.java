/*
 * Shows a modal form where the user picks a sorting choice for each of a list of columns of a
 * collection view, then turns the choices into an EntityCollectionSorting. open builds the shared
 * sortingOptions collection. It then compiles, through the frame's scripting context, an entity
 * class with one SortingOption property per field, or reuses one from a per-dialog cache. It
 * creates an instance, preloads it from the current sorting and shows a form with one options
 * field per row. After confirmation setConfirmed captures the edited entity and getSorting reads
 * it back, skipping fields left at none. Property names are the field name with dots turned into
 * underscores plus "Sorting", and appendFieldAccessors, setFieldSortingView, getSorting and
 * applySorting must all use that same form.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;

import java.awt.HeadlessException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSortingDialog extends JInfoViewDialog implements SortingDialog {

	private static final long serialVersionUID = -3805197899561452359L;
	
	// Shared by every dialog instance and filled once by createOptions; the generated getters read
	// it directly, so it must exist before any sorting entity's getter runs.
	public static EntityCollection sortingOptions = null;
	
	// Field names exactly as passed to open, dots included; the dotted names go into the resulting
	// sorting, while the underscored form names the properties.
	String fieldNames[];
	String fieldTitles[];
	OpenStringBuffer className;
	OpenStringBuffer classScript;
	// Compiled sorting entity classes keyed by generated class name, held per dialog instance.
	HashMap<String, Class> classes;
	EntityViewSpec formSpec;
	Entity sortingEntity;
	EntityCollection targetCollection;
	boolean confirmed;

	public JSortingDialog(ClientFrame owner, String title) throws HeadlessException {
		super(owner, title, 0, DEFAULT_MODALITY);
		initialize();
	}
	
	public JSortingDialog(InfoViewDialog owner, String title) throws HeadlessException {
		super(owner, title, 0, DEFAULT_MODALITY);
		initialize();
	}

	protected void initialize() {
		setResizable(false);
		className = new OpenStringBuffer(256);
		classScript = new OpenStringBuffer(1024);
		classes = new HashMap<String, Class>();
		formSpec = null;
		sortingEntity = null;
		confirmed = false;
	}
	
	public void setConfirmed(boolean confirm) {
		sortingEntity = ((EntityView) getTopViewContainer().getFirstView()).getEntity();
		this.confirmed = confirm;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}
	
	// Appends one property to the class script. For the field customer.name it writes a field
	// _customer_nameSorting, a getter getCustomer_nameSorting(ctx) and a setter
	// setCustomer_nameSorting, so the property is addressed as customer_nameSorting. Only the
	// first character is upper-cased, and dots become underscores in both forms.
	protected void appendFieldAccessors(NoahContext ctx, Class<?> entityClass, int index) throws Exception {
		String fieldName = fieldNames[index];
		Character first = Character.valueOf(Character.toUpperCase(fieldName.charAt(0)));
		String name = first + fieldName.substring(1);
		name = name.replace('.', '_');
		String fld_name = fieldName.replace('.', '_');

		// The generated getter fills an unset value lazily with entity 1 of sortingOptions.
		classScript
			.append("    SortingOption _").append(fld_name).append("Sorting").appendNewLine()
			.append("    public SortingOption").append(" get").append(name).append("Sorting(NoahContext ctx) {").appendNewLine()
			.append("        if (_").append(fld_name).append("Sorting == null) {").appendNewLine()
			.append("            EntityCollection collection = JSortingDialog.sortingOptions").appendNewLine()
			.append("            _").append(fld_name).append("Sorting = collection.getEntity(ctx, 1)").appendNewLine()
			.append("        }").appendNewLine()
			.append("        return _").append(fld_name).append("Sorting").appendNewLine()
			.append("    }").appendNewLine()
			.append("    public void set").append(name).append("Sorting(SortingOption value) {").appendNewLine()
			.append("        _").append(fld_name).append("Sorting").append(" = value").appendNewLine()
			.append("    }").appendNewLine();
	}
	
	// Compiled classes are cached per dialog by "Sorting_" plus the source and the field names,
	// with dots replaced. For example, "sales.orders" with the field "customer.name" gives
	// Sorting_sales_orders_customer_name, so each field list gets its own class.
	protected Class<?> createEntityClass(String source, Class<?> entityClass) throws Exception {
		NoahContext ctx = this.getClientContext();
		
		// The buffer is reused across calls, so it is cleared before the key is built.
		className.clear();
		className.append("Sorting_").append(source);
		for (int i = 0; i < fieldNames.length; ++i)
			className.append("_").append(fieldNames[i]);
		className.replace('.', '_');
		String className_ = className.toString();
		Class existingClass = classes.get(className_);
		if (existingClass != null) 
			return existingClass;

		ScriptingContext scripting = this.getClientFrame().getScriptingContext();
		classScript.clear();
		classScript
			.append("package com.elvovia.noah.client.rich.view.collection").appendNewLine()
			.append("import com.elvovia.noah.entities.AbstractEntity").appendNewLine()
			.append("import com.elvovia.noah.entities.EntityCollection").appendNewLine()
			.append("import com.elvovia.noah.common.NoahContext").appendNewLine()
			.append("import com.elvovia.noah.common.StringDictionary").appendNewLine()
			.append("import com.elvovia.noah.client.rich.view.collection.SortingOption").appendNewLine()
			.append("public class ").append(className).append(" extends AbstractEntity {").appendNewLine()
			.append("    public ").append(className).append("(NoahContext ctx, EntityCollection collection) {").appendNewLine()
			.append("        super(ctx, collection)").appendNewLine()
			.append("    }").appendNewLine();
		// The generated constructor takes (NoahContext, EntityCollection), the signature
		// createEntity looks up by reflection.
		int length = fieldNames.length;
		for (int i = 0; i < length; ++i)
			appendFieldAccessors(ctx, entityClass, i);
		classScript.append("}").appendNewLine();
		
		// A compile failure throws before the put, so nothing is cached and the next open tries
		// again; createEntity logs the failure and leaves sortingEntity null.
		Class<?> entityClass_ = scripting.compileClass(classScript.toString());
		classes.put(className_, entityClass_);

		return entityClass_;
	}
	
	protected void createEntity(String source, Class<?> entityClass) {
		NoahContext ctx = this.getClientContext();
		sortingEntity = null;
		try {
			@SuppressWarnings({"rawtypes","unchecked"})
			Class sortingEntityClass = createEntityClass(source, entityClass);
			ImmutableEntityCollection collection =
				new ImmutableEntityCollection("noah.sort.entities",	sortingEntityClass, new Entity[0]);
			// The instance is built by reflection because its class exists only at runtime; an
			// empty immutable collection is passed as its owner.
			Constructor<Entity> c = sortingEntityClass.getConstructor(NoahContext.class, EntityCollection.class);
			sortingEntity = c.newInstance(ctx, collection);
		} catch (Exception e) {
			ctx.logException(e);
		}
	}

	//////////////////////////////////////////// sorting options /////////////////////////////////////
	
	protected CollectionViewSpec getSortingOptionsSpec() throws NoahException {

		// create sorting options view
		CollectionViewSpec spec = new CollectionViewSpec(sortingOptions.getInfoSourceName(), null);
		// Binds the browse spec to the shared options, so the options field lists them by their
		// name field.
		spec.bindEntityCollection(this.getClientContext(), sortingOptions);
		// create browse mode
		CollectionViewModeSpec modeSpec = 
			new CollectionViewModeSpec(spec, "collectionview.Browse");
		StringFieldSpec fieldSpec = 
			new StringFieldSpec(sortingOptions.getInfoSourceName(),
					sortingOptions.getEntityClass(), "name");
		modeSpec.setFields(new EntityFieldSpec[] { fieldSpec });		
		spec.addModeSpec(modeSpec);

		return spec;
	}

	protected void setFieldSortingView(EntityViewModeSpec modeSpec, int index) throws NoahException {

        // create field select
        Class<?> entityClass = sortingEntity.getClass();
		String fieldName = fieldNames[index];
		String fld_name = fieldName.replace('.', '_');
		// The options field built below binds to fld_name + "Sorting" on the generated class, the
		// same property appendFieldAccessors wrote.
		CollectionViewSpec sortingOptionsSpec = getSortingOptionsSpec();
		if (sortingOptionsSpec == null)
			return;
		// create field option
		OptionsFieldSpec optionsSpec = 
		new OptionsFieldSpec("noah.client.SortingOptions", entityClass, 
				fld_name + "Sorting", sortingOptionsSpec, "name", "name", 3, false);
		optionsSpec.setWidth(8);
		optionsSpec.setFieldTitle(fieldTitles[index]);
		// The null option is turned off, so a row cannot be cleared to no option from the form.
		optionsSpec.setHasNullOption(false);
		optionsSpec.setRefreshOnChange(true);

        // Field index i goes to row 1 + i, column 1 of the grid sized in createViewSpec.
        modeSpec.setFieldAt(1+index, 1, optionsSpec);
	}
	
	protected EntityViewSpec createViewSpec() {
		NoahContext ctx = this.getClientContext();
		EntityViewSpec spec = null;
        try {
        	spec = new EntityViewSpec("noah.FindCriteria", null, sortingEntity.getClass());
        	int length = fieldNames.length;
        	// The grid has one row per field and one column. Any failure returns null, and open
        	// then shows no form.
        	EntityViewModeSpec modeSpec = new EntityViewModeSpec(spec, "entityview.Confirm", length, 1);
        	for (int i = 0; i < length; ++i)
        		setFieldSortingView(modeSpec, i); 
        	spec.addModeSpec(modeSpec);
		} catch (Exception e) {
			ctx.logException(e);
			spec = null;
		}
        return spec;
	}
	
	public EntityCollectionSorting getSorting() {
		NoahContext ctx = this.getClientContext();
		EntityCollectionSorting result = new EntityCollectionSorting();
		try {
			if (sortingEntity != null) {
				int length = fieldNames.length;
				for (int i = 0; i < length; ++i) {
					String fld_name = fieldNames[i].replace('.', '_');
					SortingOption option = 
						(SortingOption) sortingEntity.getFieldValue(ctx, fld_name + "Sorting");
					// For fields date and amount set to ascending and none, the result holds only
					// date ascending. Any code other than none or ascending counts as descending.
					if (option.getCode().equals("none"))
						continue;
					boolean ascending = option.getCode().equals("ascending");
					result.addOrderByField(fieldNames[i], ascending);
				}
			}
		} catch (Exception e) {
			ctx.logException(e);
			// On any failure the fields added so far are removed, so callers get an empty sorting
			// rather than part of one.
			result.clearOrderByFields();
		}
		return result;
	}
	
	protected void applySorting(EntityCollectionSorting sorting) {
		// A null sorting leaves every property unset, and the generated getters then fall back to
		// entity 1.
		if (sorting == null)
			return;
		NoahContext ctx = this.getClientContext();
		try {
			int length = fieldNames.length;
			for (int i = 0; i < length; ++i) {
				String fieldName = fieldNames[i];
				OrderByField field = sorting.getOrderByField(fieldName);
				SortingOption option = null;
				// A field found in the sorting gets entity 2 if ascending and entity 3 otherwise;
				// a field not in it gets entity 1. The dotted name is used for the lookup and the
				// underscored one for the property.
				if (field != null) {
					option = field.isAscending() ? 
						(SortingOption) sortingOptions.getEntity(ctx, 2) : 
						(SortingOption) sortingOptions.getEntity(ctx, 3);
				} else 
					option = (SortingOption) sortingOptions.getEntity(ctx, 1);
				String fld_name = fieldName.replace('.', '_');
				sortingEntity.setFieldValue(ctx, fld_name + "Sorting", option);
			}
		} catch (Exception e) {
			ctx.logException(e);
		}
	}
	
	protected void createOptions(NoahContext ctx, EntityBase entityBase) throws NoahException {
		// Built only on the first call; later calls keep the existing collection, whatever
		// entityBase they pass.
		if (sortingOptions == null)
		{
			EntityCollection collection =
				entityBase.createVolatileEntityCollection(ctx, "noah.client.SortingOptions", SortingOption.class);
			collection.createEntityIndex(ctx, "code");
			collection.createEntityIndex(ctx, "name");
			// The entries are added in the order none, ascending, descending.
			collection.putEntity(ctx, new SortingOption(ctx, collection, "none"));
			collection.putEntity(ctx, new SortingOption(ctx, collection, "ascending"));
			collection.putEntity(ctx, new SortingOption(ctx, collection, "descending"));
			sortingOptions = collection;
		}
	}
	
	//////////////////////////////////////////// main ///////////////////////////////////////////////////
	
	public void open(CollectionView source, String[] fields, EntityCollectionSorting sorting) throws NoahException {
	
        NoahContext ctx = this.getClientContext();
        // The options must exist before createEntity, because applySorting and the generated
        // getters read sortingOptions.
        createOptions(ctx, source.getEntityCollection().getEntityBase(ctx));
		
		int length = fields.length;
		fieldNames = fields;
		confirmed = false;
		fieldTitles = new String[length];
        CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) source.getCurrentModeSpec();
		for (int i = 0; i < length; ++i) {
			// Each requested field must exist in the view's current mode, whose spec supplies the
			// row title.
			EntityFieldSpec spec = modeSpec.getField(fields[i]);
			fieldTitles[i] = spec.getFieldTitle();
		}

        targetCollection = source.getEntityCollection();
        Class<?> entityClass = targetCollection.getEntityClass();

        // The info source name is part of the class name, so the same field list on another source
        // compiles a separate class.
        createEntity(targetCollection.getInfoSourceName(), entityClass);
		if (sortingEntity != null) {
			// The entity is preloaded before the form spec is built, so the form opens showing the
			// current sorting.
			applySorting(sorting);
            formSpec = createViewSpec();
            if (formSpec != null) {
                super.open(source, new InfoViewsContents(formSpec, "entityview.Confirm", sortingEntity));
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
