/*
 * Builds the view specifications for the security screens (audit records, security objects,
 * actions, roles, groups and the rights of a role) and registers them with the shared spec
 * repository. The constructor first creates and binds every collection spec, then calls one init
 * method per screen, which adds browse, select and confirm list modes and an entity form. The
 * order matters: the rights form draws its option lists from the actions and objects specs, and
 * the roles form embeds the rights spec as a detail. setupViews registers five specs; the
 * role-rights spec is reached only through the roles form.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecAction;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecGroup;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecObject;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecRight;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecRole;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.SimpleDateFormat;

public class SecurityViewsSetup {

    NoahContext ctx;
    ClientSpecRepository repository;

    /**
     * Holds the list of rights shown for one role. It is not registered in setupViews; it appears
     * only as a detail added to the roles form.
     */
    private DetailCollectionViewSpec roleRightsCollectionViewSpecs;
    /**
     * Each of these is bound to the collection of the same name in initViews, and each is
     * registered in setupViews.
     */
    private CollectionViewSpec auditActionsCollectionViewSpecs, secObjectsCollectionViewSpecs,
            secActionsCollectionViewSpecs, secRolesCollectionViewSpecs, secGroupsCollectionViewSpecs;

    public SecurityViewsSetup(NoahContext ctx) throws NoahException {
        this.ctx = ctx;
        repository = ClientSpecRepository.getInstance();
        // All specs are built here, so setupViews can register them directly after construction.
        initViews();
    }

    private void initViews() throws NoahException {
        // The view is named "pts.security.detail.RoleRights", but it is bound to the general
        // "pts.security.SecurityRights" collection. The arguments "availableRights" and "role" are
        // passed to the detail spec as given.
        roleRightsCollectionViewSpecs = new DetailCollectionViewSpec(
                "pts.security.detail.RoleRights",
                null,
                "availableRights",
                "role"
        );
        roleRightsCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.SecurityRights")
        );

        // All five top-level specs use the same icon. Every spec is created and bound before any
        // init method runs, because those methods refer to each other's specs.
        auditActionsCollectionViewSpecs = new CollectionViewSpec(
                "pts.security.AuditRecords",
                "/com/elvovia/medical/apps/pacs/resources/icons/step.png"
        );
        auditActionsCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.AuditRecords")
        );

        secObjectsCollectionViewSpecs = new CollectionViewSpec(
                "pts.security.SecurityObjects",
                "/com/elvovia/medical/apps/pacs/resources/icons/step.png"
        );
        secObjectsCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.SecurityObjects")
        );

        secActionsCollectionViewSpecs = new CollectionViewSpec(
                "pts.security.SecurityActions",
                "/com/elvovia/medical/apps/pacs/resources/icons/step.png"
        );
        secActionsCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.SecurityActions")
        );

        secRolesCollectionViewSpecs = new CollectionViewSpec(
                "pts.security.SecurityRoles",
                "/com/elvovia/medical/apps/pacs/resources/icons/step.png"
        );
        secRolesCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.SecurityRoles")
        );

        secGroupsCollectionViewSpecs = new CollectionViewSpec(
                "pts.security.SecurityGroups",
                "/com/elvovia/medical/apps/pacs/resources/icons/step.png"
        );
        secGroupsCollectionViewSpecs.bindEntityCollection(
                ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.security.SecurityGroups")
        );

        // Objects and actions are filled in before role rights, because the rights form uses their
        // specs as option sources. Role rights is filled in before roles, so the detail is
        // complete when the roles form adds it.
        initAuditActionsViewsSetup();
        initSecurityObjectsViewsSetup();
        initSecurityActionsViewsSetup();
        initRoleRightDetailViewsSetup();
        initSecurityRolesViewsSetup();
        initSecurityGroupsViewsSetup();
    }

    /**
     * Builds the audit screen: a list ordered by date and time with the add, edit and delete
     * actions removed, and a view-only form laid out as a grid of four rows.
     */
    private void initAuditActionsViewsSetup() {
        Class entityClass = PtsAuditRecord.class;

        DateFieldSpec auditDate = new DateFieldSpec("pts.security.AuditRecords", entityClass, "auditDate");
        auditDate.setWidth(10);
        // The date is shown as day/month/four-digit year. The time below uses HH:mm, that is,
        // 24-hour hours and minutes.
        auditDate.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

        TimeFieldSpec auditTime = new TimeFieldSpec("pts.security.AuditRecords", entityClass, "auditTime");
        auditTime.setWidth(7);
        auditTime.setFormat(new SimpleDateFormat("HH:mm"));

        StringFieldSpec userName = new StringFieldSpec("pts.security.AuditRecords", entityClass, "userName");
        userName.setWidth(20);

        StringFieldSpec loginName = new StringFieldSpec("pts.security.AuditRecords", entityClass, "loginName");
        loginName.setWidth(20);

        // Shows the name of the related operation through the dotted path, not the operation
        // object itself.
        StringFieldSpec operation = new StringFieldSpec("pts.security.AuditRecords", entityClass, "operation.name");
        operation.setWidth(12);

        StringFieldSpec item = new StringFieldSpec("pts.security.AuditRecords", entityClass, "item");
        item.setWidth(12);

        StringFieldSpec contentsBefore = new StringFieldSpec(
                "pts.security.AuditRecords",
                entityClass,
                "contentsBefore"
        );
        // contentsBefore and contentsAfter stay in the list's field array but are hidden. The view
        // form shows the before text in its own multi-line box.
        contentsBefore.setVisible(false);

        StringFieldSpec contentsAfter = new StringFieldSpec(
                "pts.security.AuditRecords",
                entityClass,
                "contentsAfter"
        );
        contentsAfter.setVisible(false);

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                auditDate,
                auditTime,
                userName,
                loginName,
                operation,
                item,
                contentsBefore,
                contentsAfter
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(
                auditActionsCollectionViewSpecs, "collectionview.Browse"
        );

        // auditDate is the primary sort key and auditTime breaks ties between records of the same
        // date. Both pass false as the second argument.
        browseMode.setOrderByFields(
                new OrderByField[] {
                        new OrderByField("auditDate", false),
                        new OrderByField("auditTime", false),
                }
        );
        browseMode.setFields(fields);
        // audit records are read-only
        browseMode.getMainActionBar().removeAction("AddEntity");
        browseMode.getMainActionBar().removeAction("EditEntity");
        browseMode.getMainActionBar().removeAction("DeleteEntity");
        // With add, edit and delete gone, the default action is ViewEntity, which is the only mode
        // defined on viewSpec below.
        browseMode.getMainActionBar().setDefaultActionName("ViewEntity");
        auditActionsCollectionViewSpecs.addModeSpec(browseMode);

        // Select and confirm are derived from browse through copy, under their own mode names.
        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        auditActionsCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        auditActionsCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec("pts.security.AuditRecords", null, entityClass);
        // The 4 by 2 grid matches the rows 1 to 4 and columns 1 to 2 filled below, with one field
        // per cell.
        EntityViewModeSpec viewMode = new EntityViewModeSpec(viewSpec, "entityview.ViewEntity", 4, 2);
        viewMode.setTitle("pts.security.AuditRecord");

        // New specs are made for row 4 instead of reusing the hidden list specs. Setting
        // multi-line, width 25 and height 10 here leaves the list specs unchanged.
        StringFieldSpec before = new StringFieldSpec("pts.security.AuditRecords", entityClass, "contentsBefore");
        before.setWidth(25);
        before.setHeight(10);
        before.setMultiLine(true);

        // The right-hand box binds beforeAfterDiff, not contentsAfter. It sits beside
        // contentsBefore in row 4.
        StringFieldSpec after = new StringFieldSpec("pts.security.AuditRecords", entityClass, "beforeAfterDiff");
        after.setWidth(25);
        after.setHeight(10);
        after.setMultiLine(true);

        // The first six cells reuse the same spec objects as the list columns, so their widths and
        // formats match the list.
        viewMode.setFieldAt(1, 1, auditDate);
        viewMode.setFieldAt(1, 2, auditTime);
        viewMode.setFieldAt(2, 1, userName);
        viewMode.setFieldAt(2, 2, loginName);
        viewMode.setFieldAt(3, 1, operation);
        viewMode.setFieldAt(3, 2, item);
        viewMode.setFieldAt(4, 1, before);
        viewMode.setFieldAt(4, 2, after);
        viewSpec.addModeSpec(viewMode);

        auditActionsCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Builds the list and the form for a role's rights. The form's action and object fields are
     * option lists fed by the actions and objects collection specs, which initViews has already
     * built.
     */
    private void initRoleRightDetailViewsSetup() {
        Class entityClass = PtsSecRight.class;

        StringFieldSpec action = new StringFieldSpec("pts.security.SecurityRights", entityClass, "action.name");
        action.setWidth(12);

        StringFieldSpec object = new StringFieldSpec("pts.security.SecurityRights", entityClass, "object.name");
        object.setWidth(12);

        // access and active have no width set. The same objects serve as list columns and as rows
        // 3 and 4 of the form.
        BooleanFieldSpec access = new BooleanFieldSpec("pts.security.SecurityRights", entityClass, "access");

        BooleanFieldSpec active = new BooleanFieldSpec("pts.security.SecurityRights", entityClass, "active");

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                action,
                object,
                access,
                active
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(roleRightsCollectionViewSpecs, "collectionview.Browse");
        // The browse list sorts on "name" with false as the second argument.
        browseMode.setOrderByFields(new OrderByField[] {new OrderByField("name", false)});
        browseMode.setFields(fields);
        roleRightsCollectionViewSpecs.addModeSpec(browseMode);

        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        roleRightsCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        roleRightsCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec(
                "pts.security.detail.RoleRights",
                null,
                entityClass
        );
        // The 4 by 1 grid gives each of the four fields its own row in a single column.
        EntityViewModeSpec addMode = new EntityViewModeSpec(viewSpec, "entityview.AddEntity", 4, 1);

        addMode.setTitle("pts.security.SecurityRight");

        // The action is chosen from secActionsCollectionViewSpecs, with "name" passed for both
        // property arguments. This is why that spec must exist before this method runs. The
        // trailing 10 and false are passed as given.
        OptionsFieldSpec actionField = new OptionsFieldSpec(
                "pts.security.SecurityRights",
                entityClass, "action",
                secActionsCollectionViewSpecs, "name", "name",
                10, false
        );
        actionField.setWidth(10);
        // No empty choice is offered, so the list always holds an action entry.
        actionField.setHasNullOption(false);
        addMode.setFieldAt(1, 1, actionField);

        // Same pattern for the object: its options come from secObjectsCollectionViewSpecs, and no
        // empty entry is offered.
        OptionsFieldSpec objectField = new OptionsFieldSpec(
                "pts.security.SecurityRights",
                entityClass,
                "object",
                secObjectsCollectionViewSpecs,
                "name",
                "name",
                10,
                false
        );
        objectField.setWidth(10);
        objectField.setHasNullOption(false);
        addMode.setFieldAt(2, 1, objectField);

        addMode.setFieldAt(3, 1, access);
        addMode.setFieldAt(4, 1, active);
        viewSpec.addModeSpec(addMode);
        // The edit mode is derived from the finished add mode, so adding and editing a right share
        // one layout.
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));

        roleRightsCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Builds the groups list of code, name, description and builtin, and a 3 by 2 form. The
     * object.name spec is created but is not placed in the list or the form.
     */
    private void initSecurityGroupsViewsSetup() {
        Class entityClass = PtsSecGroup.class;

        StringFieldSpec object = new StringFieldSpec("pts.security.SecurityGroups", entityClass, "object.name");
        object.setWidth(10);

        StringFieldSpec code = new StringFieldSpec("pts.security.SecurityGroups", entityClass, "code");
        code.setWidth(12);

        StringFieldSpec name = new StringFieldSpec("pts.security.SecurityGroups", entityClass, "name");
        name.setWidth(20);

        StringFieldSpec description = new StringFieldSpec("pts.security.SecurityGroups", entityClass, "description");
        description.setWidth(30);
        description.setMultiLine(true);
        // Multi-line with height 3. This one spec is both a list column and row 3 of the form.
        description.setHeight(3);

        BooleanFieldSpec builtin = new BooleanFieldSpec("pts.security.SecurityGroups", entityClass, "builtin");

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                code,
                name,
                description,
                builtin
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(secGroupsCollectionViewSpecs, "collectionview.Browse");
        browseMode.setOrderByFields(new OrderByField[] {new OrderByField("name", false)});
        browseMode.setFields(fields);
        // Browse keeps its add, edit and delete actions, unlike the audit list, and only the
        // default action changes to ViewEntity.
        browseMode.getMainActionBar().setDefaultActionName("ViewEntity");
        secGroupsCollectionViewSpecs.addModeSpec(browseMode);

        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        secGroupsCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        secGroupsCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec("pts.security.SecurityGroups", null, entityClass);
        // Row 1 puts code and builtin side by side. Rows 2 and 3 pass 2 after the column, matching
        // the column count, for name and description.
        EntityViewModeSpec addMode = new EntityViewModeSpec(viewSpec, "entityview.AddEntity", 3, 2);

        addMode.setTitle("pts.security.SecurityRight");

        addMode.setFieldAt(1, 1, code);
        addMode.setFieldAt(1, 2, builtin);
        addMode.setFieldAt(2, 1, 2, name);
        addMode.setFieldAt(3, 1, 2, description);
        viewSpec.addModeSpec(addMode);
        // The edit mode is derived from the add mode after every field has been placed.
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));

        secGroupsCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Builds the roles screen with the same list and form shape as groups, plus the role's rights
     * embedded as a detail in the form.
     */
    private void initSecurityRolesViewsSetup() {
        Class entityClass = PtsSecRole.class;

        StringFieldSpec code = new StringFieldSpec("pts.security.SecurityRoles", entityClass, "code");
        code.setWidth(12);

        StringFieldSpec name = new StringFieldSpec("pts.security.SecurityRoles", entityClass, "name");
        name.setWidth(20);

        StringFieldSpec description = new StringFieldSpec("pts.security.SecurityRoles", entityClass, "description");
        description.setWidth(30);
        description.setMultiLine(true);
        description.setHeight(3);

        BooleanFieldSpec builtin = new BooleanFieldSpec("pts.security.SecurityRoles", entityClass, "builtin");

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                code,
                name,
                description,
                builtin
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(secRolesCollectionViewSpecs, "collectionview.Browse");
        // Sorted on name with false as the second argument, the same as every other screen in this
        // class except audit.
        browseMode.setOrderByFields(new OrderByField[] {new OrderByField("name", false)});
        browseMode.setFields(fields);
        browseMode.getMainActionBar().setDefaultActionName("ViewEntity");
        secRolesCollectionViewSpecs.addModeSpec(browseMode);

        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        secRolesCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        secRolesCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec("pts.security.SecurityRoles", null, entityClass);
        EntityViewModeSpec addMode = new EntityViewModeSpec(viewSpec, "entityview.AddEntity", 3, 2);

        addMode.setTitle("pts.security.SecurityRole");

        addMode.setFieldAt(1, 1, code);
        addMode.setFieldAt(1, 2, builtin);
        addMode.setFieldAt(2, 1, 2, name);
        addMode.setFieldAt(3, 1, 2, description);
        // The detail is added before the copy below that makes the edit mode. initViews has
        // already filled the rights spec by this point.
        addMode.addDetail(roleRightsCollectionViewSpecs);
        viewSpec.addModeSpec(addMode);
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));

        // This spec is the only path to the role rights screen, because setupViews does not
        // register roleRightsCollectionViewSpecs.
        secRolesCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Builds the security objects screen, which has only name and builtin. Its form is a single
     * row of two cells.
     */
    private void initSecurityObjectsViewsSetup() {
        Class entityClass = PtsSecObject.class;

        StringFieldSpec name = new StringFieldSpec("pts.security.SecurityObjects", entityClass, "name");
        name.setWidth(20);

        BooleanFieldSpec builtin = new BooleanFieldSpec("pts.security.SecurityObjects", entityClass, "builtin");

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                name,
                builtin
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(secObjectsCollectionViewSpecs, "collectionview.Browse");
        browseMode.setOrderByFields(new OrderByField[] {new OrderByField("name", false)});
        browseMode.setFields(fields);
        // Double-clicking or confirming a row defaults to ViewEntity, as in the other security
        // lists.
        browseMode.getMainActionBar().setDefaultActionName("ViewEntity");
        secObjectsCollectionViewSpecs.addModeSpec(browseMode);

        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        secObjectsCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        // This spec, with its modes filled in here, is the option source for the rights form's
        // object field.
        secObjectsCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec("pts.security.SecurityObjects", null, entityClass);
        // The 1 by 2 grid holds name in column 1 and builtin in column 2.
        EntityViewModeSpec addMode = new EntityViewModeSpec(viewSpec, "entityview.AddEntity", 1, 2);

        addMode.setTitle("pts.security.SecurityObject");

        addMode.setFieldAt(1, 1, name);
        addMode.setFieldAt(1, 2, builtin);
        viewSpec.addModeSpec(addMode);
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));

        secObjectsCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Builds the security actions screen with the same shape as objects: name and builtin, and a
     * single-row form.
     */
    private void initSecurityActionsViewsSetup() {
        Class entityClass = PtsSecAction.class;

        StringFieldSpec name = new StringFieldSpec("pts.security.SecurityActions", entityClass, "name");
        name.setWidth(20);

        BooleanFieldSpec builtin = new BooleanFieldSpec("pts.security.SecurityActions", entityClass, "builtin");

        EntityFieldSpec[] fields = new EntityFieldSpec[]{
                name,
                builtin
        };

        CollectionViewModeSpec browseMode = new CollectionViewModeSpec(secActionsCollectionViewSpecs, "collectionview.Browse");
        browseMode.setOrderByFields(new OrderByField[] {new OrderByField("name", false)});
        browseMode.setFields(fields);
        browseMode.getMainActionBar().setDefaultActionName("ViewEntity");
        secActionsCollectionViewSpecs.addModeSpec(browseMode);

        CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
        secActionsCollectionViewSpecs.addModeSpec(selectMode);

        CollectionViewModeSpec confirmMode = selectMode.copy("collectionview.Confirm");
        // This spec is the option source for the rights form's action field, so it must be
        // complete before initRoleRightDetailViewsSetup.
        secActionsCollectionViewSpecs.addModeSpec(confirmMode);

        EntityViewSpec viewSpec = new EntityViewSpec("pts.security.SecurityActions", null, entityClass);
        EntityViewModeSpec addMode = new EntityViewModeSpec(viewSpec, "entityview.AddEntity", 1, 2);

        addMode.setTitle("pts.security.SecurityAction");

        addMode.setFieldAt(1, 1, name);
        addMode.setFieldAt(1, 2, builtin);
        viewSpec.addModeSpec(addMode);
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));

        // Attaching the form keeps the list modes and the add/edit form inside the one spec that
        // setupViews registers.
        secActionsCollectionViewSpecs.setEntitySpec(viewSpec);
    }

    /**
     * Registers the five top-level specs in a fixed order. Unlike the project setup, this declares
     * no NoahException.
     */
    public void setupViews() {
        repository.defineViewSpec(auditActionsCollectionViewSpecs);
        repository.defineViewSpec(secObjectsCollectionViewSpecs);
        repository.defineViewSpec(secActionsCollectionViewSpecs);
        repository.defineViewSpec(secRolesCollectionViewSpecs);
        repository.defineViewSpec(secGroupsCollectionViewSpecs);
    }
}
