package com.elvovia.medical.apps.pacs.startup.jdbc;

import com.elvovia.noah.entities.spec.jdbc.JdbcConnectionPool;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;

import javax.sql.DataSource;

public class JdbcMysqlBaseSpec extends JdbcEntityBaseSpec {

	private static final long serialVersionUID = 6971606920191268979L;
	HashMap<String,HashSet<String>> tableIndexes;

	/**
	 * Constructor when creating a database server with the specified parameters.
	 *
	 * @param schemaName Name of the schema/database.
	 * @param host Name of host where database is located or host for storing data, if applicable.
	 * @param port Port of database listener, if applicable.
	 * @param username Username for database connection.
	 * @param password Password for database connection.
	 * @param connectionCharset Charset used when storing text on database (e.g., UTF-8).
	 */
	public JdbcMysqlBaseSpec ( String schemaName,
	String host, int port,
	String username, String password, String connectionCharset ) {
		// There is no data folder, because the data lives on the MySQL server.
		super(null, schemaName, connectionCharset);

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
		try {	// initialize MySQL driver
			// Loads the driver class so DriverManager can find it. A failure is ignored and only
			// shows up when a connection is attempted.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) { }
		this.url = "jdbc:mysql://" + host + ":" + port + "/" + schemaName +
			"?user=" + encodeParam(username) + "&password=" + encodeParam(password) +
			"&useUnicode=true&characterEncoding=greek&characterSetResults=greek";
		return new JdbcConnectionPool(url);
	}

	private static String encodeParam ( String value ) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


}
