/*
 * Builds the health organization collection view and its entity view in the constructor, and
 * registers the finished collection spec when setupViews is called. The collection view has
 * browse, select and confirm modes, listing code and name sorted by name. The entity view has add
 * and edit modes that place code and name in a single column.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsHealthOrganization;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

/**
 * Builds the health organization views. They are registered under
 * "pts.personnel.HealthOrganizations.collectionView", the name ExaminationOrderViewsSetup looks
 * up. This setup therefore has to be registered first.
 */
public class HealthOrganizationViewsSetup {

    NoahContext ctx;
    ClientSpecRepository repository;
    /**
     * Holds the spec built by initCollectionView. setupViews registers this same object.
     */
    CollectionViewSpec hoViewSpecs;

    private final String collectionName;
    /**
     * A raw Class, unlike the typed Class<PtsExaminationOrder> in the examination order setup.
     */
    private final Class entityClass;
    private final String icon;

    public HealthOrganizationViewsSetup(NoahContext context) throws NoahException {
        ctx = context;
        // Views are built against the shared repository instance, the same one the examination
        // order setup uses for its lookups.
        repository = ClientSpecRepository.getInstance();

        collectionName = "pts.personnel.HealthOrganizations";
        icon = "/com/elvovia/medical/apps/pacs/resources/icons/healthOrganizations.png";
        entityClass = PtsHealthOrganization.class;
        
        initViews();
    }

    private void initViews() throws NoahException {
        initCollectionView();
    }
    
    /**
     * Registers the spec built in the constructor. Nothing is rebuilt here, so later changes to
     * the setup code take effect only through the constructor.
     */
    public void setupViews() throws NoahException {
        repository.defineViewSpec(hoViewSpecs);
    }

    protected void initCollectionView() throws NoahException {
        
        hoViewSpecs = new CollectionViewSpec("pts.personnel.HealthOrganizations.collectionView",
                                     icon);
        // Binds the view to the collection reference resolved from the context. Both the name and
        // the context have to be set before this runs.
        hoViewSpecs.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, collectionName));

        StringFieldSpec codeField = new StringFieldSpec(collectionName, entityClass, "code");
        codeField.setWidth(10);

        StringFieldSpec nameField = new StringFieldSpec(collectionName, entityClass, "name");
        nameField.setWidth(30);

        EntityFieldSpec[] f = { codeField, nameField };
        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(hoViewSpecs,
                "collectionview.Browse");
        // The browse list is sorted by name, the same order as the examination order browse list.
        browseMode.setOrderByField(new OrderByField("name"));
        browseMode.setFields(f);
        hoViewSpecs.addModeSpec(browseMode);

        // Select is copied after browse has its fields and sort, so whatever copy carries over
        // includes them.
        CollectionViewModeSpec selectMode
                = browseMode.copy("collectionview.Select");
        hoViewSpecs.addModeSpec(selectMode);

        // Confirm starts as a copy of select, then gets its own field list, which replaces the
        // copied one.
        CollectionViewModeSpec confirmMode
                = selectMode.copy("collectionview.Confirm");
        StringFieldSpec confirmCodeField = new StringFieldSpec(collectionName, entityClass, "code");
        EntityFieldSpec[] f1 = { confirmCodeField, nameField };
        // f1[0] is a separate code field object, not the one used in the browse mode and the entity layout.
        f1[0].setWidth(20);
        confirmMode.setFields(f1);

        hoViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec entityViewSpec
                = new EntityViewSpec("pts.personnel.HealthOrganizations.entityView", null,
                entityClass);
        EntityViewModeSpec addMode
                = new EntityViewModeSpec(entityViewSpec, "entityview.AddEntity", 3, 2);
        addMode.setTitle("pts.personnel.HealthOrganization");

        addMode.setFieldAt(1, 1, codeField);
        addMode.setFieldAt(2, 1, nameField);
        entityViewSpec.addModeSpec(addMode);

        // Edit is copied from add after both fields are placed, the reverse of the examination
        // order setup, where add is copied from edit.
        EntityViewModeSpec editMode
                = addMode.copy("entityview.EditEntity");
        entityViewSpec.addModeSpec(editMode);

        // Links the entity view to the collection spec, which setupViews registers later.
        hoViewSpecs.setEntitySpec(entityViewSpec);
    }
}
