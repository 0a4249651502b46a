/*
 * Runs the server's security service. On start it makes sure the role, principal, role-assignment
 * and group-membership collections exist in the system entity base and seeds built-in roles,
 * groups and accounts; afterwards it authenticates logins, tracks online sessions and forwards
 * audit records. start must run before the collection accessors, because they all read systemBase,
 * which start sets. login(node, name, password) checks the password locally or over LDAP and
 * returns a session clone keyed by a random session number, and commitLogin records that clone in
 * onlineUsers. getOnlineUser, isUserOnline, the logout overloads and getOnlineUsers all share that
 * map under its own lock, while internal work runs in contexts from createServiceContext acting as
 * the in-memory system user.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.medical.apps.pacs.client.security.AuditTrailQueue;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.common.uid.TempUIDGenerator;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.EntityRefMapping;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.Service;
import com.elvovia.noah.server.services.security.auth.LdapAuthenticator;
import com.elvovia.noah.server.services.security.auth.NoahConfiguration;
import com.elvovia.noah.server.services.security.console.JSecurityConsole;
import com.elvovia.noah.server.services.security.console.SecurityConfig;
import com.elvovia.noah.server.services.security.messages.AuthenticatedMessage;
import com.elvovia.noah.server.services.security.messages.LoginMessage;
import com.elvovia.noah.server.services.security.messages.LogoutMessage;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import javax.swing.Icon;

public final class NoahSecurityService extends AbstractService
        implements SecurityService {
    /**
     * Names under which the security collections and views are registered in the system entity
     * base. USER_PROFILES and USER_GROUPS are not stored collections but views over PRINCIPALS,
     * filtered by its boolean group field.
     */
    protected static final String PRINCIPALS =
            "noah.security.Principals";
    protected static final String USER_PROFILES =
            "noah.security.UserProfiles";
    protected static final String USER_GROUPS =
            "noah.security.UserGroups";
    protected static final String GROUP_MEMBERSHIPS =
            "noah.security.GroupMemberships";
    protected static final String ALL_GROUP_MEMBERSHIPS =
            "noah.security.AllGroupMemberships";
    protected static final String ROLES =
            "noah.security.Roles";
    protected static final String ROLE_ASSIGNMENTS =
            "noah.security.RoleAssignments";
    protected static final String ALL_ROLE_ASSIGNMENTS =
            "noah.security.AllRoleAssignments";
    protected static final String ONLINE_USERS =
            "noah.security.OnlineUsers";
    /**
     * Name of the in-memory system user built in the constructor. It holds the SystemAdministrator
     * and SecurityOfficer roles, is not stored in any collection, and is the user behind every
     * context from createServiceContext.
     */
    public static final String SYSTEM = "system";
    
    
    private TempUIDGenerator uidGenerator =
            new TempUIDGenerator();
    /**
     * Source of the session numbers drawn by nextSessionUID.
     */
    private final SecureRandom sessionRandom = new SecureRandom();
    /**
     * Online sessions keyed by session number, which is the UID of the secure clone made at login.
     * The map object itself is the lock for every read and write of it and of
     * onlineUsersCollection.
     */
    private HashMap<Long, UserProfile> onlineUsers = new HashMap<>();
    /**
     * Temporary collection created on the first call to getOnlineUsers and cleared and refilled on
     * every later call.
     */
    private EntityCollection onlineUsersCollection;
    private EntityBase systemBase;
    /**
     * Daemon timer, so its thread does not keep the JVM running; stop cancels and purges it.
     */
    private Timer timer = new Timer("Timer-Security", true);
    private NoahUserProfile systemUser;
    SecurityConfig config;
    /**
     * Cached views built on the first call to getUserProfiles and getUserGroups and reused
     * afterwards.
     */
    EntityCollection userProfiles;
    EntityCollection userGroups;
    /**
     * Person collection and its field specs, as handed in by setPersonsCollection; both stay null
     * until that call.
     */
    EntityCollection persons;
    EntityFieldSpec[] personsFields;
    long lastIdleUserCollectionTime;
    /**
     * LDAP settings taken from config. When ldapServerUrl is non-null, login checks every account
     * except admin and appadmin against LDAP instead of the stored password.
     */
    String ldapServerUrl;
    String ldapDomain;
    AuditTrailQueue auditQueue;
    
    
    /**
     * config may be null; in that case start builds a default SecurityConfig and reads the LDAP
     * settings from it.
     */
    public NoahSecurityService(ApplicationServer server,
                               long entitySN,
                               SecurityConfig config) {
        super(server, entitySN);

        try {
            // Builds the system user with the two administrative roles; a failure here is caught
            // and leaves systemUser null.
            systemUser =
                    new NoahUserProfile(
                            SYSTEM,
                            new String[] { "SystemAdministrator",
                                           "SecurityOfficer" });
        } catch (Exception e) { }

        this.config = config;
        this.lastIdleUserCollectionTime = 0;
        this.ldapServerUrl = config != null ? config.getLdapServerUrl() : null;
        this.ldapDomain = config != null ? config.getLdapDomain() : null;
        // The audit queue is created here but started only in start, and only when the system base
        // has audit trail enabled.
        auditQueue = new AuditTrailQueue(this);
    }

    public String getName() {
        return "Security";
    }
    
    public void start(ProgressReporter r)
            throws NoahException {
        // NoahConfiguration is initialized before any context is made. The context runs as
        // systemUser and is closed in the finally block whether setup succeeds or throws.
        NoahConfiguration.initialize(this);
        NoahContext ctx = createServiceContext(this);
        
        try {
            if (config == null) {
                config = new SecurityConfig(ctx, null);
                ldapServerUrl = config.getLdapServerUrl();
                ldapDomain = config.getLdapDomain();
            }

            new EntityInvoker().setEntityIsPersistent(
                    config, true);
            // systemBase must be set here before any accessor or login call, since they all read
            // it.
            systemBase = getServer().getSystemBase(ctx);

            // Only the JFX provider keeps collections in files, so only it gets a folder, taken
            // from the system base location. Other providers get null and take the JDBC branches
            // in setupAuthEntities.
            final File folderSpec =
                    systemBase.getProviderUID() == Noah.JFX_PROVIDER ? 
                            new File(systemBase.getLocation()) : null;

            // Collection creation and seeding run together inside one EntitySession.
            new EntitySession(ctx) {
                protected void process()
                        throws NoahException {
                    setupAuthEntities(ctx, systemBase,
                                      folderSpec);
                }
            }.execute();

            if (systemBase.isAuditTrailEnabled(ctx)) {
                auditQueue.start();
            }
        } finally { ctx.close(); }
    }
    
    public SecurityConfig getConfiguration(NoahContext ctx)
            throws NoahException {
        return config;
    }
    
    public EntityCollection getRoleAssignments(NoahContext ctx)
            throws NoahException {
        // These accessors look the named collection up again on every call and need systemBase to
        // have been set by start.
        return systemBase.getEntityCollection(ctx, ROLE_ASSIGNMENTS);
    }

    public EntityCollection getRoles(NoahContext ctx)
            throws NoahException {
        return systemBase.getEntityCollection(ctx, ROLES);
    }

    public EntityCollection getPrincipals(NoahContext ctx)
            throws NoahException {
        return systemBase.getEntityCollection(ctx, PRINCIPALS);
    }

    public EntityCollection getUserProfiles(NoahContext ctx)
            throws NoahException {
        // Built once and cached. The view shows only principals whose group field is false, so
        // groups never appear in it.
        if (userProfiles == null) {
            EntityCollection col =
                    systemBase.getEntityCollection(ctx, PRINCIPALS);
            EntityFindConstraints c = col.createConstraints(ctx);
            c.setExpression(c.eq(ctx, "group", new Boolean(false)));

            userProfiles =
                    systemBase.createEntityCollectionView(
                            ctx, USER_PROFILES, col, c);
        }

        return userProfiles;
    }

    public EntityCollection getUserGroups(NoahContext ctx)
            throws NoahException {
        // Same as getUserProfiles, but the filter keeps only principals whose group field is true.
        if (userGroups == null) {
            EntityCollection col =
                    systemBase.getEntityCollection(ctx, PRINCIPALS);
            EntityFindConstraints c = col.createConstraints(ctx);
            c.setExpression(c.eq(ctx, "group", new Boolean(true)));

            userGroups =
                    systemBase.createEntityCollectionView(
                            ctx, USER_GROUPS, col, c);
        }

        return userGroups;
    }

    public EntityCollection getGroupMembers(NoahContext ctx)
            throws NoahException {
        return systemBase.getEntityCollection(ctx, GROUP_MEMBERSHIPS);
    }

    public EntityCollection getAuditTrailRecords(NoahContext ctx)
            throws NoahException {
        // Audit records live in a collection whose name is not among this class's constants.
        return systemBase.getEntityCollection(ctx, "pts.security.AuditRecords");
    }

    public EntityCollection getPersonsCollection(NoahContext ctx)
            throws NoahException {
        // Returns whatever setPersonsCollection stored, or null if it was never called.
        return persons;
    }

    public EntityFieldSpec[] getPersonsFields(NoahContext ctx)
            throws NoahException {
        return personsFields;
    }

    public void setPersonsCollection(
                    NoahContext ctx,
                    EntityCollection persons,
                    EntityFieldSpec[] fields)
            throws NoahException {
        this.persons = persons;
        this.personsFields = fields;
    }

    /**
     * Builds the security collections and seeds their built-in entities; it is meant to be rerun
     * on every start. For each collection it looks it up and creates it only if missing, using a
     * file-backed spec for the JFX provider and a JDBC table spec otherwise. It then requests the
     * indexes and inserts each built-in entity only when a lookup by name finds none. Roles and
     * principals come first because the JDBC specs for role assignments and group memberships
     * reference those two collections.
     */
    protected void setupAuthEntities(
                        NoahContext ctx,
                        EntityBase base,
                        File folderSpec)
            throws NoahException {
        StringDictionary dict = StringDictionary.getInstance();
        int providerUID = base.getProviderUID();
        EntityCollection rolesCol, userProfilesCol;

        String colName = ROLES;
        Class entityClass = NoahRole.class;

        EntityCollection col =
                base.getEntityCollection(ctx, colName);

        if (col == null) {
            EntityCollectionSpec spec;

            if (providerUID == Noah.JFX_PROVIDER) {
                // JFX storage settings, repeated for all four collections: 1 MB and 64 KB go to
                // the data container, and another 64 KB plus 256 go to the collection spec.
                DataContainerSpec dataCfg =
                        new DataContainerSpec(
                                folderSpec,
                                FileTools.sizeInBytes(1, "M"),
                                (int)FileTools.sizeInBytes(64, "K"));
                spec = new NoahCollectionSpec(
                        colName, entityClass, (int)FileTools.sizeInBytes(64, "K"),
                        256, false, dataCfg);
            } else {
                spec = new JdbcCollectionSpec(
                            colName,
                            "jfx_roles", entityClass);
            }

            col = base.createEntityCollection(ctx, spec);
        }

        // Unique index on name, so each role name appears once. It is requested on every run, not
        // only when the collection is new.
        col.createEntityIndex(ctx, "name", true);
        NoahRole role = (NoahRole)AbstractEntity.findEntity(
                                    ctx, col, "name", "SystemAdministrator");

        // Seeds the SystemAdministrator role with its localized label; the true argument is the
        // same mandatory flag that createRole takes.
        if (role == null) {
            role = new NoahRole(ctx, col, "SystemAdministrator", true);
            role.setFullName(ctx,
                    dict.getString("Label.noah.security.SystemAdministrator"));
            role = (NoahRole)AbstractEntity.putAndGetEntity(ctx, col, role);
        }

        // colName, entityClass and col are reused for each collection, so rolesCol keeps the roles
        // collection for the role-assignment mapping below.
        rolesCol = col;
        colName = PRINCIPALS;
        entityClass = AbstractNoahPrincipal.class;

        col = base.getEntityCollection(ctx, colName);

        if (col == null) {
            EntityCollectionSpec spec;

            if (providerUID == Noah.JFX_PROVIDER) {
                DataContainerSpec dataCfg =
                        new DataContainerSpec(
                                folderSpec,
                                FileTools.sizeInBytes(1, "M"),
                                (int)FileTools.sizeInBytes(64, "K"));
                spec = new NoahCollectionSpec(
                        colName, entityClass, (int)FileTools.sizeInBytes(64, "K"),
                        256, false, dataCfg);
            } else {
                spec = new JdbcCollectionSpec(
                            colName,
                            "jfx_principals",
                            entityClass);

                JdbcCollectionSpec jspec =
                        (JdbcCollectionSpec)spec;

                // Users and groups share one table. Both subclasses are registered, and the group
                // field is mapped to the isgroup column to tell them apart.
                jspec.setEntitySubClasses(
                        new Class[] { NoahUserProfile.class,
                                      NoahUserGroup.class });
                // Links personRef to the persons collection when setPersonsCollection ran before
                // start; otherwise the mapping is built with a null collection reference.
                EntityRefMapping mapping =
                        new EntityRefMapping(
                                "personRef", "personRef", "person",
                                persons != null ? persons.getCollectionRef(ctx) : null);
                mapping.setReferenceStyle(EntityRefMapping.REFERENCE_STYLE_COLLECTION);
                jspec.setFieldMapping(mapping);
                jspec.setFieldMapping(
                        new FieldMapping("group", "isgroup"));
            }

            col = base.createEntityCollection(ctx, spec);
        }

        // The unique name index is what every lookup by name in this class relies on. fullName and
        // group are indexed for searches and for the filtered views.
        col.createEntityIndex(ctx, "name", true);
        col.createEntityIndex(ctx, "fullName");
        col.createEntityIndex(ctx, "group");
        userProfilesCol = col;

        colName = ROLE_ASSIGNMENTS;
        entityClass = RoleAssignment.class;

        col = base.getEntityCollection(ctx, colName);

        if (col == null) {
            EntityCollectionSpec spec;

            if (providerUID == Noah.JFX_PROVIDER) {
                DataContainerSpec dataCfg =
                        new DataContainerSpec(
                                folderSpec,
                                FileTools.sizeInBytes(1, "M"),
                                (int)FileTools.sizeInBytes(64, "K"));
                spec = new NoahCollectionSpec(
                        colName, entityClass, (int)FileTools.sizeInBytes(64, "K"),
                        256, false, dataCfg);
            } else {
                // Each assignment row points to one principal and one role through reference
                // mappings to the two collections created above.
                spec = new JdbcCollectionSpec(
                            colName, "jfx_roleassign", entityClass);
                JdbcCollectionSpec jspec = (JdbcCollectionSpec)spec;
                jspec.setFieldMapping(
                        new EntityRefMapping(
                                "principalRef", "principalRef",
                                "principal", userProfilesCol.getCollectionRef(ctx)));
                jspec.setFieldMapping(
                        new EntityRefMapping(
                                "roleRef", "roleRef", "role", rolesCol.getCollectionRef(ctx)));
            }

            col = base.createEntityCollection(ctx, spec);
        }

        col.createEntityIndex(ctx, "principal");
        col.createEntityIndex(ctx, "role");
        // Composite unique index allowing one assignment per principal-and-role pair.
        col.createEntityIndex(ctx, new String[] { "principal", "role" }, true);

        colName = GROUP_MEMBERSHIPS;
        entityClass = GroupMembership.class;

        col = base.getEntityCollection(ctx, colName);

        if (col == null) {
            EntityCollectionSpec spec;

            if (providerUID == Noah.JFX_PROVIDER) {
                DataContainerSpec dataCfg =
                        new DataContainerSpec(
                                folderSpec,
                                FileTools.sizeInBytes(1, "M"),
                                (int)FileTools.sizeInBytes(64, "K"));
                spec = new NoahCollectionSpec(
                        colName, entityClass, (int)FileTools.sizeInBytes(64, "K"),
                        256, false, dataCfg);
            } else {
                spec = new JdbcCollectionSpec(
                            colName, "jfx_groupmembers", entityClass);
                JdbcCollectionSpec jspec = (JdbcCollectionSpec)spec;
                jspec.setFieldMapping(
                        new EntityRefMapping(
                                "principalRef", "principalRef",
                                "principal", userProfilesCol.getCollectionRef(ctx)));
                // Both ends of a membership point into the principals collection, because a group
                // is itself a principal and can also be a member.
                jspec.setFieldMapping(
                        new EntityRefMapping(
                                "userGroupRef", "userGroupRef",
                                "userGroup", userProfilesCol.getCollectionRef(ctx)));
            }

            col = base.createEntityCollection(ctx, spec);
        }

        col.createEntityIndex(ctx, "userGroup");
        col.createEntityIndex(ctx, "principal");
        col.createEntityIndex(ctx, new String[] { "userGroup", "principal" }, true);

        // The Everyone group is seeded with no members.
        UserGroup grp = (UserGroup)AbstractEntity.findEntity(
                ctx, userProfilesCol, "name", "Everyone");

        if (grp == null) {
            grp = (UserGroup)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol,
                    new NoahUserGroup(
                            ctx, userProfilesCol, "Everyone",
                            dict.getString("Label.noah.security.Everyone"),
                            true));
        }

        NoahUserProfile admin, systemAdmin, anonymous;
        NoahUserProfile[] testers = new NoahUserProfile[3];

        // admin and appadmin are seeded before the Administrators group so that the group can list
        // them as members when it is first built.
        admin = (NoahUserProfile)AbstractEntity.findEntity(
                        ctx, userProfilesCol, "name", "admin");

        if (admin == null) {
            admin = (NoahUserProfile)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol,
                    new NoahUserProfile(
                            ctx, userProfilesCol, null, "admin", "admin".toCharArray(), true));
        }

        systemAdmin = (NoahUserProfile)AbstractEntity.findEntity(
                        ctx, userProfilesCol, "name", "appadmin");

        if (systemAdmin == null) {
            systemAdmin = (NoahUserProfile)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol,
                    new NoahUserProfile(
                            ctx, userProfilesCol, null, "appadmin",
                            "appadmin".toCharArray(), true));
        }

        NoahUserGroup group = (NoahUserGroup)AbstractEntity.findEntity(
                ctx, userProfilesCol, "name", "Administrators");

        // On first creation, Administrators receives both admin accounts and the
        // SystemAdministrator role. If the group already exists, its members and roles are left
        // unchanged.
        if (group == null) {
            group = new NoahUserGroup(
                            ctx, userProfilesCol, "Administrators",
                            dict.getString("Label.noah.security.Administrators"),
                            true);
            group.addMember(ctx, admin);
            group.addMember(ctx, systemAdmin);
            group.addRole(ctx, "SystemAdministrator");
            group = (NoahUserGroup)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol, group);
        }

        anonymous = (NoahUserProfile)AbstractEntity.findEntity(
                            ctx, userProfilesCol, "name", "guest");

        if (anonymous == null) {
            anonymous = new NoahUserProfile(
                            ctx, userProfilesCol, null, "guest",
                            "guest".toCharArray(), true);
            // created inactive, as its password is its name
            anonymous.setActive(ctx, false);
            anonymous = (NoahUserProfile)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol, anonymous);
        }

        // Names come from i + 1, so i = 0, 1, 2 gives User1, User2 and User3. Existing profiles
        // are reused, so testers is filled on every run.
        for (int i = 0; i < testers.length; i++) {
            String name = "User" + (i + 1);
            NoahUserProfile tester =
                    (NoahUserProfile)AbstractEntity.findEntity(ctx, userProfilesCol, "name", name);

            if (tester == null) {
                tester = new NoahUserProfile(
                                ctx, userProfilesCol, null, name, name.toCharArray(), true);
                // created inactive, as its password is its name
                tester.setActive(ctx, false);
                tester = (NoahUserProfile)AbstractEntity.putAndGetEntity(
                        ctx, userProfilesCol, tester);
            }

            testers[i] = tester;
        }

        group = (NoahUserGroup)AbstractEntity.findEntity(
                ctx, userProfilesCol, "name", "Users");

        // The Users group holds guest and the three test accounts. It is built only when missing,
        // so the members of an existing group are not touched.
        if (group == null) {
            group = new NoahUserGroup(
                            ctx, userProfilesCol, "Users",
                            dict.getString("Label.noah.security.Users"),
                            true);
            group.addMember(ctx, anonymous);

            for (int i = 0; i < testers.length; i++) {
                group.addMember(ctx, testers[i]);
            }

            group = (NoahUserGroup)AbstractEntity.putAndGetEntity(
                    ctx, userProfilesCol, group);
        }
    }
    
    /**
     * Asks each user profile to recompute its full name and writes it back; groups are skipped.
     * The find set is read with 1-based positions, from 1 through getSize inclusive.
     */
    public void updateUserFullnames(NoahContext ctx)
            throws NoahException {
        EntityCollection col =
                systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindSet set = col.getEntities(ctx, 10);

        for (int i = 1; i <= set.getSize(); i++) {
            AbstractNoahPrincipal principal =
                    (AbstractNoahPrincipal)set.getEntityAt(ctx, i);

            if (!(principal instanceof NoahUserProfile)) { continue; }
            ((NoahUserProfile)principal).updateFullName(ctx);
            col.putEntity(ctx, principal);
        }
    }
    
    /**
     * Both members are null-checked. The timer is cancelled and purged before the audit queue is
     * stopped.
     */
    public void stop() throws NoahException {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (auditQueue != null) {
            auditQueue.stop();
        }
    }
    
    public void postAuditTrailRecord(
                    NoahContext ctx,
                    PtsAuditRecord record)  {
        // Hands the record to the audit queue, which start launched only if audit trail is
        // enabled.
        auditQueue.postRecord(ctx, record);
    }

    /**
     * Finds the principal with an exact match on name and asks for at most one result. If none
     * matches, write false returns null, while write true reports SEC0001 through the context's
     * exception handler.
     */
    protected AbstractNoahPrincipal getPrincipal(
                        NoahContext ctx,
                        String name, boolean write)
            throws NoahException {
        EntityCollection col =
            systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(c.eq(ctx, "name", name));
        EntityFindSet set =
            col.findEntities(ctx, c, 1, 1, 1, false);
        
        if (set.getSize() != 1) {
            if (!write) { return null; }
            ctx.handleException("SEC0001", new String[] { name });
        }
        
        return (AbstractNoahPrincipal)
                set.getEntityAt(ctx, 1);
    }

    /**
     * Shorthand in which the full name equals the name and the role is not mandatory.
     */
    public void createRole(NoahContext ctx, String name)
            throws NoahException {
        createRole(ctx, name, name, false);
    }

    /**
     * Does nothing if a role with this name already exists, so repeated calls leave one role.
     * Otherwise it stores a new role with the given full name.
     */
    public void createRole(NoahContext ctx, String name,
                           String fullName, boolean mandatory)
            throws NoahException {
        EntityCollection col =
            systemBase.getEntityCollection(ctx, ROLES);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(c.eq(ctx, "name", name));
        EntityFindSet set = col.findEntities(ctx, c, 1);
        
        if (set.getSize() > 0) { return; }
        NoahRole role = new NoahRole(ctx, col, name, mandatory);
        role.setFullName(ctx, fullName);
        Role newRole = (Role)
            AbstractEntity.putAndGetEntity(ctx, col, role);
    }

    /**
     * Unlike getPrincipal, a missing role is always reported, here as SEC0005.
     */
    protected NoahRole getRole(NoahContext ctx, String name)
            throws NoahException {
        EntityCollection col =
            systemBase.getEntityCollection(ctx, ROLES);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(c.eq(ctx, "name", name));
        EntityFindSet set =
            col.findEntities(ctx, c, 1, 1, 1, false);
        
        if (set.getSize() != 1) {
            ctx.handleException("SEC0005", new String[] { name });
        }

        return (NoahRole)set.getEntityAt(ctx, 1);
    }

    /**
     * Returns without any change when a principal, user or group, already has this name. Otherwise
     * it builds a profile linked to the given person and stores it.
     */
    public void createUserProfile(
                        NoahContext ctx,
                        String name,
                        char[] password,
                        Person person,
                        boolean builtIn)
            throws NoahException {
        EntityCollection col =
            systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(c.eq(ctx, "name", name));
        EntityFindSet set = col.findEntities(ctx, c, 1);
        
        if (set.getSize() > 0) { return; }

        NoahUserProfile user =
            (NoahUserProfile)AbstractEntity.findEntity(ctx, col, "name", name);

        if (user != null) {
            col.removeEntity(ctx, user.getUID());
        }

        user =
            new NoahUserProfile(ctx, col, person, name, password, builtIn);
        col.putEntity(ctx, user);
    }

    /**
     * Same as the Person overload, except that the new profile takes a plain full name instead of
     * a person link.
     */
    public void createUserProfile(
                        NoahContext ctx,
                        String name,
                        char[] password,
                        String fullName,
                        boolean builtIn)
            throws NoahException {
        EntityCollection col =
                systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(c.eq(ctx, "name", name));
        EntityFindSet set = col.findEntities(ctx, c, 1);
        
        if (set.getSize() > 0) { return; }

        NoahUserProfile user =
            (NoahUserProfile)AbstractEntity.findEntity(ctx, col, "name", name);

        if (user != null) {
            col.removeEntity(ctx, user.getUID());
        }

        user =
            new NoahUserProfile(ctx, col, name, password, fullName, builtIn);
        col.putEntity(ctx, user);
    }
    
    /**
     * Resolves the name with write true, so an unknown name is reported as SEC0001. The role name
     * is added to the profile, which is then marked persistent and written back to the principals
     * collection.
     */
    public void assignUserProfileRole(
                    NoahContext ctx,
                    String name, String role)
            throws NoahException {
        NoahUserProfile principal =
            (NoahUserProfile)getPrincipal(ctx, name, true);
        
        if (principal != null) {
            EntityCollection col =
                systemBase.getEntityCollection(ctx, PRINCIPALS);
            principal.addRole(ctx, role);
            new EntityInvoker().setEntityIsPersistent(principal, true);
            col.putEntity(ctx, principal);
        }
    }

    /**
     * Only this service or a service registered with the server gets a context; any other caller
     * receives null. The context acts as systemUser.
     */
    public NoahContext createServiceContext(Service svc) {
        if ((svc != this) && (!getServer().isServiceRegistered(svc))) {
            return null;
        }

        return new ServerSessionContext(getServer(), systemUser, true);
    }

    /**
     * Matches on both name and group false, so a group that carries the name is reported as
     * SEC0001 rather than returned.
     */
    public UserProfile getUserProfile(NoahContext ctx, String name)
            throws NoahException {
        EntityCollection col =
                systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(
                c.and(c.eq(ctx, "name", name), c.eq(ctx, "group", new Boolean(false))));
        EntityFindSet set =
            col.findEntities(ctx, c, 1, 1, 1, false);
        
        if (set.getSize() != 1) {
            ctx.handleException("SEC0001", new String[] { name });
        }
        
        return (UserProfile)set.getEntityAt(ctx, 1);
    }

    /**
     * Mirror of getUserProfile with group true, so a user that carries the name is reported as
     * SEC0001.
     */
    public UserGroup getUserGroup(NoahContext ctx, String name)
            throws NoahException {
        EntityCollection col =
            systemBase.getEntityCollection(ctx, PRINCIPALS);
        EntityFindConstraints c = col.createConstraints(ctx);
        c.setExpression(
                c.and(c.eq(ctx, "name", name), c.eq(ctx, "group", new Boolean(true))));
        EntityFindSet set =
            col.findEntities(ctx, c, 1, 1, 1, false);
        
        if (set.getSize() != 1) {
            ctx.handleException("SEC0001", new String[] { name });
        }
        
        return (UserGroup)set.getEntityAt(ctx, 1);
    }

    /**
     * Authenticates a user and, on success, returns a secure clone bound to a new server session
     * context for the given node; a wrong password returns null. An unknown name reports SEC0001,
     * a name that resolves to a group reports SEC0004, and an inactive profile reports SEC0007.
     * The clone is not added to onlineUsers here, because commitLogin does that.
     */
    protected UserProfile login(
                        ApplicationNode node,
                        String name, char[] password)
            throws NoahException {
        boolean validPassword;
        UserProfile user = null;
        NoahContext ctx = createServiceContext(this);

        try {
            AbstractNoahPrincipal principal =
                    getPrincipal(ctx, name, true);

            if (principal instanceof UserProfile) {
                NoahUserProfile profile = (NoahUserProfile)principal;

                if (!profile.isActive(ctx)) {
                    ctx.handleException("SEC0007", new String[] { name });
                }

                // the built-in admin accounts are always checked locally
                if ((ldapServerUrl != null) &&
                    (!name.equals("admin") && !name.equals("appadmin"))) {
                    // A null or empty password is rejected without contacting the LDAP server.
                    if ((password != null) && (password.length != 0)) {
                        validPassword =
                                LdapAuthenticator.authenticate(
                                        ctx, ldapServerUrl, ldapDomain, name, password);
                    } else { validPassword = false; }
                } else {
                    // The local check applies to admin and appadmin always, and to every account
                    // when no LDAP URL is set.
                    validPassword = profile.isValidPassword(password);
                }

                if (validPassword) {
                    // The session number is passed to getSecureClone. The clone's UID is the key
                    // that commitLogin, logout and getOnlineUser use and that the login reply
                    // returns as the session UID.
                    long sn 	= nextSessionUID();
                    user 		= ((NoahUserProfile)principal).getSecureClone(ctx, sn);
                    ServerSessionContext context;

                    context = new ServerSessionContext(node, user, false);
                    ((NoahUserProfile)user).attachSessionContext(context);
                }
            } else {
                ctx.handleException("SEC0004", new String[] { name });
            }
        } finally { ctx.close(); }

        return user;
    }

    /**
     * Draws random longs until one is non-zero and not already a key in onlineUsers. Only
     * committed sessions are checked, since login itself adds nothing to the map.
     */
    private long nextSessionUID() {
        long sn;

        do {
            sn = sessionRandom.nextLong();
        } while ((sn == 0) || isUserOnline(sn));

        return sn;
    }

    /**
     * Registers the session under the clone's UID; committing a second time with the same UID
     * replaces the earlier entry.
     */
    protected void commitLogin(UserProfile user) {
        synchronized (onlineUsers) {
            Long sn = new Long(((NoahUserProfile)user).getUID());
            onlineUsers.put(sn, user);
        }
    }

    /**
     * A null user returns at once. The session is removed and its context detached under the lock;
     * a detach failure is logged in a fresh service context and does not stop the logout. SEC0011
     * is then logged for every non-null user.
     */
    public void logout(UserProfile user) {
        String userName;

        if (user == null) { return; }
        userName = user.getName();
        
        synchronized (onlineUsers) {
            Long sn = new Long(((NoahUserProfile)user).getUID());
            onlineUsers.remove(sn);

            try {
                ((NoahUserProfile)user).detachSessionContext();
            } catch (Exception e) {
                NoahContext ctx = createServiceContext(this);
                ctx.logException(e);
                
                try {
                    ctx.close();
                } catch (Exception ee) { }
            }
        }

        NoahContext ctx = createServiceContext(this);
        try {
            ctx.logInfo("SEC0011", new String[] { userName });
        } finally {
            try {
                ctx.close();
            } catch (Exception ee) { }
        }
    }

    /**
     * Logs out every session of the named user.
     */
    public void logout(String userName) {
        // Matches are collected under the lock first and logged out afterwards, so the map is not
        // changed while its values are being iterated.
        ArrayList<UserProfile> users = new ArrayList<UserProfile>();

        synchronized (onlineUsers) {
            for (UserProfile user : onlineUsers.values()) {
                if (userName.equals(user.getName())) { users.add(user); }
            }
        }
        for (UserProfile user : users) { logout(user); }
    }

    public NoahMessage logout(LogoutMessage message)
            throws NoahException {
        // An unknown session number makes getOnlineUser throw SEC0006 before logout runs.
        UserProfile user = getOnlineUser(message.getSessionUID());

        logout(user);

        return message;
    }

    /**
     * Reads from config, which start fills in when the constructor was given null.
     */
    public int getMaxUserInactivitySecs() {
        return config.getMaxUserInactivitySecs();
    }
    
    public AuthenticatedMessage login(LoginMessage message)
            throws NoahException {
        NoahContext ctx = createServiceContext(this);
        AuthenticatedMessage reply = null;

        try {
            // Authentication itself is delegated to the message; the rest of the method builds the
            // reply from the resulting user.
            UserProfile user = message.login(getServer());
            Person person = user.getPerson(ctx);
            // A user without a linked person gets a null reference in the reply.
            EntityRef personRef =
                person != null ? new EntityRef(ctx, person) : null;

            // The reply carries the user's roles, person link, super-groups, subordinates, the
            // inactivity limit and this server's node name.
            reply = new AuthenticatedMessage(
                            user.getRoleNames(ctx),
                            personRef, user.getSuperGroupsInfo(ctx),
                            user.getSubordinates(ctx), 
                            getMaxUserInactivitySecs(),
                            ((ApplicationServer)ctx.getNode()).getNodeName());
            // The session UID is stamped on the reply and the client address is stored on the
            // session clone, which getOnlineUsers later shows.
            reply.setSessionUID(((NoahUserProfile)user).getUID());
            ((NoahUserProfile)user).setUserAddress(message.getUserAddress());
            ctx.logInfo("SEC0010", new String[] { user.getName(),
                                                 message.getUserAddress() });
        } catch (Exception e) {
            // Any failure, including one from message.login, is handed to the context's exception
            // handler before the context is closed.
            ctx.handleException(e);
        } finally { ctx.close(); }

        return reply;
    }

    public UserProfile getOnlineUser(long uid)
            throws NoahException {
        UserProfile user;

        synchronized (onlineUsers) {
            Long sn = new Long(uid);

            // An unknown session number throws SEC0006 instead of returning null.
            if (!onlineUsers.containsKey(sn)) {
                throw new NoahException("SEC0006", new String[] { sn.toString() });
            }

            user = onlineUsers.get(sn);
        }

        return user;
    }

    /**
     * Creates the temporary collection once, with an in-memory collection for JFX or a JDBC temp
     * table otherwise. On every call it deletes all rows and refills them from onlineUsers, so the
     * result reflects the sessions present at call time. The whole rebuild is started while
     * holding the onlineUsers lock.
     */
    public EntityCollection getOnlineUsers(NoahContext ctx)
            throws NoahException {
        synchronized (onlineUsers) {
            if (onlineUsersCollection == null) {
                if (systemBase.getProviderUID() == Noah.JFX_PROVIDER) {
                    onlineUsersCollection =
                            systemBase.createTempEntityCollection(
                                    ctx, ONLINE_USERS,
                                    NoahPrincipalInfo.class);
                    onlineUsersCollection.createEntityIndex(ctx, "name");
                    onlineUsersCollection.createEntityIndex(ctx, "fullName");
                    onlineUsersCollection.createEntityIndex(ctx, "group");
                } else {
                    JdbcCollectionSpec spec =
                        new JdbcCollectionSpec(
                                ONLINE_USERS, "jfx_onlineusers",
                                NoahPrincipalInfo.class, true);
                    // Maps the isGroup column to the group field of NoahPrincipalInfo.
                    spec.setFieldMapping(
                            new FieldMapping(
                                    "isGroup", "isGroup", "group"));
                    onlineUsersCollection =
                            ((JdbcEntityBase)systemBase).createTempEntityCollection(ctx, spec);
                }
            }

            new EntitySession(ctx) {
                protected void process()
                        throws NoahException {
                    EntityCollection col =
                        onlineUsersCollection;
                    EntityFindConstraints c =
                        col.createConstraints(ctx);
                    // Constraints with no expression set are used to clear the collection before
                    // it is refilled.
                    col.removeEntities(ctx, c);

                    Iterator it = onlineUsers.keySet().iterator();

                    while (it.hasNext()) {
                        Long sn = (Long)it.next();
                        UserProfile user = onlineUsers.get(sn);
                        
                        // One row per session, so a user logged in twice appears twice. Each row
                        // has group false, the user's name and full name, and the address recorded
                        // at login.
                        NoahPrincipalInfo info =
                            new NoahPrincipalInfo(
                                    ctx, onlineUsersCollection,
                                    ((NoahUserProfile)user).getName(), 
                                    ((NoahUserProfile)user).getFullName(ctx),
                                    false, ((NoahUserProfile)user).getUserAddress());
                        onlineUsersCollection.putEntity(ctx, info);
                    }
                }
            }.execute();

            return onlineUsersCollection;
        }
    }

    /**
     * Reports only committed sessions; a clone returned by login counts only after commitLogin.
     */
    public boolean isUserOnline(long uid) {
        synchronized (onlineUsers) {
            Long sn = new Long(uid);
            return onlineUsers.containsKey(sn);
        }
    }

    /**
     * The console is referred to by class name only.
     */
    public String getConsoleClassName() {
        return JSecurityConsole.class.getName();
    }
    
    /**
     * Icon loaded from the classpath resource path.
     */
    public Icon getIcon() {
    	return UITools.createIcon(
    			"/com/elvovia/noah/resources/icons/services/security.png");
    }
}
