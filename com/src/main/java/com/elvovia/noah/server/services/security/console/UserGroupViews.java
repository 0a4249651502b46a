/*
 * Builds the security console's user-group screen as a tree of view specs: a top-level group list
 * with a two-field form, plus detail tabs. The tabs cover the group's memberships, its role
 * assignments, all role assignments, and all groups. The last three detail builders come from the
 * UserProfileViews parent class, so both consoles share one definition of those tabs. Each call
 * reads fresh collections from the console's SecurityConfig using the client context. Pick lists
 * for principals are built here and feed the option field that chooses a member.
 */
package com.elvovia.noah.server.services.security.console;

import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.security.AbstractNoahPrincipal;
import com.elvovia.noah.server.services.security.GroupMembership;
import com.elvovia.noah.server.services.security.NoahUserGroup;

/**
 * Extends UserProfileViews so its static detail builders can be called unqualified. It adds no
 * state; every method is static and returns a newly built spec.
 */
public class UserGroupViews extends UserProfileViews {

    /**
     * Assembles the group list view. The same name and fullName field specs serve both the list
     * columns and the form, so a width change applies to both. The four nested details are built
     * eagerly, each reading its own collection from the config, before the view is returned.
     */
    public static DetailInfoViewSpec getGroupsDetail(JSecurityConsole c) throws NoahException {
        // Assumes the console's container is a JServerConsole; any other container type makes this
        // cast throw ClassCastException before anything is built.
        NoahContext ctx = ((JServerConsole) c.getContainer()).getClientContext();

        EntityCollection groups = c.config.getUserGroups(ctx);

        Class<NoahUserGroup> groupClass = NoahUserGroup.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.UserGroups", groupClass, "name");
        nameField.setWidth(30);
        StringFieldSpec fullName = new StringFieldSpec("noah.security.UserGroups", groupClass, "fullName");
        fullName.setWidth(30);

        // The form has two fields, one per position pair. {1,1} places the name and {2,1} places
        // fullName, which matches the 2 and 1 passed just before the form fields.
        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.UserGroups",
            null, groups, "userGroups", null,
            groupClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {nameField, fullName},
            "noah.security.UserGroup", 2, 1,
            new EntityFieldSpec[] {nameField, fullName},
            new int[][] { {1, 1}, {2, 1} },
            new DetailInfoViewSpec[] {
                getGroupMembershipsDetail(ctx, c.config),
                getRoleAssignmentsDetail(ctx, c.config),
                getAllRoleAssignmentsDetail(ctx, c.config),
                getAllGroupsDetail(ctx, c.config)
            });
        return dcvs;
    }

    /**
     * Shows who belongs to a group. The columns read through each membership's principal reference
     * (principal.name, principal.fullName, principal.group), so members that are themselves groups
     * are flagged in the first column.
     */
    public static DetailInfoViewSpec getGroupMembershipsDetail(NoahContext ctx,
                                                               SecurityConfig config) throws NoahException {
        EntityCollection members = config.getGroupMembers(ctx);

        Class<GroupMembership> memberClass = GroupMembership.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.GroupMemberships",
            memberClass, "principal.name");
        nameField.setWidth(30);
        StringFieldSpec fullNameField = new StringFieldSpec("noah.security.GroupMemberships",
            memberClass, "principal.fullName");
        fullNameField.setWidth(30);

        BooleanFieldSpec isGroupField = new BooleanFieldSpec("noah.security.GroupMemberships",
            memberClass, "principal.group");

        // The form edits the membership's principal through an option list backed by all
        // principals. The chosen entry is labelled by its name.
        CollectionViewSpec cvsPrincipals = getPrincipalsPickList(ctx, config);
        OptionsFieldSpec principalField = new OptionsFieldSpec("noah.security.GroupMemberships",
            memberClass, "principal", cvsPrincipals, "name");

        // Unlike the top-level group view, this detail passes userGroup as a second name next to
        // members. The form has a single field at position {1,1}, matching the 1 and 1 layout
        // counts.
        DetailCollectionViewSpec dcvs = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "noah.security.GroupMemberships",
            null, members, "members", "userGroup", memberClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {isGroupField, nameField, fullNameField},
            "noah.security.GroupMembership", 1, 1,
            new EntityFieldSpec[] {principalField},
            new int[][] { {1, 1} },
            null);

        return dcvs;
    }

    /**
     * Builds a standalone collection view of every principal, used as the option source for
     * membership editing. Group principals show a checked group column, so users and groups can be
     * told apart in one list.
     */
    public static CollectionViewSpec getPrincipalsPickList(NoahContext ctx, SecurityConfig config)
            throws NoahException {

        EntityCollection members = config.getPrincipals(ctx);

        Class<AbstractNoahPrincipal> principalClass = AbstractNoahPrincipal.class;
        StringFieldSpec nameField = new StringFieldSpec("noah.security.Principals",
            principalClass, "name");
        nameField.setWidth(30);
        StringFieldSpec fullNameField = new StringFieldSpec("noah.security.Principals",
            principalClass, "fullName");
        fullNameField.setWidth(30);

        BooleanFieldSpec isGroupField = new BooleanFieldSpec("noah.security.Principals",
            principalClass, "group");

        // The list columns are group flag, name and fullName. The form omits the flag and shows
        // only name and fullName at {1,1} and {2,1}.
        CollectionViewSpec cvs = CollectionViewSpec.createCollectionViewSpec(ctx,
            "noah.security.Principals",
            null, members, principalClass,
            new OrderByField("name"),
            new EntityFieldSpec[] {isGroupField, nameField, fullNameField},
            "noah.security.Principal", 2, 1,
            new EntityFieldSpec[] {nameField, fullNameField},
            new int[][] { {1, 1}, {2, 1} },
            null, true);
        return cvs;
    }
}
