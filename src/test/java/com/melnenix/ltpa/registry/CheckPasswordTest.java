/*
 * Exercises checkPassword over a fresh schema holding one Internal_User, intuser with au_id 10,
 * whose password is secret and who starts with two failed attempts. The tests check the name
 * returned, the failed-attempt counter, the refusal messages carried by
 * PasswordCheckFailedException, the per-kind authentication switch and its group exception, and a
 * lockout that runs through the user registry servlet started inside this JVM. A new registry is
 * built before each test, over the data set up just before it.
 */
package com.melnenix.ltpa.registry;

import static com.melnenix.TestDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.PasswordCheckFailedException;
import host.UserRegistryServlet;
import java.sql.Connection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** checkPassword over the database. */
class CheckPasswordTest
{
    SSMUserRegistry registry;

    @BeforeEach
    void setUp() throws Exception
    {
        reset();
        user(10, "intuser", "Internal_User");
        // Starting at 2 lets the tests tell a reset to 0 on success from a rise to 3 on failure.
        sql("UPDATE application_user SET login_failed_attempts_count = 2 WHERE au_id = 10");
        registry = registry();
    }

    String failure(String username, String password)
    {
        // Runs a login that must fail and returns its message, which is how the tests tell the
        // refusal reasons apart.
        return assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword(username, password)).getMessage();
    }

    @Test
    void rightPasswordReturnsTheNameAndResetsTheFailedCount() throws Exception
    {
        // The name comes back as typed, in mixed case, although the stored username is lowercase.
        assertEquals("IntUser", registry.checkPassword("IntUser", "secret"));
        assertEquals("0", value("SELECT login_failed_attempts_count FROM application_user WHERE au_id = 10"));
        assertNotNull(value("SELECT last_access_date FROM application_user WHERE au_id = 10"));
    }

    @Test
    void wrongPasswordCountsTheFailure() throws Exception
    {
        assertEquals("INVALID USERNAME/PASSWORD", failure("intuser", "wrong"));
        assertEquals("3", value("SELECT login_failed_attempts_count FROM application_user WHERE au_id = 10"));
        // An unknown user gets the same message as a wrong password.
        assertEquals("INVALID USERNAME/PASSWORD", failure("nobody", "secret"));
    }

    @Test
    void concurrentWrongPasswordsEachCount() throws Exception
    {
        Thread[] threads = new Thread[2];
        try (Connection lock = connect())
        {
            // Both attempts read the count, then wait on this row lock to write theirs.
            lock.setAutoCommit(false);
            // The no-op update takes the row lock on user 10 in a transaction left open, so both
            // attempts block when they write.
            lock.createStatement().executeUpdate("UPDATE application_user SET display_name = display_name WHERE au_id = 10");
            for (int i = 0; i < threads.length; i++) (threads[i] = new Thread(() -> failure("intuser", "wrong"))).start();
            while (!"2".equals(value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE BLOCKER_ID IS NOT NULL"))) Thread.sleep(10);
            // Rolling back frees the row only after both sessions show up as blocked in
            // INFORMATION_SCHEMA.SESSIONS.
            lock.rollback();
        }
        for (Thread thread : threads) thread.join();
        // From 2, two failures must give 4; if either attempt wrote a count read before the
        // other's write, the result would be 3.
        assertEquals("4", value("SELECT login_failed_attempts_count FROM application_user WHERE au_id = 10"));
    }

    @Test
    void emptySuspendedAndExpiredAreRefused() throws Exception
    {
        // A blank username counts as empty: a single space gives EMPTY USERNAME.
        assertEquals("EMPTY USERNAME", failure(" ", "secret"));
        assertEquals("EMPTY PASSWORD", failure("intuser", ""));
        sql("UPDATE application_user SET user_status = 'Suspended' WHERE au_id = 10");
        assertEquals("ACCOUNT_SUSPENDED", failure("intuser", "secret"));
        // Active again, but with a temporary password whose expiration date is one day past.
        sql("UPDATE application_user SET user_status = 'Active', is_temp_passwd = 'Y', expiration_date = DATEADD('DAY', -1, CURRENT_TIMESTAMP) WHERE au_id = 10");
        assertEquals("Temporary Password Expired", failure("intuser", "secret"));
    }

    @Test
    void disabledKindNeedsTheLoginGroupButAdminPasses() throws Exception
    {
        // With internal authentication off, user 1, admin, still logs in while intuser is refused.
        user(1, "admin", "Internal_User");
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.auth.AUTHENTICATE_INTERNAL_USERS', 'false')");
        assertEquals("Internal authentication for this user is disabled", failure("intuser", "secret"));
        assertEquals("admin", registry.checkPassword("admin", "secret"));

        sql("INSERT INTO adf_group (group_id, ref) VALUES (5, 'Buyers')");
        sql("INSERT INTO adf_configured_property (ref, current_value, group_id) VALUES ('ApplicationUser.EnableShowLoginAction', 'true', 5)");
        // Membership in a group whose ApplicationUser.EnableShowLoginAction is true lets intuser
        // in despite the switch.
        sql("INSERT INTO application_user_group (au_id, group_ref) VALUES (10, 'Buyers')");
        assertEquals("intuser", registry.checkPassword("intuser", "secret"));
    }

    @Test
    void lockoutAtTheLimitSuspendsThroughTheServlet() throws Exception
    {
        // The example data replaces the single user; bob is au_id 3 there, and his status is read
        // by that id below.
        example();
        // Only USER_SUSPENDED passes the filter, so the failed logins write no rows and the
        // suspension writes one.
        sql("INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.sso.USER_AUDIT_EVENT_FILTER', 'USER_SUSPENDED')");
        int port = freePort();
        // The servlet reads its database settings from the given properties file and listens on a
        // free port, which the registry reaches through userRegistryUrl.
        UserRegistryServlet.main(new String[] { String.valueOf(port), System.getProperty("basedir") + "/stubs/registry-db.properties" });
        registry = registry("userRegistryUrl", "http://127.0.0.1:" + port + "/userRegistry");

        assertEquals("INVALID USERNAME/PASSWORD", failure("bob", "wrong"));
        assertEquals("INVALID USERNAME/PASSWORD", failure("bob", "wrong"));
        // The account stays Active after two wrong passwords and is Suspended after the third.
        assertEquals("Active", value("SELECT user_status FROM application_user WHERE au_id = 3"));
        assertEquals("INVALID USERNAME/PASSWORD", failure("bob", "wrong"));
        assertEquals("Suspended", value("SELECT user_status FROM application_user WHERE au_id = 3"));
        // Once suspended, even the right password is refused.
        assertEquals("ACCOUNT_SUSPENDED", failure("bob", "bob-pass"));
        assertEquals("USER_SUSPENDED SUCCESS bob SSM_USER_REGISTRY ACCOUNT_SUSPENDED", value(AUDIT_ROWS));
    }
}
