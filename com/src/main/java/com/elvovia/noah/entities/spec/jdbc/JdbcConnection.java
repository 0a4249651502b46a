/*
 * Wraps one physical connection so that a pool can hand it out again and again. A lease flag,
 * changed by lease and close and read by isClosed under this object's lock, decides whether close
 * ends a lease or ends the physical connection. Every other Connection method passes straight to
 * the physical connection without looking at the flag, so its result does not depend on whether
 * the connection is leased. Unwrapping yields the physical connection itself.
 */
package com.elvovia.noah.entities.spec.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A pooled connection of a JdbcConnectionPool, delegating to one physical connection.
 * close() gives a leased connection back to the pool, which then reports it closed until
 * it is leased again; closing a connection that is not leased closes the physical one.
 */
public class JdbcConnection implements Connection {

    /**
     * The one physical connection, used by every lease in turn; it stays open between leases.
     */
    private final Connection conn;
    /**
     * Read and written only in the synchronized lease, close and isClosed, so all three see the
     * same value.
     */
    private boolean leased;

    public JdbcConnection(Connection conn) {
        this.conn = conn;
    }

    /**
     * Takes the connection for one user; false if it is leased already.
     */
    public synchronized boolean lease() {
        // Check and set happen under one lock, so of two threads leasing at once only one gets
        // true.
        if (leased) {
            return false;
        }
        leased = true;
        return true;
    }

    @Override
    public synchronized void close() throws SQLException {
        // After lease() returns true, close() only clears the flag and leaves the physical
        // connection open for the next lease; a second close() finds the flag clear and closes the
        // physical connection.
        if (leased) {
            leased = false;
        }
        else {
            conn.close();
        }
    }

    @Override
    public synchronized boolean isClosed() throws SQLException {
        // True whenever the connection is not leased, even with the physical connection open; a
        // new connection that was never leased already reports closed.
        return !leased || conn.isClosed();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Asks the physical connection directly, so the answer ignores the lease flag.
        return conn.isValid(timeout);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // When the physical connection is an instance of the requested interface, it is returned
        // itself; unwrap(Connection.class) therefore gives the physical connection, whose close
        // bypasses the lease flag. Otherwise the driver's own unwrap decides.
        return iface.isInstance(conn) ? iface.cast(conn) : conn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Gives true in the same cases in which unwrap returns something without deferring to the
        // driver, then defers to the driver.
        return iface.isInstance(conn) || conn.isWrapperFor(iface);
    }

    /**
     * Statements are created on the physical connection, with the same arguments in the same
     * order.
     */
    public Statement createStatement() throws SQLException { return conn.createStatement(); }
    public Statement createStatement(int a, int b) throws SQLException { return conn.createStatement(a, b); }
    public Statement createStatement(int a, int b, int c) throws SQLException { return conn.createStatement(a, b, c); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return conn.prepareStatement(sql); }
    public PreparedStatement prepareStatement(String sql, int a) throws SQLException { return conn.prepareStatement(sql, a); }
    public PreparedStatement prepareStatement(String sql, int a, int b) throws SQLException { return conn.prepareStatement(sql, a, b); }
    public PreparedStatement prepareStatement(String sql, int a, int b, int c) throws SQLException { return conn.prepareStatement(sql, a, b, c); }
    public PreparedStatement prepareStatement(String sql, int[] a) throws SQLException { return conn.prepareStatement(sql, a); }
    public PreparedStatement prepareStatement(String sql, String[] a) throws SQLException { return conn.prepareStatement(sql, a); }
    public CallableStatement prepareCall(String sql) throws SQLException { return conn.prepareCall(sql); }
    public CallableStatement prepareCall(String sql, int a, int b) throws SQLException { return conn.prepareCall(sql, a, b); }
    public CallableStatement prepareCall(String sql, int a, int b, int c) throws SQLException { return conn.prepareCall(sql, a, b, c); }
    public String nativeSQL(String sql) throws SQLException { return conn.nativeSQL(sql); }
    /**
     * Settings such as auto-commit, read-only, catalog and isolation are made on the physical
     * connection; close does not reset them, so they carry over to the next lease.
     */
    public void setAutoCommit(boolean b) throws SQLException { conn.setAutoCommit(b); }
    public boolean getAutoCommit() throws SQLException { return conn.getAutoCommit(); }
    /**
     * Commit and rollback act on the physical connection's transaction whether or not the
     * connection is leased.
     */
    public void commit() throws SQLException { conn.commit(); }
    public void rollback() throws SQLException { conn.rollback(); }
    public void rollback(Savepoint s) throws SQLException { conn.rollback(s); }
    public Savepoint setSavepoint() throws SQLException { return conn.setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return conn.setSavepoint(name); }
    public void releaseSavepoint(Savepoint s) throws SQLException { conn.releaseSavepoint(s); }
    public DatabaseMetaData getMetaData() throws SQLException { return conn.getMetaData(); }
    public void setReadOnly(boolean b) throws SQLException { conn.setReadOnly(b); }
    public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }
    public void setCatalog(String c) throws SQLException { conn.setCatalog(c); }
    public String getCatalog() throws SQLException { return conn.getCatalog(); }
    public void setSchema(String s) throws SQLException { conn.setSchema(s); }
    public String getSchema() throws SQLException { return conn.getSchema(); }
    public void setTransactionIsolation(int l) throws SQLException { conn.setTransactionIsolation(l); }
    public int getTransactionIsolation() throws SQLException { return conn.getTransactionIsolation(); }
    public SQLWarning getWarnings() throws SQLException { return conn.getWarnings(); }
    public void clearWarnings() throws SQLException { conn.clearWarnings(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return conn.getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> m) throws SQLException { conn.setTypeMap(m); }
    public void setHoldability(int h) throws SQLException { conn.setHoldability(h); }
    public int getHoldability() throws SQLException { return conn.getHoldability(); }
    public Clob createClob() throws SQLException { return conn.createClob(); }
    public Blob createBlob() throws SQLException { return conn.createBlob(); }
    public NClob createNClob() throws SQLException { return conn.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return conn.createSQLXML(); }
    public Array createArrayOf(String t, Object[] e) throws SQLException { return conn.createArrayOf(t, e); }
    public Struct createStruct(String t, Object[] a) throws SQLException { return conn.createStruct(t, a); }
    public void setClientInfo(String n, String v) throws SQLClientInfoException { conn.setClientInfo(n, v); }
    public void setClientInfo(Properties p) throws SQLClientInfoException { conn.setClientInfo(p); }
    public String getClientInfo(String n) throws SQLException { return conn.getClientInfo(n); }
    public Properties getClientInfo() throws SQLException { return conn.getClientInfo(); }
    /**
     * Aborting reaches the physical connection directly and leaves the lease flag unchanged, so
     * isClosed then depends on the physical connection's own state.
     */
    public void abort(Executor e) throws SQLException { conn.abort(e); }
    public void setNetworkTimeout(Executor e, int ms) throws SQLException { conn.setNetworkTimeout(e, ms); }
    public int getNetworkTimeout() throws SQLException { return conn.getNetworkTimeout(); }
}
