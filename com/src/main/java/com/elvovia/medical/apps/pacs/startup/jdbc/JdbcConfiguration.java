/*
 * Picks a database specification from the server configuration and stores it in the shared static
 * EntitiesSetup.DATABASE_SPEC. Each configure method builds one vendor spec and replaces any spec
 * stored before, so the last call wins. Embedded engines get a data folder under the home folder
 * and no host or credentials; networked engines get host, port and credentials instead.
 */
package com.elvovia.medical.apps.pacs.startup.jdbc;

import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;

import java.io.File;

public class JdbcConfiguration {

    public static void configureDatabase ( PTSServerConfiguration config ) {
        String dbType = config.getDatabaseType();
        // Matching is exact and case-sensitive. A value such as "H2", or any type not listed,
        // matches no branch and leaves the stored spec unchanged. A null type throws
        // NullPointerException here.
        if (dbType.equals("derby"))
            configureDerby(config.getDatabaseName(), new File(EntitiesSetup.HOME_FOLDER,"data"));
        else if (dbType.equals("h2"))
            configureH2(config.getDatabaseName(), new File(EntitiesSetup.HOME_FOLDER,"data"));
        else if (dbType.equals("sqlserver"))
            configureSqlServer(config.getDatabaseName(), config.getDatabaseHost(), config.getDatabasePort(), config.getDatabaseUsername(), config.getDatabasePassword());
        else if (dbType.equals("mysql"))
            configureMySql(config.getDatabaseName(), config.getDatabaseHost(), config.getDatabasePort(), config.getDatabaseUsername(), config.getDatabasePassword());

    }

    public static void configureDerby ( String schemaName, File folder ) {
        EntitiesSetup.DATABASE_SPEC =
        new JdbcDerbyBaseSpec(folder, schemaName, null, 0, null, null, "elvovia");
    }

    public static void configureH2 ( String schemaName, File folder ) {
        configureH2(schemaName, folder, null);
    }

    /**
     * A null cleanupFolder schedules nothing for deletion. Otherwise the H2 spec registers a JVM
     * shutdown hook that deletes that path once the spec is shut down.
     */
    public static void configureH2 ( String schemaName, File folder, File cleanupFolder ) {
        // The null URL suffix makes the spec build its JDBC URL as the folder path plus "/" and
        // the schema name.
        JdbcH2BaseSpec h2Spec = new JdbcH2BaseSpec(folder, schemaName,
                            null, 0, null, null, "elvovia", null);

        if ( cleanupFolder!=null )
        	h2Spec.setCleanupFolder(cleanupFolder);

        EntitiesSetup.DATABASE_SPEC = h2Spec;
    }

    public static void configureMySql ( String schemaName,
                        String dbHost, int dbPort,
                        String username, String password ) {
        EntitiesSetup.DATABASE_SPEC =
            new JdbcMysqlBaseSpec(schemaName,
                            dbHost, dbPort, username, password, "elvovia");
    }

    public static void configureSqlServer ( String schemaName,
                        String dbHost, int dbPort,
                        String username, String password ) {
        EntitiesSetup.DATABASE_SPEC =
            new JdbcSQLServerBaseSpec(null, schemaName,
                            dbHost, dbPort, username, password, "elvovia");
    }

    public static void configureOracle ( String schemaName,
                        String dbHost, int dbPort,
                        String username, String password ) {
    }
}
