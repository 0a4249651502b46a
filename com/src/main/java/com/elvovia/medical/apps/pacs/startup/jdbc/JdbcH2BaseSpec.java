package com.elvovia.medical.apps.pacs.startup.jdbc;

import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.spec.jdbc.JdbcConnectionPool;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * NOTES: Make sure to include the H2 jar in the classpath.
 *
 */

public class JdbcH2BaseSpec extends JdbcEntityBaseSpec {

	private static final long serialVersionUID = 4141492696067420288L;
	String urlSuffix;
	File cleanupPath;
	Thread shutDownHook;

	/**
	 * Constructor when creating a database server with the specified parameters.
	 *
	 * @param dataFolder Folder for storing database data, if needed.
	 * @param schemaName Name of the schema/database.
	 * @param host Name of host where database is located or host for storing data, if applicable.
	 * @param port Port of database listener, if applicable.
	 * @param username Username for database connection.
	 * @param password Password for database connection.
	 * @param connectionCharset Charset used when storing text on database (e.g., UTF-8).
	 * @param urlSuffix Suffix appended to the data folder in the JDBC URL; defaults to "/" + schemaName.
	 */
	public JdbcH2BaseSpec ( File dataFolder,
	String schemaName, String host, int port,
	String username, String password, String connectionCharset,
	String urlSuffix ) {
		super(dataFolder, schemaName, connectionCharset);
		// Stored before initialize, so the suffix is in place if the pool is created from there.
		this.urlSuffix = urlSuffix;

		initialize(schemaName, host, port, username, password);
	}


	/**
	 * Creates the connection pool that is used to create connections for querying
	 * and maintaining the database schema.
	 *
	 * @param schemaName   Name of the PTS database schema to create or to connect to.
	 * @param host   Database host IP or name.
	 * @param port   Database port that server listens at.
	 * @param username   Username for connecting to the database.
	 * @param password   Password for connecting to the database.
	 * @return   The newly created connection pool.
	 */
	@Override
	protected DataSource createConnectionPool ( String schemaName,
						String host, int port, String username, String password ) {
		// The default is filled in once and kept in the field. For example, data folder
		// /srv/pts/data and schema pts give jdbc:h2:/srv/pts/data/pts.
		if ( urlSuffix==null )
			urlSuffix = "/" + schemaName;
		this.url = "jdbc:h2:" + dataFolder.getAbsolutePath() + urlSuffix;
		return new JdbcConnectionPool(url);
	}


	/**
	 * Sets the path for a file or folder to delete at shutdown.
	 * @param path
	 */
	public void setCleanupFolder ( File path ) {
		this.cleanupPath = path;
	}

	/**
	 * Get the column type for storing textual data of the specified size (maximum).
	 * @param size  The maximum size of the text data to be stored.
	 * @return  The vendor-specific column type to use.
	 */
	@Override
	public String getTextColumnType ( int size ) {
		return size > 1024 ? "clob" : "varchar";
	}


	/**
	 * Initiates a shutdown of the database server.
	 * @throws SQLException
	 */
	@Override
	public void shutDown () throws SQLException {
		super.shutDown();
		try {
			// SHUTDOWN closes the database files. Any error is ignored so the cleanup step below
			// still runs.
			DriverManager.getConnection(url).createStatement().execute("SHUTDOWN");
		} catch (Exception e) { }
		// delete the cleanup path when the JVM exits
		if ( cleanupPath!=null ) {
			// The path is not deleted now but by a hook when the JVM exits. Each call to shutDown
			// with a cleanup path set registers another hook.
			shutDownHook = new Thread() {
				@Override
				public void run () {
					FileTools.deleteTree(cleanupPath);
				}
			};
			Runtime.getRuntime().addShutdownHook(shutDownHook);
		}
	}


	@Override
	public boolean createSchema () {
		// Always reports true for H2.
		return true;
	}

}
