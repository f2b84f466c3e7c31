package com.melnenix;

import com.melnenix.ltpa.registry.SSMUserRegistry;
import org.h2.tools.RunScript;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * The test database, found as the registry finds it (simple-jndi, name ssmDBnonXA), made anew from schema.sql.
 */
public final class TestDatabase
{
    /** Users' password "secret" with uuid "uuid-1": printf '%s' 'uuid-1secret' | sha256sum */
    public static final String SECRET_HASH = "104bf6abc322144cd225d8aba3214df9e8f9f3374c2c87a6ef79752a5d5df3a4";

    /** The audit rows in order, each "EVENT_TYPE EVENT_STATUS APP_USER_NAME REGISTRY_TYPE EVENT_COMMENTS", joined by "; ". */
    public static final String AUDIT_ROWS = "SELECT LISTAGG(EVENT_TYPE || ' ' || EVENT_STATUS || ' ' || APP_USER_NAME || ' ' || REGISTRY_TYPE || ' ' || EVENT_COMMENTS, '; ') WITHIN GROUP (ORDER BY AUDIT_ID) FROM AUDIT_EVENT_LOG";

    public static Connection connect() throws Exception
    {
        return ((DataSource)new InitialContext().lookup("ssmDBnonXA")).getConnection();
    }

    public static void reset() throws Exception
    {
        try (Connection conn = connect())
        {
            conn.createStatement().execute("DROP ALL OBJECTS");
            RunScript.execute(conn, new InputStreamReader(TestDatabase.class.getResourceAsStream("/schema.sql"), "UTF-8"));
        }
        sql("INSERT INTO application_account (aa_id, company_name) VALUES (1, 'Melnenix')");
    }

    /** The README's example data, stubs/example.sql, over a new schema. */
    public static void example() throws Exception
    {
        reset();
        sql("DELETE FROM application_account");
        try (Connection conn = connect())
        {
            RunScript.execute(conn, new FileReader(System.getProperty("basedir") + "/stubs/example.sql"));
        }
    }

    /** An Active user of the Melnenix account with the password "secret". */
    public static void user(int auId, String username, String type) throws Exception
    {
        sql("INSERT INTO application_user (au_id, aa_id, username, display_name, type, password, uuid) VALUES (?, 1, ?, ?, ?, ?, 'uuid-1')",
            auId, username, username + " display", type, SECRET_HASH);
    }

    public static int sql(String sql, Object... args) throws Exception
    {
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < args.length; i++) stmt.setObject(i + 1, args[i]);
            return stmt.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    public static String value(String sql, Object... args) throws Exception
    {
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < args.length; i++) stmt.setObject(i + 1, args[i]);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** The registry as the server joins it: created by name, initialized with its custom properties. */
    public static SSMUserRegistry registry(String... keyValues) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("jndiDataSourcePath", "ssmDBnonXA");
        for (int i = 0; i < keyValues.length; i += 2) props.setProperty(keyValues[i], keyValues[i + 1]);
        SSMUserRegistry registry = (SSMUserRegistry)Class.forName("com.melnenix.ltpa.registry.SSMUserRegistry").newInstance();
        registry.initialize(props);
        return registry;
    }
}
