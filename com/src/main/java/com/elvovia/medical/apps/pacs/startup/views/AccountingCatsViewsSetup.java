package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.basic.PtsAccountingCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsSubCatAccCategoryRel;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;

public class AccountingCatsViewsSetup {

    NoahContext ctx;
    ClientSpecRepository specRepository;
    CollectionViewSpec accCatsViewSpecs;

    /**
     * Constructor. Initiates the setup and the creation of views.
     *
     * @param ctx  Noah context, with reference to the entities container,
     * the method of login to the entities, the persistent session flag etc.
     * @throws NoahException if an exception occurs while defining the views.
     */
    public AccountingCatsViewsSetup( NoahContext ctx ) throws NoahException {
        this.ctx = ctx;
        this.specRepository = ClientSpecRepository.getInstance();
        // These final fields must be assigned before initViews, which reads them.
        collectionName = "pts.basic.AccountingCategories";
        icon = "/com/elvovia/medical/apps/pacs/resources/icons/accountingCategories.png";
        entityClass = PtsAccountingCategory.class;

        // Initiate definitions
        initViews();
    }

    // Entity collection-related constants used when defining the views.
    private final String collectionName;
    private final Class entityClass;
    private final String icon;




    private void initViews() throws NoahException {
        initCollectionView();
    }

    public void setupViews () throws NoahException {
        // The collection view must be defined before initDetailedView, which fetches it from the
        // repository by name.
        specRepository.defineViewSpec(accCatsViewSpecs);

        initDetailedView();
    }

    /**
     * Sub-categories -- accounting categories
     */
    protected void initDetailedView () throws NoahException {
        // This is the same name that initCollectionView builds as collectionName +
        // ".collectionView".
        CollectionViewSpec catView = (CollectionViewSpec)
            specRepository.getViewSpec("pts.basic.AccountingCategories.collectionView");
        String collName = "pts.patients.SubCatAccCatRel";
        Class entityClass = PtsSubCatAccCategoryRel.class;
        // Code
        StringFieldSpec fspec1 = new StringFieldSpec(
            collName, entityClass, "accountingCategory.code" );
        fspec1.setWidth(15);
        // Name
        StringFieldSpec fspec2 = new StringFieldSpec(
            collName, entityClass, "accountingCategory.name" );
        fspec2.setWidth(25);
        // Price
        NumberFieldSpec fspec3 = new NumberFieldSpec(
            collName, entityClass, "accountingCategory.price" );
        fspec3.setWidth(10);
        // For example, 1234.5 is shown as 1,234.50.
        fspec3.setFormat(new DecimalFormat("#,##0.00"));
        // Accounting category selection field
        OptionsFieldSpec fspec = new OptionsFieldSpec(
            collName, entityClass, "accountingCategory", catView, "name" );
        // The options field picks a category from catView and displays its name. A relation row
        // must have one.
        fspec.setRequired(true);
        // Lists the accounting categories of a sub-category. The master holds them in
        // "accountingCategories", and each row points back through "subCategory". Rows are ordered
        // by category name.
        DetailCollectionViewSpec dcollspec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
            ctx, collName + ".detail", null,
            EntitiesSetup.getCollectionRef(ctx, collName),
            "accountingCategories", // sub collection name
            "subCategory", // ref to master detail collection
            entityClass,
            new OrderByField("accountingCategory.name"), // ordering
            new EntityFieldSpec[] { fspec1, fspec2, fspec3 },
            collName, 1, 1, // columns and rows
            new EntityFieldSpec[] { fspec }, // field specs
            new int[][] { {1,1} }, null );	// field positions
        // Reload is set on both the collection and its entity spec, so a refresh fetches the
        // entities again at both levels.
        dcollspec.setReloadEntityOnRefresh(true);
        dcollspec.getEntitySpec(entityClass).setReloadEntityOnRefresh(true);
        specRepository.defineViewSpec(dcollspec);
    }


    protected void initCollectionView () throws NoahException {
        // Initiate the view specification with an icon/imageRef
        accCatsViewSpecs =
            new CollectionViewSpec(collectionName + ".collectionView", icon);

        accCatsViewSpecs.bindEntityCollection(ctx,
            EntitiesSetup.getCollectionRef(ctx, collectionName));

        // Initiate the field specifications for displaying/searching/editing the entities
        // Name
        StringFieldSpec fspec_name = new StringFieldSpec(
            collectionName, entityClass, "name" );
        fspec_name.setWidth(30);

        // Code
        StringFieldSpec fspec_code = new StringFieldSpec(
            collectionName, entityClass, "code" );
        fspec_code.setWidth(10);

        // Price
        NumberFieldSpec fspec_price = new NumberFieldSpec(
            collectionName, entityClass, "price" );
        fspec_price.setWidth(10);
        fspec_price.setFormat(new DecimalFormat("#,##0.00"));

        // Initiate the various view modes for browsing the entity (lists)..
        EntityFieldSpec[] orgfspecs3 = new EntityFieldSpec[] {
            fspec_code, fspec_name, fspec_price
        };
        CollectionViewModeSpec orgBrowseViewModeSpec =
            new CollectionViewModeSpec(accCatsViewSpecs, "collectionview.Browse");
        // Browse lists categories by name, while the detail view orders its rows by
        // accountingCategory.name.
        orgBrowseViewModeSpec.setOrderByField(new OrderByField("name"));
        orgBrowseViewModeSpec.setFields(orgfspecs3); // list (browse) view mode

        accCatsViewSpecs.addModeSpec(orgBrowseViewModeSpec);
        CollectionViewModeSpec orgSelectViewModeSpec =
            orgBrowseViewModeSpec.copy("collectionview.Select");
        accCatsViewSpecs.addModeSpec(orgSelectViewModeSpec);
        CollectionViewModeSpec orgConfirmViewModeSpec =
            orgSelectViewModeSpec.copy("collectionview.Confirm");
        orgfspecs3 = new EntityFieldSpec[] {
            new StringFieldSpec( collectionName, entityClass, "code" ), fspec_name,
        };
        // orgfspecs3[0] is a separate code field spec, so its width applies to the Confirm
        // mode only.
        orgfspecs3[0].setWidth(20);
        orgConfirmViewModeSpec.setFields(orgfspecs3);
        accCatsViewSpecs.addModeSpec(orgConfirmViewModeSpec);


        // Add and edit view mode for the entity
        EntityViewSpec entityEditSpec =
            new EntityViewSpec(collectionName + ".entityView", null, entityClass);
        // The grid is 3 columns by 2 rows, and code, name and price take positions (1,1), (2,1)
        // and (3,1).
        EntityViewModeSpec addEditModeSpec =
            new EntityViewModeSpec( entityEditSpec,
                                  "entityview.AddEntity", 3,2 ); // name, columns, rows
        addEditModeSpec.setTitle("pts.basic.AccountingCategory");
        addEditModeSpec.setFieldAt(1, 1, fspec_code);
        addEditModeSpec.setFieldAt(2, 1, fspec_name);
        addEditModeSpec.setFieldAt(3, 1, fspec_price);
        entityEditSpec.addModeSpec(addEditModeSpec);
        // The edit mode is a copy of the add layout, so both show the same fields.
        entityEditSpec.addModeSpec(addEditModeSpec.copy("entityview.EditEntity"));

        accCatsViewSpecs.setEntitySpec(entityEditSpec); // Entity editing spec
    }

}
