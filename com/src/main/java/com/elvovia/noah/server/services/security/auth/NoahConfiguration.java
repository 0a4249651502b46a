/*
 * Installs a JVM-wide JAAS configuration that sends every login, whatever application name is
 * requested, to the same single login module entry. initialize has to run before a LoginContext is
 * created, because LoginContext looks up its entries through the installed Configuration.
 */
package com.elvovia.noah.server.services.security.auth;

import com.elvovia.noah.server.services.security.SecurityService;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public final class NoahConfiguration extends Configuration
{

    //####################
    //# Public Members
    //####################

    /**
     * Default application name
     */
    public static final String  DEFAULT_APP_NAME = "default";

    AppConfigurationEntry[] entries;

    //####################
    //# Constructors/Initialization
    //####################

    public static final void initialize(SecurityService service)
    {
        Configuration.setConfiguration(new NoahConfiguration(service));
    }

    protected NoahConfiguration(SecurityService service)
    {
        // Custom login context entry
        Map ops = new HashMap();
        // The security service object reaches the login module through its options map, under the
        // key "service".
        ops.put("service", service);
        // REQUISITE means a failure in this module ends the login at once.
        AppConfigurationEntry loginModuleEntry = new AppConfigurationEntry("com.elvovia.noah.server.services.security.NoahLoginModule",
                                                             AppConfigurationEntry.LoginModuleControlFlag.REQUISITE,
                                                             ops);

       AppConfigurationEntry precedingEntry = null;

        if (precedingEntry != null)
        {
            this.entries = new AppConfigurationEntry[] {precedingEntry, loginModuleEntry};
        }
        else
        {
            this.entries = new AppConfigurationEntry[] {loginModuleEntry};
        }
    }

    //####################
    //# Public Methods
    //####################

    public void refresh()
    {

    }

    /**
     * The name is ignored, so every application name, including an unknown one, gets this same
     * array.
     */
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
    {
        return this.entries;
    }

}
