/*
 * Entity holding the security settings shown in the console: the user inactivity limit in seconds,
 * a collection period derived from it, and the LDAP server URL and domain. Each collection getter
 * sends a GetSecurityInfoTask to the server and unwraps the answer, either by resolving an
 * EntityCollectionRef with get or by casting the result straight to the expected type. Nothing is
 * cached, so every getter call is a fresh server round trip.
 */
package com.elvovia.noah.server.services.security.console;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;

public class SecurityConfig extends AbstractEntity
{

    //####################
    //# Public Members
    //####################

    private static final long serialVersionUID = 4355605133938522522L;

    //####################
    //# Private Members
    //####################
    
    int maxUserInactivitySecs = 60;
    
    String ldapServerUrl;
    
    String ldapDomain;

    //####################
    //# Constructors/Initialization
    //####################

    public SecurityConfig(NoahContext context, EntityCollection definition) throws NoahException
    {
        super(context, definition);
    }

    //####################
    //# Public Methods
    //####################

    public int getMaxUserInactivitySecs()
    {
        return this.maxUserInactivitySecs;
    }

    public void setMaxUserInactivitySecs(int maxUserInactivitySecs)
    {
        this.maxUserInactivitySecs = maxUserInactivitySecs;
    }

    /**
     * Converts the inactivity limit from seconds to milliseconds, capped at Integer.MAX_VALUE: 60
     * gives 60000, while 3000000 gives 3000000000 in long arithmetic, which exceeds 2147483647, so
     * the cap is returned.
     */
    public long getIdleUserCollectPeriod()
    {
        // For non-negative settings, the check in long arithmetic runs first, so the int product
        // on the true branch fits without wrapping.
        return (long)this.maxUserInactivitySecs * 1000L < (long)Integer.MAX_VALUE ? this.maxUserInactivitySecs * 1000 : Integer.MAX_VALUE;
    }

    public EntityCollection getOnlineUsers(NoahContext context) throws NoahException
    {
        // The server returns a reference rather than the collection, and get resolves it on this
        // side through the context.
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.OnlineUsers));
        return coll.get(context);
    }

    public EntityCollection getUserProfiles(NoahContext context) throws NoahException
    {
        // This getter, getUserGroups and getPersons cast the server result directly, matching the
        // cases in GetSecurityInfoTask that return the service result without getCollectionRef.
        return (EntityCollection)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.UserProfiles));
    }

    public EntityCollection getUserGroups(NoahContext context) throws NoahException
    {
        return (EntityCollection)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.UserGroups));
    }
        
    public EntityCollection getRoles(NoahContext context) throws NoahException
    {
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.Roles));
        return coll.get(context);
    }

    public EntityCollection getPersons(NoahContext context) throws NoahException
    {
        return (EntityCollection)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.Persons));
    }

    public EntityCollection getAuditTrailRecords(NoahContext context) throws NoahException
    {
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.AuditTrailRecords));
        return coll.get(context);
    }

    public EntityCollection getPrincipals(NoahContext context) throws NoahException
    {
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.Principals));
        return coll.get(context);
    }    

    public EntityCollection getGroupMembers(NoahContext context) throws NoahException
    {
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.GroupMembers));
        return coll.get(context);
    }    

    public EntityCollection getRoleAssignments(NoahContext context) throws NoahException
    {
        EntityCollectionRef coll = (EntityCollectionRef)context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.RoleAssignments));
        return coll.get(context);
    }

    public EntityFieldSpec[] getPersonsFields(NoahContext context) throws NoahException
    {
        // The result is an array of field specs rather than an entity collection, so this cast
        // must match what the service's getPersonsFields returns.
        return (EntityFieldSpec[])context.executeServerTask(new GetSecurityInfoTask(GetSecurityInfoTask.PersonsFields));
    }

    /**
     * @return the ldapServerUrl
     */
    public String getLdapServerUrl()
    {
        return this.ldapServerUrl;
    }

    /**
     * @param ldapServerUrl the ldapServerUrl to set
     */
    public void setLdapServerUrl(String ldapServerUrl)
    {
        this.ldapServerUrl = ldapServerUrl;
    }

    /**
     * @return the ldapDomain
     */
    public String getLdapDomain()
    {
        return this.ldapDomain;
    }

    /**
     * @param ldapDomain the ldapDomain to set
     */
    public void setLdapDomain(String ldapDomain)
    {
        this.ldapDomain = ldapDomain;
    }

}
