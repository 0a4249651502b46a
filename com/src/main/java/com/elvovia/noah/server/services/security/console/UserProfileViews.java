/*
 * Builds the view specs for the security console's user-profile screen and the shared detail tabs
 * that UserGroupViews reuses. getUsersDetail gathers a user list and form and attaches role
 * assignments, all role assignments and all group memberships as details. The person option field
 * is added only when the config supplies a persons collection, and the form layout grows from two
 * rows to three when it is present. The two "all" views get a copy of their browse mode with every
 * main action removed, and that copy is the default mode. Every builder reads its data from
 * SecurityConfig through the given NoahContext each time it runs.
 */
package com.elvovia.noah.server.services.security.console;

import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.PasswordFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldMaskSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.security.GroupMembership;
import com.elvovia.noah.server.services.security.NoahRole;
import com.elvovia.noah.server.services.security.NoahUserProfile;
import com.elvovia.noah.server.services.security.RoleAssignment;

/**
 * Holds only static builders. UserGroupViews extends this class to reach the shared role and group
 * detail builders.
 */
public class UserProfileViews {

    /**
     * Derives a selection view over the configured persons collection. It returns null when no
     * persons collection exists, which callers treat as "no person field".
     */
    protected static DetailCollectionViewSpec derivePersonsViewSpec(JSecurityConsole c) throws NoahException {
        NoahContext ctx = ((JServerConsole) c.getContainer()).getClientContext();
        EntityCollection persons = c.config.getPersons(ctx);

        // A null here propagates to getUsersDetail, where it suppresses the person option field
        // and the third form row.
        if (persons == null)
            return null;

        // At least one person field must be configured, because the first entry supplies the sort
        // order below; an empty array throws ArrayIndexOutOfBoundsException.
        EntityFieldSpec[] fields = c.config.getPersonsFields(ctx);
        String infoSourceName = persons.getInfoSourceName();
        DetailCollectionViewSpec dcvs = new DetailCollectionViewSpec(infoSourceName, null,
            "persons");
        // The view is bound to the entity base's provider and info source, plus the collection's
        // own info source name. It is built by hand rather than through the factory used
        // elsewhere.
        EntityBase entityBase = persons.getEntityBase(ctx);
        dcvs.bindEntityCollection(entityBase.getProviderUID(), entityBase.getInfoSourceName(), infoSourceName);

        // selection mode ordered by the first configured person field
        CollectionViewModeSpec cvms = new CollectionViewModeSpec(dcvs, "collectionview.Select");
        // For example, with fields {lastName, firstName} the select mode lists persons sorted by
        // lastName and shows both columns.
        cvms.setOrderByField(new OrderByField(fields[0].getFieldName()));
        cvms.setFields(fields);

        dcvs.addModeSpec(cvms);
        return dcvs;
    }

    /**
     * Builds the user list view. The columns are name, fullName and active, while the form holds
     * name, active, both password fields and optionally the person. fullName therefore appears
     * only in the list, and the passwords appear only in the form.
     */
    public static DetailInfoViewSpec getUsersDetail(JSecurityConsole c) throws NoahException {
        NoahContext ctx = ((JServerConsole) c.getContainer()).getClientContext();

        EntityCollection users = c.config.getUserProfiles(ctx);

        Class<NoahUserProfile> profileClass = NoahUserProfile.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.UserProfiles", profileClass, "name");
        // The name field's text converter is cleared before its mask is set.
        nameField.setTextConverter(null);

        // The mask is 20 characters long, matching the width of 20 set below. Input is further
        // limited to space, digits and ASCII letters.
        StringFieldMaskSpec mask = new StringFieldMaskSpec("A*******************");
        mask.setValidCharacters(" 0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

        nameField.setMask(mask);
        nameField.setWidth(20);

        // Password and confirmPassword are separate profile properties, each edited through its
        // own password field of width 20.
        PasswordFieldSpec passwordField = new PasswordFieldSpec("noah.security.UserProfiles", profileClass, "password");
        passwordField.setWidth(20);

        PasswordFieldSpec confirmPasswordField = new PasswordFieldSpec("noah.security.UserProfiles", profileClass,
            "confirmPassword");
        confirmPasswordField.setWidth(20);

        StringFieldSpec fullName = new StringFieldSpec("noah.security.UserProfiles", profileClass, "fullName");
        fullName.setWidth(30);

        BooleanFieldSpec cb = new BooleanFieldSpec("noah.security.UserProfiles", profileClass, "active");

        // the person field is only offered when persons are configured
        OptionsFieldSpec personField = null;
        // Building the persons view also decides whether the form gets a person row. The field
        // displays the person's fullName and is marked required only when it exists.
        DetailCollectionViewSpec cvsPersons = derivePersonsViewSpec(c);
        if (cvsPersons != null) {
            personField = new OptionsFieldSpec("noah.security.UserProfiles", profileClass,
                "person", cvsPersons, "fullName");
            personField.setRequired(true);
        }

        // With a person field, the layout is 3 rows by 2 columns: name {1,1}, active {1,2},
        // password {2,1}, confirmPassword {2,2}, person {3,1}. Without it, the layout is 2 by 2
        // and drops the last pair, so the field array and the position array stay the same length.
        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.UserProfiles",
            null, users, "userProfiles", null, profileClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {
                nameField, fullName, cb},
            "noah.security.UserProfile",
            personField != null? 3 : 2, 2,
            personField != null?
                new EntityFieldSpec[] {nameField, cb, passwordField, confirmPasswordField, personField} : new
                    EntityFieldSpec[] {nameField, cb, passwordField, confirmPasswordField},
            personField != null?
                new int[][] { {1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 1} }
                : new int[][] { {1, 1}, {1, 2}, {2, 1}, {2, 2} },
            new DetailInfoViewSpec[] {
                getRoleAssignmentsDetail(ctx, c.config),
                getAllRoleAssignmentsDetail(ctx, c.config),
                getAllGroupsDetail(ctx, c.config)
            });
        return dcvs;
    }

    /**
     * Shows the role assignments of one principal, reading role.name and role.fullName through
     * each assignment. The form chooses the role from the roles pick list and sets the inheritable
     * flag. It is shared by the user and group consoles and is linked under the names roles and
     * principal.
     */
    public static DetailInfoViewSpec getRoleAssignmentsDetail(NoahContext ctx,
                                                              SecurityConfig config) throws NoahException {
        EntityCollection assignments = config.getRoleAssignments(ctx);

        Class<RoleAssignment> assignmentClass = RoleAssignment.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.RoleAssignments",
            assignmentClass, "role.name");
        nameField.setWidth(30);
        StringFieldSpec fullNameField = new StringFieldSpec("noah.security.RoleAssignments",
                assignmentClass, "role.fullName");
        fullNameField.setWidth(30);

        BooleanFieldSpec cb = new BooleanFieldSpec("noah.security.RoleAssignments",
            assignmentClass, "inheritable");

        // Options are labelled by role name. Each call builds its own pick list, so this detail
        // and the all-assignments view do not share one instance.
        CollectionViewSpec cvsRole = getRolesPickList(ctx, config);
        OptionsFieldSpec roleField = new OptionsFieldSpec("noah.security.RoleAssignments",
            assignmentClass, "role", cvsRole, "name");

        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.RoleAssignments",
            null, assignments, "roles", "principal", assignmentClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {nameField, fullNameField, cb},
            "noah.security.RoleAssignment", 2, 1,
            new EntityFieldSpec[] {roleField, cb},
            new int[][] { {1, 1}, {2, 1} },
            null);
        return dcvs;
    }

    /**
     * Lists assignments across principals, adding a principal.name column beside the role columns
     * and inheritable flag. A single-field form chooses the role, but the default mode below
     * exposes no main actions.
     */
    public static DetailInfoViewSpec getAllRoleAssignmentsDetail(NoahContext ctx,
                                                                 SecurityConfig config) throws NoahException {
        EntityCollection assignments = config.getRoleAssignments(ctx);

        Class<RoleAssignment> assignmentClass = RoleAssignment.class;
        StringFieldSpec roleNameField = new StringFieldSpec("noah.security.AllRoleAssignments",
            assignmentClass, "role.name");
        roleNameField.setWidth(30);
        StringFieldSpec roleFullNameField = new StringFieldSpec("noah.security.AllRoleAssignments",
            assignmentClass, "role.fullName");
        roleFullNameField.setWidth(30);
        StringFieldSpec nameField = new StringFieldSpec("noah.security.AllRoleAssignments",
            assignmentClass, "principal.name");
        nameField.setWidth(30);

        BooleanFieldSpec cb = new BooleanFieldSpec("noah.security.AllRoleAssignments",
            assignmentClass, "inheritable");

        CollectionViewSpec cvsRole = getRolesPickList(ctx, config);
        OptionsFieldSpec roleField = new OptionsFieldSpec("noah.security.AllRoleAssignments",
            assignmentClass, "role", cvsRole, "name");

        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.AllRoleAssignments",
            null, assignments, "allRoles", "principal", assignmentClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {roleNameField, roleFullNameField, nameField, cb},
            "noah.security.RoleAssignment", 1, 1,
            new EntityFieldSpec[] {roleField},
            new int[][] { {1, 1} },
            null);
        // Overrides the title the factory would otherwise derive from the view's own name.
        dcvs.setTitle("Collection.noah.security.AllRoleAssignments");

        // read-only copy of the browse mode, used as the default
        CollectionViewModeSpec browseModeSpec = (CollectionViewModeSpec) dcvs
            .getModeSpec("collectionview.Browse");
        // The copy relies on the factory having registered a collectionview.Browse mode that is a
        // CollectionViewModeSpec; otherwise the cast or the copy call fails.
        CollectionViewModeSpec browseOnlyModeSpec = browseModeSpec.copy("viewOnly");
        // Removing the actions only from the copy leaves the original browse mode intact. The view
        // then opens read-only but still keeps the full browse mode among its modes.
        browseOnlyModeSpec.getMainActionBar().removeAllActions();
        dcvs.addModeSpec(browseOnlyModeSpec);
        dcvs.setDefaultMode("viewOnly");
        return dcvs;
    }

    /**
     * Builds the collection of all roles that serves as the option source for the role field in
     * both assignment views. It lists and edits name and fullName at {1,1} and {2,1}.
     */
    public static CollectionViewSpec getRolesPickList(NoahContext ctx,
                                                      SecurityConfig config) throws NoahException {
        EntityCollection roles = config.getRoles(ctx);

        Class<NoahRole> roleClass = NoahRole.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.Roles",
            roleClass, "name");
        nameField.setWidth(30);
        StringFieldSpec fullNameField = new StringFieldSpec("noah.security.Roles",
            roleClass, "fullName");
        fullNameField.setWidth(30);

        CollectionViewSpec cvs = CollectionViewSpec.createCollectionViewSpec(ctx,
            "noah.security.Roles",
            null, roles, roleClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {nameField, fullNameField},
            "noah.security.Role", 2, 1,
            new EntityFieldSpec[] {nameField, fullNameField},
            new int[][] { {1, 1}, {2, 1} },
            null, true);
        return cvs;
    }

    /**
     * Reads the same group-membership collection as the memberships detail but views it from the
     * group side, showing userGroup.name and userGroup.fullName. It passes no second link name,
     * unlike getGroupMembershipsDetail.
     */
    public static DetailInfoViewSpec getAllGroupsDetail(NoahContext ctx,
                                                        SecurityConfig config) throws NoahException {
        EntityCollection groups = config.getGroupMembers(ctx);

        Class<GroupMembership> groupClass = GroupMembership.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.AllUserGroups",
            groupClass, "userGroup.name");
        nameField.setWidth(30);
        StringFieldSpec fullNameField = new StringFieldSpec("noah.security.AllUserGroups",
            groupClass, "userGroup.fullName");
        fullNameField.setWidth(30);

        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.AllUserGroups",
            null, groups, "allUserGroups", null,
            groupClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {nameField, fullNameField},
            "noah.security.AllUserGroup", 2, 1,
            new EntityFieldSpec[] {nameField, fullNameField},
            new int[][]{{1, 1}, {2, 1}},
            null);
        dcvs.setTitle("Collection.noah.security.AllUserGroups");

        // read-only copy of the browse mode, used as the default
        CollectionViewModeSpec browseModeSpec = (CollectionViewModeSpec) dcvs
            .getModeSpec("collectionview.Browse");
        // Same read-only default as the all-role-assignments view. The copy has its main actions
        // removed, while the original browse mode remains available.
        CollectionViewModeSpec browseOnlyModeSpec = browseModeSpec.copy("viewOnly");
        browseOnlyModeSpec.getMainActionBar().removeAllActions();
        dcvs.addModeSpec(browseOnlyModeSpec);
        dcvs.setDefaultMode("viewOnly");
        return dcvs;
    }
}
