/*
 * Runs the lookup side of SSMUserRegistry over the example data, rebuilt before each test, while a
 * single registry created once serves the whole class. Users are found by name, id or
 * distinguished name, groups are GATEWAY plus the installed apps, and lists come back as Result
 * objects whose hasMore flag shows a cut at the limit. Because answers are cached across the
 * rebuilt data, tests that change rows and read the same keys again clear the cache entries they
 * rely on.
 */
package com.melnenix.ltpa.registry;

import static com.melnenix.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.Result;
import com.melnenix.util.ExpirySet;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lookups, users, groups and the cache over the example database (suite.apps=SLM,ECM,ESP). */
class RegistryLookupTest
{
    /**
     * Shared by every test and kept across the data rebuilds, so its cache may hold answers from
     * earlier tests.
     */
    static SSMUserRegistry registry;

    @BeforeAll
    static void start() throws Exception
    {
        new File("logs").mkdirs(); // as a server profile has it, before the logger opens its file
        // At level info the registry logs its calls to logs/SSMUserRegistry.log, which
        // realmCredentialAndLog reads.
        registry = registry("loggingLevel", "info");
    }

    @BeforeEach
    void data() throws Exception
    {
        example();
    }

    static List<?> list(Result result, boolean hasMore)
    {
        // Checks hasMore before handing back the list, so each list assertion also checks whether
        // the limit cut it short.
        assertEquals(hasMore, result.hasMore());
        return result.getList();
    }

    @Test
    void userLookups() throws Exception
    {
        // Lookup by name ignores case: ALICE finds alice, whose unique id is 2.
        assertEquals("2", registry.getUniqueUserId("ALICE"));
        assertEquals("bob", registry.getUserSecurityName("3"));
        // A distinguished name resolves to the user named by its uid value.
        assertEquals("alice", registry.getUserSecurityName("uid=alice,ou=people,o=Melnenix"));
        assertEquals("Bob External", registry.getUserDisplayName("bob"));
        assertTrue(registry.isValidUser("carol"));
        assertFalse(registry.isValidUser("nobody"));
        // Unknown ids and names raise EntryNotFoundException rather than giving null.
        assertThrows(EntryNotFoundException.class, () -> registry.getUserSecurityName("99"));
        assertThrows(EntryNotFoundException.class, () -> registry.getUserDisplayName("nobody"));
    }

    @Test
    void mapCertificateNamesTheUserBySubject() throws Exception
    {
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream(System.getProperty("basedir") + "/stubs/example-cert.pem"))
        {
            // The certificate's subject names the user the chain maps to.
            cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        X509Certificate[] chain = { cert };
        assertEquals("CN=gateway,O=Melnenix", registry.mapCertificate(chain));
        // Changing user 6 is not enough on its own: the cached mapping for the subject must be
        // cleared before the failure shows.
        sql("UPDATE application_user SET record_state = 1 WHERE au_id = 6");
        AbstractSSMUserRegistryAdaptor.clearCache("CN=gateway,O=Melnenix");
        assertThrows(CertificateMapFailedException.class, () -> registry.mapCertificate(chain));
    }

    @Test
    void getUsersMatchesPatternsUpToTheLimit() throws Exception
    {
        // A limit of 0 returns every match with hasMore false, the upper-case distinguished name
        // first.
        assertEquals(Arrays.asList("CN=gateway,O=Melnenix", "admin", "alice", "bob", "carol", "dave"), list(registry.getUsers("*", 0), false));
        // Limit 1 cuts the a* matches to admin and sets hasMore.
        assertEquals(Arrays.asList("admin"), list(registry.getUsers("a*", 1), true));
        // The star matches any run of characters at either end or inside: *e needs a final e, and
        // a*c*e needs a, c and e in that order.
        assertEquals(Arrays.asList("alice", "dave"), list(registry.getUsers("*e", 0), false));
        assertEquals(Arrays.asList("alice"), list(registry.getUsers("a*c*e", 5), false));
        // With limit 2 and exactly two matches, hasMore stays false.
        assertEquals(Arrays.asList("alice", "dave"), list(registry.getUsers("*a*e", 2), false));
    }

    @Test
    void getUsersLeavesOutAKindWhoseAuthenticationIsOff() throws Exception
    {
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.auth.AUTHENTICATE_EXTERNAL_USERS', 'no')");
        // Turning external authentication off drops bob.
        assertEquals(Arrays.asList("CN=gateway,O=Melnenix", "admin", "alice", "carol", "dave"), list(registry.getUsers("*", 0), false));
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.auth.AUTHENTICATE_INTERNAL_USERS', 'false')");
        sql("INSERT INTO adf_group (group_id, ref) VALUES (5, 'Buyers')");
        sql("INSERT INTO adf_configured_property (ref, current_value, group_id) VALUES ('ApplicationUser.EnableShowLoginAction', 'true', 5)");
        sql("INSERT INTO application_user_group (au_id, group_ref) VALUES (3, 'Buyers')");
        // With internal authentication off too, only admin and bob, a member of a group with
        // ApplicationUser.EnableShowLoginAction true, remain.
        assertEquals(Arrays.asList("admin", "bob"), list(registry.getUsers("*", 0), false));
    }

    @Test
    void groupsAreGatewayAndTheInstalledApps() throws Exception
    {
        // Groups come as GATEWAY, then SLM, ESP and ECM, not in the order of suite.apps.
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ESP", "ECM"), registry.getGroups("*", 10).getList());
        assertEquals("Virtual Supply Master", registry.getGroupDisplayName("GATEWAY"));
        assertEquals("Contract Management", registry.getGroupDisplayName("ECM"));
        assertEquals("ESP", registry.getGroupSecurityName("ESP"));
        assertEquals("SLM", registry.getUniqueGroupId("SLM"));
        assertTrue(registry.isValidGroup("GATEWAY"));
        // Spend is no group, and PGM, outside suite.apps, is unknown as well.
        assertFalse(registry.isValidGroup("Spend"));
        assertThrows(EntryNotFoundException.class, () -> registry.getGroupDisplayName("Spend"));
        assertThrows(EntryNotFoundException.class, () -> registry.getUniqueGroupId("PGM"));
    }

    @Test
    void groupsForUserFollowTheirEnabledApps() throws Exception
    {
        // A user's groups are GATEWAY plus the apps enabled for that user; bob has ESP only.
        assertEquals(Arrays.asList("GATEWAY", "ESP"), registry.getGroupsForUser("bob"));
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ECM"), registry.getUniqueGroupIds("2"));
        assertEquals(Arrays.asList("GATEWAY", "SLM", "ESP", "ECM"), registry.getGroupsForUser("admin"));
        // carol gets no groups at all, not even GATEWAY.
        assertEquals(Arrays.asList(), registry.getGroupsForUser("carol"));
        assertThrows(EntryNotFoundException.class, () -> registry.getGroupsForUser("nobody"));
    }

    @Test
    void usersForGroupAreTheActiveOnes() throws Exception
    {
        // carol, suspended in the example data, is not among the members.
        assertEquals(Arrays.asList("CN=gateway,O=Melnenix", "admin", "alice", "bob", "dave"), list(registry.getUsersForGroup("GATEWAY", 0), false));
        assertEquals(Arrays.asList("alice"), list(registry.getUsersForGroup("ECM", 1), true));
        // An app outside suite.apps gives an empty list here, where getUniqueGroupId raises
        // EntryNotFoundException.
        assertEquals(Arrays.asList(), list(registry.getUsersForGroup("PGM", 5), false));
    }

    @Test
    void answersAreCachedUntilClearedOrExpired() throws Exception
    {
        assertEquals("2", registry.getUniqueUserId("alice"));
        sql("UPDATE application_user SET username = 'alicia' WHERE au_id = 2");
        // The rename stays hidden while the cached answers last, both from name to id and from id
        // to name.
        assertEquals("2", registry.getUniqueUserId("alice"));
        assertEquals("alice", registry.getUserSecurityName("2"));
        // Clearing the entry for alice drops both directions: the old name is then unknown and id
        // 2 gives the new name.
        AbstractSSMUserRegistryAdaptor.clearCache("alice");
        assertThrows(EntryNotFoundException.class, () -> registry.getUniqueUserId("alice"));
        assertEquals("alicia", registry.getUserSecurityName("2"));

        // With a zero-minute timeout an entry is expired once its stamp is older than the current
        // millisecond, which the 5 ms sleep makes sure of.
        ExpirySet set = new ExpirySet(0);
        set.add("alicia");
        Thread.sleep(5);
        assertEquals(Arrays.asList("alicia"), set.removeExpired());
        // removeExpired already took the key out, so remove finds nothing and returns null.
        assertNull(set.remove("alicia"));
    }

    @Test
    void realmCredentialAndLog() throws Exception
    {
        assertEquals("MyRealm", registry.getRealm());
        // createCredential gives null here.
        assertNull(registry.createCredential("alice"));
        registry.checkPassword("alice", "alice-pass");
        String log = new String(Files.readAllBytes(new File("logs/SSMUserRegistry.log").toPath()), "UTF-8");
        // The log shows the call with the password masked as eight asterisks, and the real
        // password must not appear anywhere in it.
        assertTrue(log.contains("checkPassword(\"alice\", \"********\") = alice"), log);
        assertFalse(log.contains("alice-pass"));
    }
}
