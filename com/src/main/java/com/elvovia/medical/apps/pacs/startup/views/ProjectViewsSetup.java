/*
 * Builds the view specification for the project collection and registers it with the shared spec
 * repository. The constructor does all of the building: it binds the collection spec to the
 * "pts.parameters.Projects" collection, then adds three list modes (browse, select, confirm) and
 * an add/edit form. setupViews only hands the finished spec to the repository. Nothing is
 * registered until setupViews is called after construction.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.basic.PtsProject;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

public class ProjectViewsSetup {

    NoahContext ctx;
    ClientSpecRepository repository;

    CollectionViewSpec projectCollectionViewSpecs;


    static DetailCollectionViewSpec examConsumableDetailCollectionView;

    public ProjectViewsSetup(NoahContext ctx) throws NoahException {
        this.ctx = ctx;
        repository = ClientSpecRepository.getInstance();
        // Building happens in the constructor, so a complete spec already exists before any call
        // to setupViews.
        initViews();
    }

    private void initViews() throws NoahException {
        projectCollectionViewSpecs = new CollectionViewSpec("pts.parameters.Projects", "/com/elvovia/medical/apps/pacs/resources/icons/projects.png");

        // The collection is bound before the modes are built, and every mode spec below is created
        // against this same object.
        projectCollectionViewSpecs.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.Projects"));

        initProjectViewSpec();
    }

    public void setupViews() throws NoahException {
        repository.defineViewSpec(projectCollectionViewSpecs);
    }


    public static CollectionViewSpec getExamConsumableDetailCollectionView() {
        return examConsumableDetailCollectionView;
    }

    protected void initProjectViewSpec() throws NoahException {
        // This one class is passed to every field spec so that each property path resolves against
        // PtsProject.
        Class c = PtsProject.class;

        EntityFieldSpec pro1 = new StringFieldSpec("pts.parameters.Projects", c, "name");
        pro1.setWidth(30);

        EntityFieldSpec pro2 = new StringFieldSpec("pts.parameters.Projects", c, "code");
        pro2.setWidth(10);

        StringFieldSpec pro3 = new StringFieldSpec("pts.parameters.Projects", c, "description");
        StringFieldSpec pro4 = new StringFieldSpec("pts.parameters.Projects", c, "transferedFrom.name");

        // The list shows code before name, even though the name spec is created first.
        // "transferedFrom.name" is a dotted path through a related entity.
        EntityFieldSpec[] proFields = new EntityFieldSpec[]{
                pro2, pro1, pro3, pro4
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(projectCollectionViewSpecs, "collectionview.Browse");
        browseMode.setOrderByField(new OrderByField("name"));
        browseMode.setFields(proFields);
        projectCollectionViewSpecs.addModeSpec(browseMode);


        // Select is derived from browse through copy, and confirm is derived from select.
        // Confirm's field list is then replaced below.
        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        projectCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        // the confirm mode shows only the project name
        EntityFieldSpec pro = new StringFieldSpec("pts.parameters.Projects", c, "name");
        pro.setWidth(20);
        confirmMode.setFields(new EntityFieldSpec[]{pro});
        projectCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec evSpec = new EntityViewSpec("pts.parameters.Projects", null, c);
        // The 3 by 2 grid matches rows 1 to 3 and columns 1 to 2 used below. Each setFieldAt call
        // passes 2 after the column, which matches the column count.
        EntityViewModeSpec editViewMode = new EntityViewModeSpec(evSpec, "entityview.AddEntity",

                3, 2);
        editViewMode.setTitle("pts.parameters.Project");

        EntityFieldSpec p1 = new StringFieldSpec("pts.parameters.Projects", c, "code");
        p1.setWidth(10);
        p1.setRequired(true);

        EntityFieldSpec p2 = new StringFieldSpec("pts.parameters.Projects", c, "transferedFrom.name");
        p2.setWidth(18);
        // The transfer source is shown beside the code but cannot be edited here. Only code and
        // name are marked required.
        p2.setEditable(false);
        editViewMode.setFieldAt(1, 1, 2, new EntityFieldSpec[]{p1, p2});

        EntityFieldSpec p3 = new StringFieldSpec("pts.parameters.Projects", c, "name");
        p3.setWidth(45);
        p3.setRequired(true);
        editViewMode.setFieldAt(2, 1, 2, new EntityFieldSpec[]{p3});


        EntityFieldSpec p4 = new StringFieldSpec("pts.parameters.Projects", c, "description");
        ((StringFieldSpec) p4).setMultiLine(true);
        p4.setWidth(45);
        p4.setHeight(5);
        editViewMode.setFieldAt(3, 1, 2, new EntityFieldSpec[]{p4});

        evSpec.addModeSpec(editViewMode);
        // The edit mode is derived from the finished add mode, so both forms share the layout and
        // the required flags.
        evSpec.addModeSpec(editViewMode.copy("entityview.EditEntity"));

        // Attaching the form to the collection spec keeps the list modes and the add/edit form
        // inside the one spec that setupViews registers.
        projectCollectionViewSpecs.setEntitySpec(evSpec);
    }
}
