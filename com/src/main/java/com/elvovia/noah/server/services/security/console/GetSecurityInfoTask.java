/*
 * Runs on the server to fetch one kind of security data from the node's NoahSecurityService,
 * chosen by the type code given at construction. SecurityConfig creates one task per query and
 * casts the returned object, so the form each case returns has to match the getter that uses it.
 * Cases ending in getCollectionRef return a reference that the client resolves with get, and the
 * other cases return the service result directly.
 */
package com.elvovia.noah.server.services.security.console;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.NoahSecurityService;

public class GetSecurityInfoTask implements ApplicationServerTask
{

    //####################
    //# Public Members
    //####################

    private static final long serialVersionUID = -4116715398098416791L;

    /**
     * Type codes that select the query in execute; each value has to stay distinct, because the
     * switch matches on them.
     */
    public static final int OnlineUsers         = 1;
    public static final int UserProfiles        = 2;
    public static final int UserGroups          = 3;
    public static final int Roles               = 4;
    public static final int Persons             = 5;
    public static final int AuditTrailRecords    = 6;
    public static final int Principals           = 7;
    public static final int GroupMembers         = 8;
    public static final int RoleAssignments      = 9;
    public static final int PersonsFields       = 10;

    //####################
    //# Private Members
    //####################

    int type;

    //####################
    //# Constructors/Initialization
    //####################

    public GetSecurityInfoTask(int type)
    {
        this.type = type;
    }

    //####################
    //# Public Methods
    //####################

    public Object execute(NoahContext context) throws NoahException
    {
        // Expects to run on the server node, whose node object is the ApplicationServer that
        // carries the security service.
        NoahSecurityService service = (NoahSecurityService)((ApplicationServer)context.getNode()).getSecurityService();

        Object res = null;
        // A type code that matches no case leaves the result null.
        switch (this.type)
        {
            case OnlineUsers:
                res = service.getOnlineUsers(context).getCollectionRef(context);
                break;

            case UserProfiles:
                res = service.getUserProfiles(context);
                break;

            case UserGroups:
                res = service.getUserGroups(context);
                break;

            case Roles:
                res = service.getRoles(context).getCollectionRef(context);
                break;

            // Persons and PersonsFields return the service result as it is; SecurityConfig casts
            // them to EntityCollection and EntityFieldSpec[] respectively.
            case Persons:
                res = service.getPersonsCollection(context);
                break;
                
            case AuditTrailRecords:
                res = service.getAuditTrailRecords(context).getCollectionRef(context);
                break;

            case Principals:
                res = service.getPrincipals(context).getCollectionRef(context);
                break;

            case GroupMembers:
                res = service.getGroupMembers(context).getCollectionRef(context);
                break;

             case RoleAssignments:
                res = service.getRoleAssignments(context).getCollectionRef(context);
                break;

            case PersonsFields:
                res = service.getPersonsFields(context);
                break;
                
        }

        return res;
    }

    public int getExecutionTimeoutSecs()
    {
        return 0;
    }

}
