/*
 * Checks a user name and password against an LDAP server by attempting a simple bind through JNDI,
 * and returns whether the bind succeeded; the directory context is opened only for this check and
 * is closed again at once.
 */
package com.elvovia.noah.server.services.security.auth;

import com.elvovia.noah.common.NoahContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapAuthenticator
{

    public static boolean authenticate(NoahContext context, String ldapUrl, String domain, String userName, char[] password)
    {
        boolean result = false;

        // An empty password would make the server accept an anonymous bind
        if (password != null && password.length == 0)
        {
            return result;
        }

        // Create initial context
        DirContext ctx = null;
        try
        {
            Hashtable<String, String> environment = new Hashtable<String, String>();
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.PROVIDER_URL, ldapUrl);

            if (domain != null)
            {
                userName = domain + "\\" + userName;
            }

            environment.put(Context.SECURITY_PRINCIPAL, userName);
            environment.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));

            // Building the context performs the bind, so reaching the next line means the server
            // accepted the credentials.
            ctx = new InitialDirContext(environment);

            result = true;
        }
        catch (Exception e)
        {
            // Any failure, such as rejected credentials or an unreachable URL, is logged and
            // leaves the result false.
            context.logException(e);
        }
        finally
        {
            if (ctx != null)
            {
                try {ctx.close();} catch (Exception x) {}
            }
        }

        return result;
    }

}
