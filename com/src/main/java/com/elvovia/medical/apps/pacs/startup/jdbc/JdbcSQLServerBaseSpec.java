package com.elvovia.medical.apps.pacs.startup.jdbc;

import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcConnectionPool;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

/**
 * <p> A database specification class for SQL server databases.
 *
 *
 * NOTES: The table(s) used for indexing text that is then used for text search
 * must be explicitly given the name of their primary keys. E.g.
 *
 * <pre>
 * EntityViewDBInfo viewInfo =
 * 	(EntityViewDBInfo)singleViewSpec.createDBViewInfo();
 * viewInfo.addSearchIndex(
 * 	"elvovia.test.FileBlobs",
 *		new String[] { "test.FileBlobs.fileData" },
 *		"test.FileBlobs.filename", "varchar(512)",
 *		new EntityNameSpec("elvovia.test.FileBlobs.Index",
 *			"\"ElvoviaTest\".\"test\".\"filename_I\""),
 *		25 );
 * </pre>
 */
public class JdbcSQLServerBaseSpec extends JdbcEntityBaseSpec {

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
	public JdbcSQLServerBaseSpec ( File dataFolder,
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
		// Uses the Microsoft driver. The jTDS variant below is not called from here.
		return createConnectionPoolMSJ(schemaName, host, port, username, password);
	}

	/**
	 * Creates the connection pool that is used to create connections for querying
	 * and maintaining the database schema. It creates the connections pool using the
	 * MS JDBC driver.
	 *
	 * @param schemaName   Name of the PTS database schema to create or to connect to.
	 * @param host   Database host IP or name.
	 * @param port   Database port that server listens at.
	 * @param username   Username for connecting to the database.
	 * @param password   Password for connecting to the database.
	 * @return   The newly created connection pool.
	 */
	protected DataSource createConnectionPoolMSJ ( String schemaName, String host, int port, String username, String password ) {
		// Unlike the jTDS variant, this does not set the url field, and connections come straight
		// from the driver's data source.
		SQLServerDataSource ses = new SQLServerDataSource();
		ses.setUser(username);
		ses.setPassword(password);
		ses.setServerName(host);
		ses.setPortNumber(port);
		ses.setDatabaseName(schemaName);
		return ses;
	}



	/**
	 * Creates the connection pool that is used to create connections for querying
	 * and maintaining the database schema. It creates the connections pool using the
	 * JTDS driver.
	 *
	 * @param schemaName   Name of the PTS database schema to create or to connect to.
	 * @param host   Database host IP or name.
	 * @param port   Database port that server listens at.
	 * @param username   Username for connecting to the database.
	 * @param password   Password for connecting to the database.
	 * @return   The newly created connection pool.
	 */
	protected DataSource createConnectionPoolJTDS ( String schemaName, String host, int port, String username, String password ) {
		try {	// initialize jTDS driver
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (Exception e) { }
		this.url = "jdbc:jtds:sqlserver://" + host + ":" + port + "/" + schemaName +
			";user=" + username + ";password=" + password;
		return new JdbcConnectionPool(url);
	}


	@Override
	public String getBinaryType () {
		return "image";
	}

	@Override
	public String getDateType () {
		return "datetime";
	}

	@Override
	public String getTimeType () {
		return "datetime";
	}

	/**
	 * Dates and times both map to datetime, and this reports that they are not split into separate
	 * fields.
	 */
	@Override
	public boolean separateDateTimeFields () {
		return false;
	}

	/**
	 * Get the column type for storing textual data of the specified size (maximum).
	 * @param size  The maximum size of the text data to be stored.
	 * @return  The vendor-specific column type to use.
	 */
	@Override
	public String getTextColumnType ( int size ) {
		// Uses the same 1024-character limit as usesTextColumnSize. Longer texts become ntext,
		// which takes no length.
		return size > 1024 ? "ntext" : "varchar";
	}

	/**
	 * Indicates if the vendor-specific database implementation can use a text
	 * column type of the given maximum size limit.
	 * @param sizeLimit    The text size limit (number of characters).
	 * @return    True if the database implementation can use this limit for a
	 * 				text column.
	 */
	@Override
	public boolean usesTextColumnSize ( int sizeLimit ) {
		// Sizes above 1024 return false, matching the switch to ntext in getTextColumnType.
		return sizeLimit <= 1024;
	}


	/**
	 * <p> Tests if this database type supports native text search, i.e. if text
	 * searches specified for the given text columns will be done using native
	 * vendor methods. Note that this is independent from the value of the flag
	 * specifying if a column should be used for text search.
	 * @return  True if this class and database implementation supports native
	 *  text search.
	 */
	@Override
	public boolean hasNativeTextSearch () {
		// Text search relies on SQL Server full-text search. See the class note on naming the
		// primary key of indexed tables.
		return true;
	}


	@Override
	public String getTextSearchExpression ( String textColumn, String searchText ) {
		// escape single quotes so the search text stays inside the SQL literal
		String escapedText = searchText == null ? null : searchText.replace("'", "''");
		// Doubling quotes keeps the text inside the literal, so O'Neil becomes contains (col,
		// 'O''Neil'). A null search text produces the literal 'null'.
		return "contains (" + textColumn + ", '" + escapedText + "')";
	}


	protected void loadIndexNames_test ( Connection conn, String schemaName ) {
		// Rebuilt on every call. If listing the tables fails, the method returns with this map
		// empty.
		tableIndexes = new HashMap<>();
		List<String> tables = new ArrayList<String>();
		Statement stmt = null;
		ResultSet rs;
		try {
			stmt = conn.createStatement();
			// xtype 'U' selects user tables only.
			rs = stmt.executeQuery(	"SELECT name FROM dbo.sysobjects WHERE xtype = 'U'");
			String tableName;
			while ( rs.next() ) {
				tableName = rs.getString("name");
				System.out.println("Got table " + tableName);
				tables.add(tableName);
			}
		} catch ( SQLException ex ) {
			if ( stmt != null ) try { stmt.close(); } catch ( SQLException e ) { }
			return;
		}
		HashMap<String,EntityCollectionIndexSpec> indexes = null;
		String indexName;
		EntityCollectionIndexSpec index = null;
		for ( int i=0; i<tables.size(); i++ ) {
			try {
				System.out.println("EXEC sp_helpindex '" + schemaName + "." + tables.get(i) + "'");
				// Reuses the statement from the table query. sp_helpindex takes the
				// schema-qualified table name.
				indexes = new HashMap<String,EntityCollectionIndexSpec>();
				rs = stmt.executeQuery("EXEC sp_helpindex '" + schemaName + "." + tables.get(i) + "'");
				while ( rs.next() ) {
					indexName = rs.getString("index_name");
					System.out.println("  Index: " + indexName);
					index = new EntityCollectionIndexSpec(indexName,
						new String[] { rs.getString("index_keys").toUpperCase() }, true );
					// Index and table names are stored upper-cased so lookups do not depend on
					// case.
					indexes.put(indexName.toUpperCase(), index);
				}
			} catch ( SQLException ex ) { }
			tableIndexes.put(tables.get(i).toUpperCase(), indexes);
		}
		try { stmt.close(); } catch ( SQLException ex ) { }
	}
}
