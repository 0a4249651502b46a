/*
 * Hands out JdbcConnection wrappers for one JDBC URL. It reuses a pooled wrapper whose lease
 * succeeds and that still validates, and otherwise opens a new DriverManager connection. The
 * connection list is only touched while holding the pool's lock, in both getConnection and
 * closeConnections.
 */
package com.elvovia.noah.entities.spec.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A simple data source that keeps a pool of leasable JDBC connections to one URL.
 *
 */

public class JdbcConnectionPool implements DataSource {

    private ArrayList<JdbcConnection> connections;
    private String url;

    public JdbcConnectionPool(String url) {
        this.url = url;
        connections = new ArrayList<JdbcConnection>(16);
    }

    public synchronized void closeConnections() {
        Iterator<JdbcConnection> iterator = connections.iterator();
        // Close failures are ignored and each wrapper is removed anyway, so the pool ends empty.
        while (iterator != null && iterator.hasNext()) {
            JdbcConnection jc = iterator.next();
            try {
                jc.close();
            } catch (Exception e) {
            }
            iterator.remove();
        }
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        Iterator<JdbcConnection> iterator = connections.iterator();
        while (iterator.hasNext()) {
            JdbcConnection jc = iterator.next();
            if (jc.lease()) {
                // A leased wrapper is checked with a 3-second validity timeout before being handed
                // out; one that fails is closed and dropped from the list.
                if (jc.isValid(3)) {
                    return jc;
                } else {
                    try {
                        // jc is leased here, so its own close would only end the lease.
                        jc.unwrap(Connection.class).close();
                    } catch (Exception e) {
                    }
                    iterator.remove();
                }
            }
        }

        Connection connection = DriverManager.getConnection(url);

        // The new wrapper is leased before it is returned and added to the pool for later reuse.
        JdbcConnection jc = new JdbcConnection(connection);
        jc.lease();
        connections.add(jc);
        return jc;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials are ignored; every connection is opened with the URL alone.
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public Logger getParentLogger() {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }

}
