package com.melnenix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Holds the product database's data source, looked up in JNDI, and the connection helpers.
 */
public class DBUtil
{
    private static String jndiContext = null;
    private static String jndiDataSourcePath = null;
    private static DataSource dataSource = null;

    public static void setJndiContext(String context)
    {
        jndiContext = context;
    }

    public static void setJndiDataSourcePath(String path)
    {
        jndiDataSourcePath = path;
    }

    /**
     * Looks the data source up in the JNDI context, if one is named, else in the initial context.
     * Never throws: a missing path or a failed lookup gives false.
     */
    public static synchronized boolean initializeDataSource()
    {
        if (dataSource != null) return true;
        if (jndiDataSourcePath == null) return false;
        try
        {
            Context context = new InitialContext();
            if (jndiContext != null) context = (Context)context.lookup(jndiContext);
            dataSource = (DataSource)context.lookup(jndiDataSourcePath);
        }
        catch (Exception e)
        {
            // not bound (yet): the registry answers through the servlet
        }
        return dataSource != null;
    }

    public static boolean isDataSourceInitialized()
    {
        return dataSource != null;
    }

    /**
     * The connection has auto-commit off: the callers commit.
     */
    public static Connection getConnection()
    {
        if (!initializeDataSource())
            throw new IllegalStateException("data source [" + jndiDataSourcePath + "] not found");
        try
        {
            Connection conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            return conn;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The current value of a configured property, or null.
     */
    public static String getPropertyValue(Connection conn, String name) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement("SELECT current_value FROM adf_configured_property WHERE ref = ?");
            stmt.setString(1, name);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            close(stmt, rs);
        }
    }

    public static void close(Connection conn)
    {
        try
        {
            if (conn != null) conn.close();
        }
        catch (SQLException ignore)
        {
        }
    }

    public static void close(Statement stmt)
    {
        try
        {
            if (stmt != null) stmt.close();
        }
        catch (SQLException ignore)
        {
        }
    }

    public static void close(Statement stmt, ResultSet rs)
    {
        try
        {
            if (rs != null) rs.close();
        }
        catch (SQLException ignore)
        {
        }
        close(stmt);
    }
}
