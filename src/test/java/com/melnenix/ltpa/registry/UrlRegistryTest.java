/*
 * Starts the user registry servlet in a second JVM over the example database and points the
 * registries of this JVM at it through userRegistryUrl alone, so DBUtil here has no data source
 * path. SSMUserRegistry must answer through the servlet while it has no data source and from the
 * database once DBUtil is given the path; CustomUserRegistry answers through the servlet
 * throughout. Errors from the servlet arrive as CustomRegistryException carrying the Error's text.
 * The servlet process is started once for the class and ended after all its tests.
 */
package com.melnenix.ltpa.registry;

import static com.melnenix.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.UserRegistry;
import com.melnenix.util.DBUtil;

import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registries with no data source, through the servlet stand-in. The servlet runs in a JVM of its
 * own, over the test database, so that this JVM's DBUtil starts with no data source.
 */
class UrlRegistryTest
{
    static Process servlet;
    /**
     * Holds only userRegistryUrl; unlike TestDatabase.registry, no jndiDataSourcePath is set.
     */
    static Properties props = new Properties();

    @BeforeAll
    static void start() throws Exception
    {
        System.clearProperty("suite.apps"); // this JVM's installed apps come from the servlet's groups for admin
        // The data is written from this JVM before the servlet starts, and the child is given the
        // same simple-jndi root.
        example();
        int port = freePort();
        props.setProperty("userRegistryUrl", "http://127.0.0.1:" + port + "/userRegistry");
        // The child JVM gets this class path and JNDI root and its own suite.apps, and its output
        // goes to this console through inheritIO.
        servlet = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.naming.factory.initial=org.osjava.sj.SimpleJndiContextFactory", "-Dorg.osjava.sj.root=" + System.getProperty("org.osjava.sj.root"),
            "-Dh2.bindAddress=127.0.0.1", "-Dsuite.apps=SLM,ECM,ESP",
            "host.UserRegistryServlet", String.valueOf(port), System.getProperty("basedir") + "/stubs/registry-db.properties").inheritIO().start();
        // Polls until the port accepts a connection: up to 301 tries 100 ms apart, about 30
        // seconds, after which the last connection error is rethrown.
        for (int i = 0; ; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                break;
            }
            catch (Exception e)
            {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop()
    {
        servlet.destroy();
    }

    static UserRegistry initialized(UserRegistry registry) throws Exception
    {
        // Every registry gets the same properties: the servlet url and nothing else.
        registry.initialize(props);
        return registry;
    }

    @Test
    void ssmRegistryAsksTheServletUntilTheDataSourceInitializes() throws Exception
    {
        UserRegistry registry = initialized(new SSMUserRegistry());
        // With no data source here the login goes to the servlet, and refusal messages come back
        // unchanged, including EMPTY PASSWORD for a blank one.
        assertEquals("alice", registry.checkPassword("alice", "alice-pass"));
        assertEquals("INVALID USERNAME/PASSWORD", assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("alice", "wrong")).getMessage());
        assertEquals("EMPTY PASSWORD", assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("alice", " ")).getMessage());
        assertEquals(Arrays.asList("GATEWAY", "ESP"), registry.getGroupsForUser("bob"));
        assertEquals("3", registry.getUniqueUserId("bob"));
        assertEquals(Arrays.asList("admin"), registry.getUsers("a*", 1).getList());
        assertEquals(Arrays.asList("alice", "bob"), registry.getUsersForGroup("ECM", 5).getList());
        assertEquals("Contract Management", registry.getGroupDisplayName("ECM"));
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ESP", "ECM"), registry.getGroupsForUser("admin"));
        // An unknown user surfaces as CustomRegistryException while the servlet answers, not as
        // EntryNotFoundException.
        assertThrows(CustomRegistryException.class, () -> registry.getUserDisplayName("nobody"));
        // No path was set, so none of those calls bound a data source in this JVM.
        assertFalse(DBUtil.isDataSourceInitialized());
        // The audit row of the successful login was therefore written on the servlet's side, into
        // the shared database.
        assertEquals("USER_AUTH SUCCESS alice", value("SELECT EVENT_TYPE || ' ' || EVENT_STATUS || ' ' || APP_USER_NAME FROM AUDIT_EVENT_LOG WHERE AUDIT_ID = 1"));

        // Once the path is set, the next lookup binds the data source and the same registry
        // answers from the database.
        DBUtil.setJndiDataSourcePath("ssmDBnonXA");
        assertThrows(EntryNotFoundException.class, () -> registry.getUserDisplayName("nobody"));
        assertEquals("Alice Internal", registry.getUserDisplayName("alice"));
    }

    @Test
    void customRegistryAsksTheServletForEverything() throws Exception
    {
        UserRegistry registry = initialized(new CustomUserRegistry());
        assertEquals("bob", registry.checkPassword("bob", "bob-pass"));
        // carol is suspended in the example data, so her right password is refused.
        assertEquals("ACCOUNT_SUSPENDED", assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("carol", "carol-pass")).getMessage());
        // The groups come from the servlet process, the one JVM where suite.apps is set.
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ESP", "ECM"), registry.getGroups("*", 10).getList());
        assertEquals("Sourcing", registry.getGroupDisplayName("ESP"));
        assertEquals("SLM", registry.getGroupSecurityName("SLM"));
        assertEquals("ECM", registry.getUniqueGroupId("ECM"));
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ECM"), registry.getUniqueGroupIds("2"));
        assertEquals("dave", registry.getUserSecurityName("5"));
        assertTrue(registry.isValidUser("dave"));
        assertFalse(registry.isValidGroup("PGM"));
        assertTrue(registry.getUsers("*", 2).hasMore());
        // The Error's text from the servlet becomes the message, prefixed by the class name as
        // Error.toString gives it.
        assertEquals("java.lang.Error: username [nobody] not found",
            assertThrows(CustomRegistryException.class, () -> registry.getUniqueUserId("nobody")).getMessage());
    }

    @Test
    void answersOverEightKilobytesAreReadWhole() throws Exception
    {
        // Adds 400 users, ids 1000 to 1399, so that the servlet's answer grows long.
        sql("INSERT INTO application_user (au_id, aa_id, username) SELECT X, 1, 'many-user-' || X FROM SYSTEM_RANGE(1000, 1399)");
        // Limit 0 asks for every match, so all 400 names must arrive, which needs the whole answer
        // read to its end.
        assertEquals(400, initialized(new CustomUserRegistry()).getUsers("many-user-*", 0).getList().size());
    }
}
