package com.elvovia.medical.apps.pacs.startup.jdbc;

import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * NOTES: Make sure to include the Derby engine jar when using this class...
 *
 */

public class JdbcDerbyBaseSpec extends JdbcEntityBaseSpec {


	private static final long serialVersionUID = -3260782057388578292L;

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
	 */
	public JdbcDerbyBaseSpec ( File dataFolder,
	String schemaName, String host, int port,
	String username, String password, String connectionCharset ) {
		super(dataFolder, schemaName, connectionCharset);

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
		// The database location is the data folder's absolute path, and schemaName does not appear
		// in it. setCreateDatabase("create") makes Derby create the database on the first
		// connection if it does not exist yet.
		EmbeddedDataSource ds = new EmbeddedDataSource();
		ds.setDatabaseName(dataFolder.getAbsolutePath());
		ds.setCreateDatabase("create");
		return ds;
	}


	/**
	 * Get the column type for storing textual data of the specified size (maximum).
	 * @param size  The maximum size of the text data to be stored.
	 * @return  The vendor-specific column type to use.
	 */
	@Override
	public String getTextColumnType ( int size ) {
		// Texts longer than 1024 characters go to a clob column, and those up to 1024 use varchar.
		return size > 1024 ? "clob" : "varchar";
	}


	/**
	 * Initiates a shutdown of the database server.
	 * @throws SQLException
	 */
	@Override
	public void shutDown () throws SQLException {
		super.shutDown();
		// ask the embedded Derby engine to shut the database down
		try {
			// Embedded Derby reports a successful shutdown by throwing an SQLException, so that
			// exception is expected and ignored here.
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (Exception e) { }
	}


	@Override
	public boolean supportsDropColumns () {
		// Reports false for Derby, so schema updates cannot rely on dropping columns.
		return false;
	}
	
}
